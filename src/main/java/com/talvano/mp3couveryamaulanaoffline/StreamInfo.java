/*
 * Holds the numbers and song title of a stream server's status, which parse builds from a status
 * page. The fields are public and mutable, and parse fills a fresh instance on each call. none()
 * returns one shared instance with all zeros and an empty title, so it must never be modified.
 */
package com.talvano.mp3couveryamaulanaoffline;

/**
 * The status of a Shoutcast-style stream server, as its /7.html status line gives it. none() is
 * the one shared "no info" value; callers compare it by identity.
 */
public class StreamInfo {
    private static final StreamInfo NONE = new StreamInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private String title = "";

    public StreamInfo() {
    }

    public static StreamInfo none() {
        return NONE;
    }

    /**
     * The title of the song being streamed; "" when the server gives none. Never null.
     */
    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title != null ? title : "";
    }

    /**
     * Parses the text of a Shoutcast v1 status page: the content of its body is
     * "currentListeners,online,peakListeners,maxListeners,uniqueListeners,bitrate,song title",
     * where the song title may itself hold commas. The whole page or only the body text may be
     * given. Returns null when the text is not such a line.
     */
    static StreamInfo parse(String page) {
        if (page == null) {
            return null;
        }
        String text = page;
        // Tags are searched in a lowercased copy, but substrings are cut from the original page so
        // the title keeps its case.
        String lower = page.toLowerCase(java.util.Locale.US);
        int body = lower.indexOf("<body");
        if (body >= 0) {
            int start = lower.indexOf('>', body);
            // A "<body" without a closing '>' is not a status page.
            if (start < 0) {
                return null;
            }
            int end = lower.indexOf("</body", start);
            text = end >= 0 ? page.substring(start + 1, end) : page.substring(start + 1);
        }
        text = text.trim();

        // The limit of 7 keeps commas inside the title: "5,1,9,100,7,128,Rock, Paper" gives the
        // title "Rock, Paper". Six fields with no title are also accepted.
        String[] parts = text.split(",", 7);
        if (parts.length < 6) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            // The order follows the status line, not the field declarations: online is the second
            // value.
            info.currentListeners = Integer.parseInt(parts[0].trim());
            info.online = Integer.parseInt(parts[1].trim());
            info.peakListeners = Integer.parseInt(parts[2].trim());
            info.maxListeners = Integer.parseInt(parts[3].trim());
            info.uniqueListeners = Integer.parseInt(parts[4].trim());
            info.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            // Any non-numeric field, such as text from an HTML error page, rejects the whole line.
            return null;
        }
        info.setTitle(parts.length > 6 ? unescape(parts[6].trim()) : "");
        return info;
    }

    /**
     * The status page is HTML, so a title holding &amp; and the like comes escaped.
     */
    private static String unescape(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        // &amp; is replaced last, so "&amp;lt;" yields the literal "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }
}
