<%@ include file="cabecera.jspf" %>
<c:set var="f" value="${sessionScope.DocumentoFiltroData}"/>
<h1>Documentos custodiados</h1>
<form method="post" action="${ctl}"><p>
<input type="hidden" name="accion" value="DocumentoLisFiltro"><input type="hidden" name="operacion" value="buscar">
Id <input name="idDocumento" value="${f.idDocumento != 0 ? f.idDocumento : ''}" size="5">
Aplicaci&oacute;n <input name="nombreAplicacion" value="${f.nombreAplicacion}">
Tipo <select name="idTipoDocumento"><option value="">Todos</option>
<c:forEach var="tdo" items="${TipoDocumentoListadoData.collection}"><option value="${tdo.id}" ${tdo.id == f.idTipoDocumento ? 'selected' : ''}>${tdo.nombreAplicacion} - ${tdo.nombre}</option></c:forEach></select>
Estado <select name="estado"><option value="">Todos</option><c:forEach var="e" items="CREADO,SELLADO,ARCHIVADO,PURGADO"><option ${e == f.estado ? 'selected' : ''}>${e}</option></c:forEach></select>
Custodiado <select name="custodiado"><option value="">Todos</option><option value="S">S&iacute;</option><option value="N">No</option></select><br>
Creado desde <input name="fechaCreacionDesde" size="10"> hasta <input name="fechaCreacionHasta" size="10"> (dd/mm/aaaa)
<input type="submit" value="Buscar"> <input type="submit" value="Buscar e imprimir" formaction="${ctl}?accion=DocumentoLisFiltroImp"></p></form>
<table border="1">
<tr><th>Id</th><th>Nombre</th><th>Aplicaci&oacute;n</th><th>Tipo</th><th>Clase</th><th>Creado</th><th>Sellado</th><th>Caducado</th></tr>
<c:forEach var="doc" items="${DocumentoListadoData.collection}">
<tr><td>${doc.id}</td><td><a href="${ctl}?accion=DocumentoSel&id=${doc.id}&versionJerarquiaFirmas=${doc.ultimaVersionJerarquiaCustodia}">${doc.nombre}</a></td>
<td>${doc.nombreAplicacion}</td><td>${doc.nombreTipoDocumento}</td><td>${doc.clase}</td><td>${doc.fechaCreacion}</td><td>${doc.fechaSellado}</td><td>${doc.caducado ? 'S&iacute;' : 'No'}</td></tr>
</c:forEach>
</table>
<p>${DocumentoListadoData.numeroFilas} documentos.</p>
</body></html>
