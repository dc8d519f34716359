/*
 * Reads the title, description, name and link of one text input element of a feed, each on first
 * use. Each getter returns its cached value when present. Otherwise it reads the named child
 * element and stores the text, or returns null when that child does not exist.
 */
package com.lantetor.navcastslibrary.model;

import java.net.MalformedURLException;
import java.net.URL;

import org.dom4j.Element;

/**
 * Information for a text input box of a podcast feed, read lazily from its element.
 */
public class TextInputInfo {
    private String title;
    private String description;
    private String name;
    private URL link;

    private final Element textInputElement;

    public TextInputInfo(Element textInputElement) {
        this.textInputElement = textInputElement;
    }

    public String getTitle() {
        // Only non-null values are cached, so a missing child element is searched for again on
        // every call.
        if (title != null) {
            return title;
        }
        final Element titleElement = this.textInputElement.element("title");
        if (titleElement == null) {
            return null;
        }
        title = titleElement.getText();
        return title;
    }

    public String getDescription() {
        if (description != null) {
            return description;
        }
        final Element descriptionElement = this.textInputElement.element
                ("description");
        if (descriptionElement == null) {
            return null;
        }
        description = descriptionElement.getText();
        return description;
    }

    public String getName() {
        if (name != null) {
            return name;
        }
        final Element nameElement = this.textInputElement.element("name");
        if (nameElement == null) {
            return null;
        }
        name = nameElement.getText();
        return name;
    }

    /**
     * Returns the link of the text input.
     *
     * @return The link, or null if the element has none.
     */
    public URL getLink()
            throws MalformedURLException {
        if (link != null) {
            return link;
        }
        final Element linkElement = this.textInputElement.element("link");
        if (linkElement == null) {
            return null;
        }
        // The text is trimmed before parsing. A malformed link throws MalformedURLException and
        // caches nothing, so each later call parses it again and throws again.
        link = new URL(linkElement.getTextTrim());
        return link;
    }

}
