/*
 * Holds data that cannot change: all three fields are final and only the constructor sets them. It
 * checks nothing, so the strings may be null.
 */
package plugin.tpnlibrarybase;

/**
 * A push notification's data for the game: its type, its payload and the push id.
 */
public class DataNotification {
    public final int type;
    public final String payload;
    public final String pushId;

    public DataNotification(int type, String payload, String pushId) {
        this.type = type;
        this.payload = payload;
        this.pushId = pushId;
    }
}
