<%@ page contentType="text/html; charset=ISO-8859-15" session="false" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- Consulta publica de una custodia por el hash de la reserva del documento (servlet ViewCust) --%>
<c:set var="vcd" value="${viewCustodiaData}"/>
<c:set var="doc" value="${vcd.documento}"/>
<c:url var="verDoc" value="/ViewDoc"><c:param name="hash" value="${hash}"/></c:url>
<c:url var="verDocSellado" value="/ViewDocTimestamped"><c:param name="hash" value="${hash}"/></c:url>
<html>
<head><title>Signatura - Consulta de custodia</title></head>
<body>
<h1>Custodia del documento ${doc.nombre}</h1>
<p>Pol&iacute;tica de custodia ${vcd.politica.id}: aplicaci&oacute;n ${vcd.politica.nombreAplicacion}, tipo de documento ${vcd.politica.nombreTipoDocumento}<br>
C&oacute;digo externo: ${doc.codigoExterno}<br>Clase: ${doc.clase}<br>Creado: ${doc.fechaCreacion}<br>
Versi&oacute;n de la jerarqu&iacute;a de firmas: ${vcd.version}</p>
<p>Custodia v&aacute;lida: ${vcd.custodiaOK ? 'S&iacute;' : 'No'}<br>
Jerarqu&iacute;a de firmas v&aacute;lida: ${!vcd.jerarquiaVerificada ? 'sin verificar' : vcd.jerarquiaValida ? 'S&iacute;' : 'No'}</p>
<p><a href="${verDoc}">Documento</a><c:if test="${doc.clase == 'PDF_FIRMADO'}"> |
<a href="${verDocSellado}">Documento con el sello de tiempo del firmante</a></c:if></p>
<h2>Firmantes</h2>
<c:forEach var="nivel" items="${vcd.firmantes}">
<c:forEach var="fim" items="${nivel.collection}">
<p>Nivel ${fim.nivel}, orden ${fim.orden}: <c:choose><c:when test="${fim.id == 0}">sin firmar</c:when><c:otherwise>${fim.nombre}
(n&uacute;mero de serie ${fim.numeroSerie})</c:otherwise></c:choose></p>
<ul><c:forEach var="sel" items="${vcd.sellos.collection}"><c:if test="${fim.id != 0 && sel.idFirmante == fim.id}">
<c:url var="verSello" value="/ViewSel"><c:param name="hash" value="${hash}"/><c:param name="id" value="${sel.id}"/></c:url>
<li>Sello ${sel.id} ${sel.nombreTipo} ${sel.fechaSellado} <a href="${verSello}">Sello</a></li>
</c:if></c:forEach></ul>
</c:forEach>
</c:forEach>
</body></html>
