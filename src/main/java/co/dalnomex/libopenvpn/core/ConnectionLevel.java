/*
 * Lists the connection levels and carries one across processes as a single int, its ordinal. The
 * order of the constants is therefore the wire format: both sides read and write by position, so a
 * level keeps its meaning only while they share one ordering.
 */
package co.dalnomex.libopenvpn.core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Connection levels reported through StateReporter. Parcelable, so the status service can pass
 * them to another process; a level travels as its ordinal.
 */
public enum ConnectionLevel implements Parcelable {
    LEVEL_READY,
    LEVEL_START,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTED,
    LEVEL_NONETWORK,
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED,
    LEVEL_AUTH_WRONG_PASSWORD,
    LEVEL_AUTH_MAX_CLIENT,
    LEVEL_AUTH_NOT_VIP,
    LEVEL_AUTH_FATAL_ERROR,
    LEVEL_AUTH_SESSION_NOT_VALID,
    LEVEL_AUTH_TOO_OFTEN,
    LEVEL_AUTH_SESSION_NOT_EXIST,
    UNKNOWN_LEVEL;

    public static final Creator<ConnectionLevel> CREATOR = new Creator<ConnectionLevel>() {
        @Override
        public ConnectionLevel createFromParcel(Parcel in) {
            // The int from writeToParcel indexes values() directly: 4 gives LEVEL_CONNECTED. Any
            // int outside 0 to 15 throws ArrayIndexOutOfBoundsException.
            return values()[in.readInt()];
        }

        @Override
        public ConnectionLevel[] newArray(int size) {
            return new ConnectionLevel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
