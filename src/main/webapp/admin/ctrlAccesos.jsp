<%@ include file="cabecera.jspf" %>
<h1>Estad&iacute;sticas de acceso</h1>
<p>Orden ascendente o descendente por columna.</p>
<table border="1"><tr>
<c:forEach var="col" items="Acci&oacute;n,Accesos,M&iacute;nimo (ms),M&aacute;ximo (ms),Media (ms),Total (ms)" varStatus="s">
<th>${col} <a href="${ctl}?accion=ctrlAccesos&tipoOrden=${s.count}&modo=1">&uarr;</a> <a href="${ctl}?accion=ctrlAccesos&tipoOrden=${s.count}&modo=2">&darr;</a></th>
</c:forEach></tr>
<c:forEach var="a" items="${accesos}">
<tr><td>${a.name}</td><td>${a.count}</td><td>${a.minTime}</td><td>${a.maxTime}</td><td>${a.avgTime}</td><td>${a.totalTime}</td></tr>
</c:forEach>
</table>
</body></html>
