<%@ include file="cabecera.jspf" %>
<c:set var="cer" value="${CertificadoRaizData}"/>
<h1>Certificado ra&iacute;z ${cer.nombreCa}</h1>
<c:if test="${cer.id != null}"><p>Subject: ${cer.subject}<br>V&aacute;lido desde ${cer.fechaDesde} hasta ${cer.fechaHasta}<br>Fichero: ${cer.pathFichero}</p></c:if>
<form method="post" action="${pageContext.request.contextPath}/CertificadoUpload" enctype="multipart/form-data"><p>
<input type="hidden" name="accion" value="${cer.id == null ? 'CertificadoRaizIns' : 'CertificadoRaizSet'}"><input type="hidden" name="id" value="${cer.id}">
Nombre de la CA <input name="nombreCa" value="${cer.nombreCa}">
Pol&iacute;tica de certificaci&oacute;n <input name="politicaCertificacion" value="${cer.politicaCertificacion}">
<input type="checkbox" name="activo" value="S" ${cer.activo ? 'checked' : ''}> Activo<br>
Certificado <input type="file" name="fichero"> <input type="submit" value="Subir el certificado">
<c:if test="${cer.id != null}"><input type="submit" value="Guardar sin cambiar el certificado" formaction="${ctl}" formenctype="application/x-www-form-urlencoded"></c:if>
</p></form>
<c:if test="${cer.id != null}">
<h2>M&eacute;todos de validaci&oacute;n y prioridades</h2>
<form method="post" action="${ctl}"><input type="hidden" name="accion" value="PrioridadMetodoSet"><input type="hidden" name="idCertificado" value="${cer.id}">
<table border="1">
<tr><th>M&eacute;todo</th><th>Tipo</th><th>URL</th><th>Entorno</th><th>Prop&oacute;sito</th><th>Activo</th><th>Prioridad</th><th></th></tr>
<c:forEach var="mu" items="${MetodoUsoListadoData.collection}">
<tr><td><a href="${ctl}?accion=MetodoValidacionSel&id=${mu.metodo.id}&idCertificado=${cer.id}">M&eacute;todo ${mu.metodo.id}</a></td>
<td>${mu.metodo.idTipoMetodo}</td><td>${mu.metodo.url}</td><td>${mu.uso.idEntorno}</td><td>${mu.uso.idProposito}</td><td>${mu.metodo.activo ? 'S&iacute;' : 'No'}</td>
<td><input type="hidden" name="id" value="${mu.id}"><input name="valor${mu.id}" value="${mu.valor}" size="3"></td>
<td><a href="${ctl}?accion=MetodoValidacionDel&id=${mu.metodo.id}&idCertificado=${cer.id}">${mu.metodo.activo ? 'Desactivar' : 'Activar'}</a></td></tr>
</c:forEach>
</table>
<p><input type="submit" value="Guardar las prioridades"></p></form>
<p><a href="${ctl}?accion=MetodoValidacionSel&idCertificado=${cer.id}">Nuevo m&eacute;todo</a> |
<a href="${ctl}?accion=CertificadoRaizSel&id=${cer.id}&mostrarDesactivados=true">Ver los desactivados</a> |
<a href="${ctl}?accion=CertificadoRaizSelImp&id=${cer.id}">Imprimir</a></p>
</c:if>
</body></html>
