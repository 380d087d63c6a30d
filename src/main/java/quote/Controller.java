/*
 * Answers a GET with one plain-text value by fetching the quote page for the "tag" parameter and
 * scanning its elements from PageScraper in order. A small state machine looks for a font tag,
 * then a b tag, and then a text element that parses as a number. The body is that number, or
 * "error" when there is no parameter, the fetch fails or nothing matches, and status 200 is set in
 * each case.
 */
package quote;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import webscraper.Element;
import webscraper.PageScraper;
import webscraper.Tag;
import webscraper.Text;

public class Controller extends HttpServlet {

    private static final String BASE_URL = "http://finance.yahoo.com/q?s=";

    public void doGet(HttpServletRequest request,
                      HttpServletResponse response)
        throws IOException, ServletException {

        // Parse out the form element
        String tag = request.getParameter("tag");
        Double val = null;

        // Get the finance.yahoo.com page for the quote
        if (tag != null) {
            InputStream is = null;
            try {
                // The init-param, when set, replaces BASE_URL, and the symbol is appended as
                // given.
                String baseUrl = getInitParameter("baseUrl"); // init-param: the quote page URL up to the symbol
                is = (new URL((baseUrl != null ? baseUrl : BASE_URL) + tag)).openStream();
                PageScraper page = new PageScraper(is);

                // Find "<font ...><b>VALUE</b>" to get VALUE
                boolean foundFont = false;
                boolean foundBold = false;
                Element e;
                while ((e = page.readElement()) != null) {
                    // Only the element right after font then b is tried, and the flags reset
                    // whatever it is, so a non-numeric text such as "1,234.5" starts the search
                    // over.
                    if (foundFont && foundBold) {
                        foundFont = false;
                        foundBold = false;
                        if (e instanceof Text) {
                            String num = e.toString();
                            try {
                                // Double.valueOf ignores surrounding whitespace, so " 12.5 " gives
                                // 12.5.
                                val = Double.valueOf(num);  // Success!
                                System.out.println("Found " + num);
                                break;
                            } catch (NumberFormatException nfe) {}
                        }
                    } else if (foundFont) {
                        // Tag names exclude '/', so "</b>" and "</font>" match here too, and a
                        // non-b tag between them keeps foundFont set.
                        if (e instanceof Tag) {
                            Tag t = (Tag) e;
                            if (t.getName().equalsIgnoreCase("b")) {
                                foundBold = true;
                            }
                        } else {
                            // Any non-tag element, including whitespace text or a comment, cancels
                            // the font match.
                            foundFont = false;
                        }
                    } else if (e instanceof Tag) {
                        Tag t = (Tag) e;
                        if (t.getName().equalsIgnoreCase("font")) {
                            foundFont = true;
                        }
                    }
                }
            } catch (IOException e) {
                System.out.println("Exception " + e);
            } finally {
                if (is != null) { is.close(); }
            }
        }

        // Send back the value or "error" in case we didn't find it
        String send = (val != null)
            ? val.toString()
            : "error";

        // Send the response
        response.setContentType("text/plain");
        // The length counts chars, which matches the bytes because the body is always ASCII.
        response.setContentLength(send.length());
        response.setStatus(HttpServletResponse.SC_OK);

        PrintStream out = new PrintStream(response.getOutputStream());
        out.print(send.toString());
        out.close();
    }
}
