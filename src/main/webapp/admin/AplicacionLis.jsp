<%@ include file="cabecera.jspf" %>
<h1>Aplicaciones</h1>
<table border="1">
<tr><th>Id</th><th>Nombre</th><th>Login</th><th>URL</th><th></th></tr>
<c:forEach var="apl" items="${AplicacionListadoData.collection}">
<tr><td>${apl.id}</td><td><a href="${ctl}?accion=AplicacionSel&id=${apl.id}">${apl.nombre}</a></td><td>${apl.login}</td><td>${apl.url}</td>
<td><a href="${ctl}?accion=AplicacionDel&id=${apl.id}">Borrar</a></td></tr>
</c:forEach>
</table>
<p><a href="${ctl}?accion=AplicacionSel&id=0">Nueva aplicaci&oacute;n</a> | <a href="${ctl}?accion=AplicacionLisImp">Imprimir</a></p>
</body></html>
