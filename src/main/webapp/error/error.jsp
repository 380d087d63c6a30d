<%@ include file="/admin/cabecera.jspf" %>
<%@ page import="es.bralera.signatura.utils.BitException" %>
<h1>Error</h1>
<%
	Throwable error = (Throwable) request.getAttribute("javax.servlet.jsp.jspException");
	if (error instanceof BitException) {
		BitException bex = (BitException) error;
%>
<p>C&oacute;digo: <b id="codigo"><%= bex.getCode() %></b></p>
<p>Par&aacute;metros: <%= bex.getParams() %></p>
<% } else { %>
<p><%= error %></p>
<% } %>
</body></html>
