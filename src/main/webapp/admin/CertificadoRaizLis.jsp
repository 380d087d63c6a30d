<%@ include file="cabecera.jspf" %>
<h1>Certificados ra&iacute;z</h1>
<table border="1">
<tr><th>Id</th><th>Nombre de la CA</th><th>Subject</th><th>Desde</th><th>Hasta</th><th>Activo</th><th></th></tr>
<c:forEach var="cer" items="${CertificadoRaizListadoData.collection}">
<tr><td>${cer.id}</td><td><a href="${ctl}?accion=CertificadoRaizSel&id=${cer.id}">${cer.nombreCa}</a></td><td>${cer.subject}</td>
<td>${cer.fechaDesde}</td><td>${cer.fechaHasta}</td><td>${cer.activo ? 'S&iacute;' : 'No'}</td>
<td><a href="${ctl}?accion=CertificadoRaizDel&id=${cer.id}">Borrar</a></td></tr>
</c:forEach>
</table>
<p><a href="${ctl}?accion=CertificadoRaizSel">Nuevo certificado ra&iacute;z</a> | <a href="${ctl}?accion=CertificadoRaizLisImp">Imprimir</a></p>
</body></html>
