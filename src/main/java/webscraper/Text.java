package webscraper;

/**
 * Plain text between tags, stored as read, including whitespace.
 */
public class Text extends Element {

    private String text;

    /**
     * Plain text with no HTML tags
     */
    public Text(String text) { this.text = text; }

    /** Returns the plain text content */
    public String getText() { return text; }

    /** Returns the plain text content */
    public String toString() { return getText(); }
}
