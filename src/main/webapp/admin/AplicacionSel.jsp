<%@ include file="cabecera.jspf" %>
<c:set var="apl" value="${AplicacionData}"/>
<h1>Aplicaci&oacute;n ${apl.nombre}</h1>
<form method="post" action="${ctl}">
<input type="hidden" name="accion" value="${apl.id == 0 ? 'AplicacionIns' : 'AplicacionSet'}">
<input type="hidden" name="id" value="${apl.id}">
<p>Nombre <input name="nombre" value="${apl.nombre}"> Login <input name="login" value="${apl.login}">
URL <input name="url" value="${apl.url}" size="40"><br>
Contrase&ntilde;a <input type="password" name="password">
<c:if test="${apl.id != 0}"><input type="checkbox" name="cambiarPassword" value="S"> cambiar la contrase&ntilde;a</c:if>
<input type="submit" value="Guardar"></p>
</form>
<c:if test="${apl.id != 0}">
<h2>Pol&iacute;ticas de custodia</h2>
<c:forEach var="pcu" items="${apl.politicasCustodia.collection}">
<form method="post" action="${ctl}"><p><b>${pcu.nombreTipoDocumento}</b>
<input type="hidden" name="accion" value="PoliticaCustodiaSet"><input type="hidden" name="id" value="${pcu.id}">
<input type="hidden" name="idAplicacion" value="${apl.id}"><input type="hidden" name="idTipoDocumento" value="${pcu.idTipoDocumento}">
Periodo de caducidad <input name="periodoCaducidad" value="${pcu.periodoCaducidad}" size="4">
Periodo de purgado <input name="periodoPurgado" value="${pcu.periodoPurgado}" size="4">
<input type="checkbox" name="custodiarSinFirma" value="S" ${pcu.custodiarSinFirma ? 'checked' : ''}> Custodiar sin firma
<input type="checkbox" name="comprobarCAdESBES" value="S" ${pcu.comprobarCAdESBES ? 'checked' : ''}> Comprobar CAdES-BES
<input type="submit" value="Guardar">
<a href="${ctl}?accion=JerarquiaFirmasSel&idPoliticaCustodia=${pcu.id}&versionJerarquia=${pcu.ultimaVersionJerarquiaFirmas}">Jerarqu&iacute;a de firmas (versi&oacute;n ${pcu.ultimaVersionJerarquiaFirmas})</a>
<a href="${ctl}?accion=PoliticaCustodiaDel&id=${pcu.id}&idAplicacion=${apl.id}">Borrar</a></p></form>
</c:forEach>
<form method="post" action="${ctl}"><p>Nueva pol&iacute;tica:
<input type="hidden" name="accion" value="PoliticaCustodiaIns"><input type="hidden" name="idAplicacion" value="${apl.id}">
Tipo de documento <select name="idTipoDocumento">
<c:forEach var="tdo" items="${TipoDocumentoListadoData.collection}"><option value="${tdo.id}">${tdo.nombre}</option></c:forEach>
</select>
Periodo de caducidad <input name="periodoCaducidad" size="4"> Periodo de purgado <input name="periodoPurgado" size="4">
<input type="checkbox" name="custodiarSinFirma" value="S"> Custodiar sin firma
<input type="checkbox" name="comprobarCAdESBES" value="S"> Comprobar CAdES-BES
<input type="submit" value="A&ntilde;adir"></p></form>
</c:if>
<p><a href="${ctl}?accion=AplicacionSelImp&id=${apl.id}">Imprimir</a></p>
</body></html>
