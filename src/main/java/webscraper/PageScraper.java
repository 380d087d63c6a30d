package webscraper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class PageScraper {

    private Reader reader;
    /**
     * Four characters of lookahead are kept because recognising "<!--" needs current plus three
     * more; -1 marks end of stream.
     */
    private int current;  // The current, next, 2nd next, and 3rd next
    private int next = -1, next2 = -1, next3 = -1; // characters

    /**
     * Scrapes elements from a web page. Each element is either text
     * not within a tag, an HTML comment, or the content of an HTML
     * tag without the encapsulating tag chars, i.e. < or >.
     * Below is an example of how to use PageScraper:
     *
     *     URL url = new URL("http://www.google.com");
     *     PageScraper page = new PageScraper(url.openStream());
     *     Element e;
     *     while ((e = page.readElement()) != null) {
     *         System.out.println("Element: " + e.getClass() + " " + e);
     *     }
     *
     */
    public PageScraper(String text) throws IOException {
        // Uses the platform default charset for the bytes, which the InputStreamReader below
        // decodes with the same default.
        this(new ByteArrayInputStream(text.getBytes()));
    }

    public PageScraper(InputStream in) throws IOException {
        reader = new InputStreamReader(in);
        current = reader.read();
        if (current != -1) { next = reader.read(); }
        if (next != -1) { next2 = reader.read(); }
        if (next2 != -1) { next3 = reader.read(); }
    }

    private void advance() throws IOException {
        // Once current is -1 the window stops shifting, so repeated advances at end of stream are
        // harmless.
        if (current != -1) {
            current = next;
            next = next2;
            next2 = next3;
            next3 = reader.read();
        }
    }

    private void advance(int count) throws IOException {
        while (count-- > 0) { advance(); }
    }

    /**
     * Read the next element. Each element is either text not within
     * a tag, an HTML comment, or the content of an HTML tag without
     * the encapsulating tag chars, i.e. < or >. If there is an
     * invalid token within a document, no exception is thrown.
     */
    public Element readElement() throws IOException {
        StringBuffer buf = new StringBuffer();
        boolean inTag = false, inComment = false;
        String content;

        // Get the basic element text
        while (current != -1) {

            // In a tag
            if (inTag) {

                // </ME >
                if (current == '>') {
                    advance();
                    break;
                }
            } else if (inComment) {
                if ((current == '-') && (next == '-') && (next2 == '>')) {
                    advance(3);
                    break;
                }

            // First tag or text
            } else if (current == '<') {

                // Found new tag, report plain text before it
                if (buf.length() > 0) {
                    // Text collected so far is returned first; the '<' stays as current and starts
                    // the tag on the next call.
                    break;
                }

                // New comment or tag
                if ((next == '!') && (next2 == '-') && (next3 == '-')) {
                    inComment = true;
                    advance(4);
                    continue;
                } else {
                    inTag = true;
                    advance();
                    continue;
                }
            }

            // Save character
            buf.append((char)current);
            advance();
        }
        content = buf.toString();

        // Return tag/comment/text, or null if we didn't find anything
        if (inTag) {
            return new Tag(content);
        } else if (inComment) {
            return new Comment(content);
        } else if ((content.length() > 0) || (current != -1)) {
            return new Text(content);
        } else {
            return null;
        }
    }
}
