<%@ include file="cabecera.jspf" %>
<c:set var="doc" value="${DocumentoData}"/>
<c:set var="ver" value="versionJerarquiaFirmas=${doc.versionJerarquiaFirmas}"/>
<h1>Documento ${doc.id} ${doc.nombre}</h1>
<p>Aplicaci&oacute;n: ${doc.nombreAplicacion}<br>Tipo: ${doc.nombreTipoDocumento} (${doc.codigoExternoTipoDocumento})<br>
C&oacute;digo externo: ${doc.codigoExterno}<br>Clase: ${doc.clase}<br>Versi&oacute;n de la jerarqu&iacute;a: ${doc.versionJerarquiaFirmas}<br>
Creado: ${doc.fechaCreacion}<br>Sellado: ${doc.fechaSellado}<br>Purgado: ${doc.fechaPurgado}<br>Eliminaci&oacute;n: ${doc.fechaEliminacion}</p>
<p><a href="${ctl}?accion=DocumentoGet&id=${doc.id}&${ver}">Documento</a> |
<a href="${ctl}?accion=DocumentoInforme&id=${doc.id}">Informe</a> |
<a href="${ctl}?accion=DocumentoVerificar&id=${doc.id}&${ver}">Verificar</a> | CAdES:
<c:forEach var="t" items="CadES-T,CadES-C,CadES-X-Long-Type-1,CadES-A"><a href="${ctl}?accion=CadESGet&idDocumento=${doc.id}&${ver}&tipoCades=${t}">${t}</a> </c:forEach> | XAdES:
<c:forEach var="t" items="XAdES-T,XAdES-C,XAdES-X,XAdES-X-L,XAdES-A"><a href="${ctl}?accion=XAdESGet&idDocumento=${doc.id}&${ver}&tipoXAdES=${t}">${t}</a> </c:forEach></p>
<h2>Firmantes</h2>
<c:forEach var="nivel" items="${doc.firmantes}">
<c:forEach var="fim" items="${nivel.collection}">
<p>Nivel ${fim.nivel}, orden ${fim.orden}: <c:choose><c:when test="${fim.id == 0}">sin firmar</c:when><c:otherwise>${fim.nombre}
(n&uacute;mero de serie ${fim.numeroSerie}) <a href="${ctl}?accion=RecursoValidacionFirmanteGet&id=${fim.id}&${ver}">Recursos de validaci&oacute;n</a></c:otherwise></c:choose></p>
<ul><c:forEach var="sel" items="${fim.sellos.collection}">
<li>Sello ${sel.id} ${sel.nombreTipo} ${sel.fechaSellado} <a href="${ctl}?accion=SelloGet&id=${sel.id}&${ver}">Sello</a>
<a href="${ctl}?accion=RecursoValidacionSelloGet&id=${sel.id}">Recursos de validaci&oacute;n</a></li>
</c:forEach></ul>
</c:forEach>
</c:forEach>
<p><a href="${ctl}?accion=DocumentoSelImp&id=${doc.id}&${ver}">Imprimir</a></p>
</body></html>
