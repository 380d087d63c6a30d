/*
 * Handles a GET request by running a new TestStandaloneApp with the request's config and export
 * parameters, then redirecting the browser to results.jsp.
 */
package es.bralera.signatura.test.views;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP servlet for conducting the tests.
 */
public class TestServlet extends HttpServlet
{

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException
    {
        TestStandaloneApp app = new TestStandaloneApp();
        // getParameter returns null for an omitted parameter, so start may receive null for config
        // or export.
        app.start("Servlet", request.getParameter("config"), request.getParameter("export"));
        // Sent only after start returns; if start throws, no redirect happens.
        response.sendRedirect("results.jsp");
    }

}
