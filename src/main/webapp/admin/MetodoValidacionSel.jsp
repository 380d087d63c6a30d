<%@ include file="cabecera.jspf" %>
<%@ page import="es.bralera.signatura.dominio.*" %>
<c:set var="met" value="${MetodoValidacionData}"/>
<c:set var="tipos" value="<%= TipoMetodo.getListaValores() %>"/>
<c:set var="entornos" value="<%= Entorno.getListaValores() %>"/>
<c:set var="propositos" value="<%= Proposito.getListaValores() %>"/>
<c:set var="unidades" value="<%= Tiempo.getListaValores() %>"/>
<h1>M&eacute;todo de validaci&oacute;n ${met.id} ${met.descripcion}</h1>
<p><a href="${ctl}?accion=CertificadoRaizSel&id=${idCertificado}">Volver al certificado ra&iacute;z ${idCertificado}</a></p>
<form method="post" action="${pageContext.request.contextPath}/CertificadoUpload" enctype="multipart/form-data"><p>
<input type="hidden" name="idCertificado" value="${idCertificado}"><input type="hidden" name="id" value="${met.id}">
<c:choose><c:when test="${met.id == null}">Datos de <select name="accion"><option value="MetodoValidacionCRLIns">CRL</option><option value="MetodoValidacionOCSPIns">OCSP</option></select></c:when>
<c:otherwise><input type="hidden" name="accion" value="MetodoValidacion${met.idTipoMetodo == 'OCSP' ? 'OCSP' : 'CRL'}Set"></c:otherwise></c:choose>
Tipo <select name="idTipoMetodo"><c:forEach var="d" items="${tipos}"><option value="${d.codigoLOV}" ${d.codigoLOV == met.idTipoMetodo ? 'selected' : ''}>${d.valorLOV}</option></c:forEach></select>
Descripci&oacute;n <input name="descripcion" value="${met.descripcion}"> URL <input name="url" value="${met.url}" size="50"><br>
Entorno <select name="idEntorno"><option value="">Todos</option><c:forEach var="d" items="${entornos}"><option value="${d.codigoLOV}" ${d.codigoLOV == met.idEntorno ? 'selected' : ''}>${d.valorLOV}</option></c:forEach></select>
Prop&oacute;sito <select name="idProposito"><option value="">Todos</option><c:forEach var="d" items="${propositos}"><option value="${d.codigoLOV}" ${d.codigoLOV == met.idProposito ? 'selected' : ''}>${d.valorLOV}</option></c:forEach></select>
Cach&eacute; <input name="numeroUnidadesTiempo" value="${met.numeroUnidadesTiempo}" size="3">
<select name="idUnidadTiempo"><c:forEach var="d" items="${unidades}"><option value="${d.codigoLOV}" ${d.codigoLOV == met.idUnidadTiempo ? 'selected' : ''}>${d.valorLOV}</option></c:forEach></select><br>
<input type="checkbox" name="autenticado" value="S" ${met.autenticado ? 'checked' : ''}> Autenticado: usuario <input name="usuario" value="${met.usuario}">
contrase&ntilde;a <input type="password" name="password" value="${met.password}">
<c:if test="${met.id != null}"><input type="checkbox" name="mantenerUsos" value="S"> Mantener los usos</c:if><br>
Certificado (del servidor OCSP o HTTPS de la CRL) <input type="file" name="fichero"> <input type="submit" value="Guardar con el certificado">
<input type="submit" value="Guardar sin certificado" formaction="${ctl}" formenctype="application/x-www-form-urlencoded">
</p></form>
</body></html>
