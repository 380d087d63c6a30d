<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,es.bralera.signatura.test.monitor.ResultsCollectorServlet,org.apache.commons.lang.StringEscapeUtils" %>
<%-- Resultados de la consola de pruebas: los que las aplicaciones de prueba han exportado al ResultsCollectorServlet, el último primero. --%>
<html>
<head><title>Resultados de las pruebas de firma</title></head>
<body>
<h1>Resultados de las pruebas de firma</h1>
<%
    List results = ResultsCollectorServlet.getResults();
    if (results.isEmpty()) {
%>
<p>No hay resultados.</p>
<%
    }
    for (int i = results.size() - 1; i >= 0; i--) {
        String[] result = (String[]) results.get(i);
%>
<h2><%= StringEscapeUtils.escapeHtml(result[0]) %> - <%= StringEscapeUtils.escapeHtml(String.valueOf(result[1])) %></h2>
<table border="1">
<%
        String[] lines = result[2].split("\n");
        for (int j = 0; j < lines.length; j++) {
            String[] cells = lines[j].split("\\|", -1);
            String tag = (j == 0) ? "th" : "td";
%>
<tr>
<%
            for (int k = 0; k < cells.length; k++) {
                String cell = StringEscapeUtils.escapeHtml(cells[k]);
                if (j > 0 && cells[k].startsWith("http")) {
                    cell = "<a href=\"" + cell + "\">" + cell + "</a>";
                }
%><<%= tag %>><%= cell %></<%= tag %>><%
            }
%>
</tr>
<%
        }
%>
</table>
<%
    }
%>
</body>
</html>
