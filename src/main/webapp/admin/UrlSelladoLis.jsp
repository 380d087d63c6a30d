<%@ include file="cabecera.jspf" %>
<h1>URLs de sellado de tiempo</h1>
<form method="post" action="${ctl}"><input type="hidden" name="accion" value="UrlSelladoOrdenSet">
<table border="1">
<tr><th>URL</th><th>Tipo</th><th>Orden</th><th>Activa</th><th></th></tr>
<c:forEach var="url" items="${UrlSelladoListadoData.collection}">
<c:url var="sel" value="/BitController"><c:param name="accion" value="UrlSelladoSel"/><c:param name="nombre" value="${url.nombre}"/></c:url>
<c:url var="del" value="/BitController"><c:param name="accion" value="UrlSelladoDel"/><c:param name="nombre" value="${url.nombre}"/></c:url>
<tr><td><input type="hidden" name="id" value="${url.nombre}"><a href="${sel}" onclick="window.open(this.href, 'urlSellado', 'width=700,height=300'); return false;">${url.nombre}</a></td>
<td>${url.tipo}</td><td><input name="orden${url.nombre}" value="${url.orden}" size="3"></td>
<td><input type="checkbox" name="activa${url.nombre}" value="S" ${url.activa ? 'checked' : ''}></td><td><a href="${del}">Borrar</a></td></tr>
</c:forEach>
</table>
<p><input type="submit" value="Guardar el orden"></p></form>
<p><a href="${ctl}?accion=UrlSelladoNew" onclick="window.open(this.href, 'urlSellado', 'width=700,height=300'); return false;">Nueva URL</a> |
<a href="${ctl}?accion=UrlSelladoLisImp">Imprimir</a></p>
</body></html>
