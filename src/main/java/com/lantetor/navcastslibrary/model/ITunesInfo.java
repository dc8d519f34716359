package com.lantetor.navcastslibrary.model;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * The iTunes tags of a feed channel or item, read lazily from its element.
 */
public class ITunesInfo {
    static final Namespace ITUNES_NAMESPACE =
            Namespace.get("itunes", "http://www.itunes.com/dtds/podcast-1.0.dtd");

    private String author;
    private String imageString;

    private final Element element;

    public ITunesInfo(Element element) {
        this.element = element;
    }

    /**
     * The itunes:author text, or null if the element has none.
     */
    public String getAuthor() {
        if (author != null) {
            return author;
        }
        final Element authorElement = element.element(QName.get("author", ITUNES_NAMESPACE));
        if (authorElement == null) {
            return null;
        }
        author = authorElement.getTextTrim();
        return author;
    }

    /**
     * The href of itunes:image, or null if there is no such image.
     */
    public String getImageString() {
        if (imageString != null) {
            return imageString;
        }
        final Element imageElement = element.element(QName.get("image", ITUNES_NAMESPACE));
        if (imageElement == null) {
            return null;
        }
        imageString = imageElement.attributeValue("href");
        return imageString;
    }
}
