package webscraper;

/**
 * HTML comment, stored without its encapsulating chars.
 */
public class Comment extends Element {

    /**
     * toString wraps it again, so text " x " prints "<!-- x -->".
     */
    private String text;

    /**
     * An HTML comment: the text between <!-- and -->
     */
    public Comment(String text) { this.text = text; }

    /** Returns the comment with '<!-- -->' encapsulation */
    public String toString() { return "<!--" + text + "-->"; }
}
