package webscraper;

/**
 * Parsed form of tag content without its angle brackets.
 */
public class Tag extends Element {

    private boolean endTag;
    private String name = "";
    private Attributes attributes;

    /**
     * Represents a single HTML tag, such as <TAG> or </TAG>
     */
    public Tag(String tagContent) {
        tagContent = tagContent.trim();
        int len = tagContent.length();

        // Handle blank tag
        if (len <= 0) {
            // Blank content yields an empty name and no attributes.
            return;
        }

        // End or start tag
        int start = 0, end = 0;
        if (tagContent.charAt(0) == '/') {
            endTag = true;
            start++;
        }

        // Name
        while ((start < len) && (tagContent.charAt(start) <= ' ')) {
            start++;
        }
        end = start;
        while ((end < len) && (tagContent.charAt(end) > ' ')) {
            end++;
        }
        this.name = tagContent.substring(start, end);

        // Optional attributes
        if (end < len) {
            this.attributes = new Attributes(tagContent.substring(end));
        }
    }

    /** Returns null if no attributes exist */
    public Attributes getAttributes() { return attributes; }

    /** Returns tag name */
    public String getName() { return name; }

    /** Returns true for </TAG> */
    public boolean isEndTag() { return endTag; }

    /** Returns the tag content with '<>' encapsulation */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append('<');
        if (endTag) { buf.append('/'); }
        buf.append(name);
        if (attributes != null) {
            buf.append(' ');
            buf.append(attributes.toString());
        }
        buf.append('>');
        return buf.toString();
    }
}
