<%@ include file="cabecera.jspf" %>
<c:set var="jfi" value="${JerarquiaFirmasData}"/>
<c:set var="pol" value="${jfi.idPoliticaCustodia != 0 ? jfi.idPoliticaCustodia : param.idPoliticaCustodia}"/>
<c:set var="ver" value="${jfi.versionJerarquia}"/>
<c:set var="jer" value="idPoliticaCustodia=${pol}&versionJerarquia=${ver}"/>
<h1>Jerarqu&iacute;a de firmas de ${jfi.nombreAplicacion} / ${jfi.nombreTipoDocumento}, versi&oacute;n ${ver} ${jfi.estado.valorLOV}</h1>
<p>Versiones:
<c:forEach var="v" items="${JerarquiaFirmasListadoData.collection}">
<a href="${ctl}?accion=JerarquiaFirmasSel&idPoliticaCustodia=${v.idPoliticaCustodia}&versionJerarquia=${v.versionJerarquia}">${v.versionJerarquia} (${v.estado.valorLOV} ${v.fechaInicio})</a>
</c:forEach>
<a href="${ctl}?accion=JerarquiaFirmasNuevaVersion&idPoliticaCustodia=${pol}">Nueva versi&oacute;n</a></p>
<c:if test="${ver != 0}">
<p><a href="${ctl}?accion=JerarquiaFirmasValidar&${jer}">Validar</a> |
<a href="${ctl}?accion=JerarquiaFirmasDel&${jer}">Borrar la versi&oacute;n</a></p>
<c:forEach var="nivel" begin="1" end="${jfi.nivelMaximo}">
<h2>Nivel ${nivel}</h2>
<form method="post" action="${ctl}"><p><input type="hidden" name="accion" value="FirmasOrdenNivelSet">
<input type="hidden" name="idPoliticaCustodia" value="${pol}"><input type="hidden" name="versionJerarquia" value="${ver}">
<input type="hidden" name="nivel" value="${nivel}">
<c:forEach var="fir" items="${jfi.getFirmas(nivel).collection}">
<input type="hidden" name="idFirma${nivel}" value="${fir.id}">Orden de la firma ${fir.id} <input name="orden${fir.id}" value="${fir.orden}" size="2">
</c:forEach>
<input type="submit" value="Guardar el orden"></p></form>
<c:forEach var="fir" items="${jfi.getFirmas(nivel).collection}">
<h3>Firma ${fir.id}, orden ${fir.orden}</h3>
<p>Sello obligatorio: ${fir.selloObligatorio ? 'S&iacute;' : 'No'}
<a href="${ctl}?accion=FirmaSelloObligatorioSet&idPoliticaCustodia=${pol}&versionJerarquiaFirmas=${ver}&id=${fir.id}&selloObligatorio=${fir.selloObligatorio ? 'N' : 'S'}">Cambiar</a> |
<a href="${ctl}?accion=FirmaDel&id=${fir.id}&idPoliticaCustodia=${pol}&versionJerarquiaFirmas=${ver}">Borrar la firma</a></p>
<c:forEach var="reg" items="${fir.reglas.collection}">
<form method="post" action="${ctl}"><p>Regla ${reg.id}: ${reg.campo.ubicacion.nombre} ${reg.campo.nombre} (${reg.campo.oid}) =
<input type="hidden" name="accion" value="ReglaSet"><input type="hidden" name="id" value="${reg.id}"><input type="hidden" name="idFirma" value="${fir.id}">
<input type="hidden" name="idPoliticaCustodia" value="${pol}"><input type="hidden" name="versionJerarquia" value="${ver}">
<input type="hidden" name="nombreCampo" value="${reg.campo.nombre}"><input type="hidden" name="oidCampo" value="${reg.campo.oid}">
<input type="hidden" name="oidUbicacion" value="${reg.campo.ubicacion.oid}">
<input name="valor" value="${reg.valor}"> <input type="submit" value="Guardar">
<a href="${ctl}?accion=ReglaDel&id=${reg.id}&${jer}">Borrar</a></p></form>
</c:forEach>
</c:forEach>
</c:forEach>
<form method="post" action="${ctl}"><p>Nueva firma: <input type="hidden" name="accion" value="FirmaIns">
<input type="hidden" name="idPoliticaCustodia" value="${pol}"><input type="hidden" name="versionJerarquiaFirmas" value="${ver}">
Nivel <input name="nivel" size="2"> Orden <input name="orden" size="2">
<input type="checkbox" name="selloObligatorio" value="S"> Sello obligatorio <input type="submit" value="A&ntilde;adir"></p></form>
<form method="post" action="${ctl}"><p>Nueva regla: <input type="hidden" name="accion" value="ReglaIns">
<input type="hidden" name="idPoliticaCustodia" value="${pol}"><input type="hidden" name="versionJerarquia" value="${ver}">
Firma <select name="idFirma"><c:forEach var="fir" items="${jfi.firmas.collection}"><option>${fir.id}</option></c:forEach></select>
Ubicaci&oacute;n <select name="oidUbicacion"><option value="SUBJECT">Subject</option><option value="ISSUER">Issuer</option>
<option value="CERTIFICATE">Certificado</option><option value="EXTENSIONS">Extensiones</option>
<option value="2.5.29.17">Subject Alternative Name</option><option value="2.5.29.18">Issuer Alternative Name</option></select>
Campo (OID) <input name="oidCampo"> Nombre <input name="nombreCampo"> Valor <input name="valor">
<input type="submit" value="A&ntilde;adir"></p></form>
</c:if>
<p><a href="${ctl}?accion=JerarquiaFirmasSelImp&${jer}">Imprimir</a></p>
</body></html>
