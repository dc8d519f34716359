package com.lantetor.navcastslibrary.utils;

import android.content.Context;
import android.util.Xml;

import com.lantetor.navcastslibrary.model.Podcast;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class OPMLHelper
{
    /**
     * Writes every subscription as an outline with its title in "text" and its feed in "xmlUrl",
     * the two attributes SyncService's import reads. The file goes to cache/backups/ and is
     * replaced on every call. Returns null when it cannot be written.
     */
    public static File CreateOPML(Context context)
    {
        File dir = new File(context.getCacheDir(), "backups");
        dir.mkdirs();
        File file = new File(dir, "NavCasts Subscriptions.opml");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out, "UTF-8");
            xml.startDocument("UTF-8", null);
            xml.startTag(null, "opml").attribute(null, "version", "1.0");
            xml.startTag(null, "head").startTag(null, "title").text("NavCasts Subscriptions").endTag(null, "title").endTag(null, "head");
            xml.startTag(null, "body");
            for (Podcast podcast : new StorageUtil(context).load())
            {
                xml.startTag(null, "outline").attribute(null, "type", "rss").attribute(null, "text", podcast.getTitle())
                   .attribute(null, "xmlUrl", podcast.getPodcastFeed()).endTag(null, "outline");
            }
            xml.endTag(null, "body").endTag(null, "opml");
            xml.endDocument();
            return file;
        } catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
