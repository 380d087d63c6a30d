package webscraper;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Lazily parsed attribute text of one tag; names are matched case-insensitively, values keep their
 * case.
 */
public class Attributes {

    private String text, lowerText;
    private Hashtable table;

    /**
     * Represents an n-tuple of name = value pairs within an HTML tag, such as:
     *
     *     abe = "test" wink=dont img=blank    baby='go'GOO
     *     
     */
    public Attributes(String attrs) {
        if (attrs == null) { attrs = ""; }
        text = attrs.trim();
        lowerText = text.toLowerCase();
    }

    /**
     * Returns true if the named attribute exists
     */
    public boolean exists(String name) { return get(name) != null; }

    /**
     * Returns the value of the named attribute or null if it does not
     * exist. In the following example, get("val") would return
     * "something" and get("test") would return "".
     *
     *     val = "something" attrib=baby test
     * 
     */
    public String get(String name) {
        name = name.toLowerCase();
        if (table == null) {
            // Cheap substring test on the lowercased text skips parsing when the name cannot
            // occur. It may match inside a value, in which case parsing runs and get still returns
            // null.
            if (lowerText.indexOf(name) == -1) { return null; }
            parseAttributes();
        }
        return (String) table.get(name);
    }

    // Called once to parse text
    private void parseAttributes() {

        // Parse into tokens
        Vector tokens = new Vector();
        int len = text.length();
        char ch, delim = ' ';
        boolean inWord = false;
        boolean inString = false;
        StringBuffer buf = new StringBuffer(len);
        // Runs one step past the end with a synthetic terminator so a final word or an unclosed
        // quoted string is still flushed as a token.
        for (int i = 0; i <= len; i++) {
            if (inWord) {
                ch = (i < len ? text.charAt(i) : ' ');

                // Control characters and space end a word, and so does '=' which becomes its own
                // token: "a=b" yields a, =, b.
                if ((ch <= ' ') || (ch == '=')) {
                    if (buf.length() > 0) {
                        tokens.addElement(buf.toString());
                        buf.setLength(0);
                    }
                    if (ch == '=') { tokens.addElement("="); }
                    inWord = false;

                } else {
                    buf.append(ch);
                }
            } else if (inString) {
                ch = (i < len ? text.charAt(i) : delim);

                // A quoted value is taken verbatim up to the matching quote, so "go"GOO yields go
                // and GOO as separate tokens.
                if (ch == delim) {
                    tokens.addElement(buf.toString());
                    buf.setLength(0);
                    inString = false;

                } else {
                    buf.append(ch);
                }
            } else {
                ch = (i < len ? text.charAt(i) : ' ');

                if ((ch == '\'') || (ch == '"')) {
                    delim = ch;
                    inString = true;

                } else if (ch > ' ') {
                    buf.append(ch);
                    inWord = true;
                }
            }
        }

        // Parse into name=value table
        table = new Hashtable();
        int tlen = tokens.size();
        String name = null;
        String tok;
        boolean nextIsValue = false;
        for (int i = 0; i < tlen; i++) {
            tok = (String) tokens.elementAt(i);

            // Token rules: a name followed by "=" takes the next token as its value; a name
            // followed by another name gets "". A later duplicate name overwrites the earlier one.
            if (nextIsValue) {
                table.put(name, tok);
                name = null;
                nextIsValue = false;
            } else if (name == null) {
                name = tok.toLowerCase();
            } else if (!tok.equals("=")) {
                table.put(name, "");
                name = tok.toLowerCase();
            } else {
                nextIsValue = true;
            }
        }
        // A trailing name without a value, or one followed by "=" with nothing after it, maps to
        // "".
        if (name != null) { table.put(name, ""); }
    }

    /** Returns the trimmed attribute text */
    public String toString() { return text; }
}
