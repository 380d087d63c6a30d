<%@ include file="cabecera.jspf" %>
<h1>Tipos de documento</h1>
<table border="1">
<tr><th>Id</th><th>Nombre</th><th>C&oacute;digo externo</th><th>Descripci&oacute;n</th><th>Aplicaci&oacute;n</th><th></th></tr>
<c:forEach var="tdo" items="${TipoDocumentoListadoData.collection}">
<tr><td>${tdo.id}</td><td>${tdo.nombre}</td><td>${tdo.codigoExterno}</td><td>${tdo.descripcion}</td><td>${tdo.nombreAplicacion}</td>
<td><a href="${ctl}?accion=TipoDocumentoDel&id=${tdo.id}">Borrar</a></td></tr>
</c:forEach>
</table>
<form method="post" action="${ctl}"><p>Nuevo tipo: <input type="hidden" name="accion" value="TipoDocumentoIns">
Nombre <input name="nombre"> C&oacute;digo externo <input name="codigoExterno"> Descripci&oacute;n <input name="descripcion">
Aplicaci&oacute;n <select name="idAplicacion">
<c:forEach var="apl" items="${AplicacionListadoData.collection}"><option value="${apl.id}">${apl.nombre}</option></c:forEach>
</select> <input type="submit" value="A&ntilde;adir"></p></form>
<p><a href="${ctl}?accion=TipoDocumentoLisImp">Imprimir</a></p>
</body></html>
