/*
 * Holds one parsed Shoutcast status line. parse turns a status page into a filled instance, and
 * every unreadable page maps to the one shared empty instance, so callers test for "no info" with
 * ==.
 */
package unnamed;

/**
 * A Shoutcast server's status, as its status page (/7.html) gives it in one line of its body:
 * current listeners, stream status, peak listeners, maximum listeners, unique listeners, bitrate
 * and the song title, which may itself hold commas.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /**
     * 1 while the stream is on the air, 0 when it is not.
     */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * "No info", compared by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page; anything else gives empty().
     */
    public static ShoutcastInfo parse(String html) {
        // The (?is) flags make the matches ignore case and span lines. Everything up to the
        // opening body tag is cut, then everything from the closing one on, then any tag left,
        // which leaves the bare comma line.
        String body = html.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "")
                .replaceAll("<[^>]*>", "").trim();
        // A limit of 7 keeps commas inside the title: "5,1,10,100,4,128,A, B" gives the title "A,
        // B".
        String[] fields = body.split(",", 7);
        // Six fields are enough, and the title then stays "".
        if (fields.length < 6) return EMPTY;
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            if (fields.length > 6) info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
