package com.lantetor.navcastslibrary.model;

import com.lantetor.navcastslibrary.exceptions.DateFormatException;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * One item of a podcast feed, read lazily from its element.
 */
public class EpisodeFeed {
    /**
     * RSS dates are RFC 822. Feeds also leave out the weekday or the seconds, so each form is tried
     * in turn. "yy" reads a four digit year as it is and a two digit one as a recent year.
     */
    private static final String[] DATE_FORMATS = {
            "EEE, dd MMM yy HH:mm:ss z",
            "dd MMM yy HH:mm:ss z",
            "EEE, dd MMM yy HH:mm z"
    };

    private String title;
    private String description;
    private URL enclosureURL;
    private ITunesInfo iTunesInfo;

    private final Element itemElement;

    public EpisodeFeed(Element itemElement) {
        this.itemElement = itemElement;
    }

    /**
     * The title, or null if the item has none.
     */
    public String getTitle() {
        if (title != null) {
            return title;
        }
        final Element titleElement = itemElement.element(QName.get("title"));
        if (titleElement == null) {
            return null;
        }
        title = titleElement.getTextTrim();
        return title;
    }

    /**
     * The description, which may hold HTML, or null if the item has none.
     */
    public String getDescription() {
        if (description != null) {
            return description;
        }
        final Element descriptionElement = itemElement.element(QName.get("description"));
        if (descriptionElement == null) {
            return null;
        }
        description = descriptionElement.getText();
        return description;
    }

    /**
     * The url of the enclosure, the episode's audio, or null if the item has no enclosure.
     */
    public URL getEnclosureURL()
            throws MalformedURLException {
        if (enclosureURL != null) {
            return enclosureURL;
        }
        final Element enclosureElement = itemElement.element(QName.get("enclosure"));
        if (enclosureElement == null || enclosureElement.attributeValue("url") == null) {
            return null;
        }
        enclosureURL = new URL(enclosureElement.attributeValue("url").trim());
        return enclosureURL;
    }

    /**
     * The pubDate, or a DateFormatException when it is missing or in no known form.
     */
    public Date getPubDate()
            throws DateFormatException {
        final Element dateElement = itemElement.element(QName.get("pubDate"));
        if (dateElement == null) {
            throw new DateFormatException("Item has no pubDate");
        }
        final String date = dateElement.getTextTrim();
        for (String format : DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(date);
            } catch (ParseException e) {
                // try the next form
            }
        }
        throw new DateFormatException("Unknown date format " + date);
    }

    /**
     * The itunes:duration in milliseconds. It may be given as seconds, "mm:ss" or "hh:mm:ss". A
     * missing or unreadable duration gives 0.
     */
    public long getDuration() {
        final Element durationElement =
                itemElement.element(QName.get("duration", ITunesInfo.ITUNES_NAMESPACE));
        if (durationElement == null) {
            return 0;
        }
        long seconds = 0;
        try {
            for (String part : durationElement.getTextTrim().split(":")) {
                seconds = seconds * 60 + Long.parseLong(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds * 1000;
    }

    /**
     * The item's own iTunes tags, such as its image.
     */
    public ITunesInfo getITunesInfo() {
        if (iTunesInfo == null) {
            iTunesInfo = new ITunesInfo(itemElement);
        }
        return iTunesInfo;
    }
}
