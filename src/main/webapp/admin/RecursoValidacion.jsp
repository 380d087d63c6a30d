<%@ include file="cabecera.jspf" %>
<c:set var="get" value="${ctl}?accion=RecursoValidacion${tipo == 'FIRMANTE' ? 'Firmante' : 'Sello'}Get&id=${id}&versionJerarquiaFirmas=${versionJerarquiaFirmas}"/>
<h1>Recursos de validaci&oacute;n del ${tipo == 'FIRMANTE' ? 'firmante' : 'sello'} ${id}</h1>
<table border="1">
<tr><th>Nombre</th><th>Tipo</th><th>N&uacute;mero de serie</th><th>URL</th><th>Fecha de validaci&oacute;n</th></tr>
<c:forEach var="rv" items="${RecursosValidacion}">
<tr><td><a href="${get}&serialNumber=${rv.serialNumber}">${rv.nombre}</a></td><td>${rv.tipo}</td><td>${rv.serialNumber}</td><td>${rv.url}</td><td>${rv.fechaValidacion}</td></tr>
</c:forEach>
</table>
</body></html>
