package com.lantetor.navcastslibrary.model;

import com.lantetor.navcastslibrary.exceptions.InvalidFeedException;
import com.lantetor.navcastslibrary.exceptions.MalformedFeedException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

/**
 * An RSS 2.0 podcast feed. The whole feed is fetched and parsed when it is constructed, so this
 * must not run on the main thread. The getters then read the parsed channel.
 */
public class PodcastFeed {
    private final URL feedURL;
    private final Element channelElement;
    private String title;
    private String description;
    private ITunesInfo iTunesInfo;
    private List<EpisodeFeed> episodes;

    /**
     * Throws InvalidFeedException when the url cannot be read (for example an HTTP error) or its
     * content is not an RSS document, and MalformedFeedException when the RSS has no channel.
     */
    public PodcastFeed(URL feedURL)
            throws InvalidFeedException, MalformedFeedException {
        this.feedURL = feedURL;
        Document document;
        try (InputStream inputStream = feedURL.openStream()) {
            // External DTDs are not fetched, so a feed's DOCTYPE makes no request of its own.
            document = SAXReader.createDefault().read(inputStream);
        } catch (IOException | DocumentException e) {
            throw new InvalidFeedException("Couldn't read feed " + feedURL, e);
        }
        final Element rootElement = document.getRootElement();
        if (!"rss".equals(rootElement.getName())) {
            throw new InvalidFeedException("Not an RSS feed: " + feedURL, null);
        }
        channelElement = rootElement.element(QName.get("channel"));
        if (channelElement == null) {
            throw new MalformedFeedException("Feed has no channel: " + feedURL);
        }
    }

    public URL getFeedURL() {
        return feedURL;
    }

    /**
     * The channel title. RSS requires one, so a channel without it is malformed.
     */
    public String getTitle()
            throws MalformedFeedException {
        if (title != null) {
            return title;
        }
        final Element titleElement = channelElement.element(QName.get("title"));
        if (titleElement == null) {
            throw new MalformedFeedException("Channel has no title");
        }
        title = titleElement.getTextTrim();
        return title;
    }

    /**
     * The channel description. RSS requires one, so a channel without it is malformed.
     */
    public String getDescription()
            throws MalformedFeedException {
        if (description != null) {
            return description;
        }
        final Element descriptionElement = channelElement.element(QName.get("description"));
        if (descriptionElement == null) {
            throw new MalformedFeedException("Channel has no description");
        }
        description = descriptionElement.getText();
        return description;
    }

    public ITunesInfo getITunesInfo() {
        if (iTunesInfo == null) {
            iTunesInfo = new ITunesInfo(channelElement);
        }
        return iTunesInfo;
    }

    /**
     * The url of the channel image. Without an RSS image the itunes:image is used, and without
     * either the result is null.
     */
    public URL getImageURL()
            throws MalformedURLException {
        final Element imageElement = channelElement.element(QName.get("image"));
        if (imageElement != null && imageElement.element(QName.get("url")) != null) {
            return new URL(imageElement.element(QName.get("url")).getTextTrim());
        }
        final String imageString = getITunesInfo().getImageString();
        if (imageString == null) {
            return null;
        }
        return new URL(imageString.trim());
    }

    /**
     * One EpisodeFeed per item, in feed order.
     */
    public List<EpisodeFeed> getEpisodes() {
        if (episodes != null) {
            return episodes;
        }
        episodes = new ArrayList<>();
        for (Element itemElement : channelElement.elements(QName.get("item"))) {
            episodes.add(new EpisodeFeed(itemElement));
        }
        return episodes;
    }
}
