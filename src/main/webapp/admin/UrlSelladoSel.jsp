<%@ include file="cabecera.jspf" %>
<c:set var="url" value="${UrlSelladoData}"/>
<c:if test="${refrescarPadre == 'S'}"><script>if (window.opener) window.opener.location.reload();</script></c:if>
<h1>URL de sellado de tiempo</h1>
<form method="post" action="${ctl}"><p>
<input type="hidden" name="accion" value="${url.id == -1 ? 'UrlSelladoIns' : 'UrlSelladoUpd'}"><input type="hidden" name="id" value="${url.id}">
URL <input name="nombre" value="${url.nombre}" size="60" ${url.id == -1 ? '' : 'readonly'}><br>
Orden <input name="orden" value="${url.orden}" size="3"> <input type="checkbox" name="activa" value="S" ${url.activa ? 'checked' : ''}> Activa
Tipo <select name="tipo"><c:forEach var="t" items="es.bralera.signatura.data.UrlSelladoData,es.bralera.signatura.data.HTTPUnauthenticatedRFC3161UrlSelladoData,es.bralera.signatura.data.AfirmaSocketRFC3161UrlSelladoData">
<option ${t == url.tipo ? 'selected' : ''}>${t}</option></c:forEach></select><br>
<input type="submit" value="Guardar"> <input type="button" value="Cerrar" onclick="window.close()">
</p></form>
</body></html>
