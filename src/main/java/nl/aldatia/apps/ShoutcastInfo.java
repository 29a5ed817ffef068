/*
 * Holds one immutable Shoutcast status: parse builds it from the status page text, and empty gives
 * a shared placeholder for when there is none. The numbers are public final fields, while the song
 * title is read through getSongTitle.
 */
package nl.aldatia.apps;

/**
 * A Shoutcast server's status, as its 7.html page gives it: current listeners, server status,
 * peak listeners, maximum listeners, unique listeners, bitrate and the song now playing.
 */
public class ShoutcastInfo {

    /**
     * All zeros and an empty title; another instance built with the same values is still a
     * different object, so an identity check treats it as a real status.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the server has a source, 0 when it is off the air. */
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The one instance that stands for "no status": screens compare with it by identity.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a 7.html page: "<html><body>12,1,40,100,9,128,Artist - Song</body></html>". The song
     * title is the rest of the line, commas and all.
     *
     * @throws IllegalArgumentException when the page is not of that form
     */
    static ShoutcastInfo parse(String page) {
        // Strips every tag and the surrounding whitespace, leaving only the comma-separated line.
        String text = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps later commas in the title: "12,1,40,100,9,128,Artist - Song, Live"
        // gives a seventh field "Artist - Song, Live".
        String[] fields = text.split(",", 7);
        // Exactly six fields is accepted, and the title is then empty.
        if (fields.length < 6) {
            throw new IllegalArgumentException("Not a Shoutcast status page: " + text);
        }
        int[] numbers = new int[6];
        for (int i = 0; i < 6; i++) {
            try {
                numbers[i] = Integer.parseInt(fields[i].trim());
            } catch (NumberFormatException e) {
                // Wrapping the NumberFormatException means callers only need to catch
                // IllegalArgumentException for any malformed page.
                throw new IllegalArgumentException("Not a Shoutcast status page: " + text, e);
            }
        }
        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields.length > 6 ? fields[6].trim() : "");
    }
}
