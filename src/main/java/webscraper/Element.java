package webscraper;

/**
 * Common supertype of Tag, Text and Comment returned by PageScraper.
 */
public class Element {

    /**
     * Generic page element - text, tag or comment
     */
    public Element() {}
}
