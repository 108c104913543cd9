/*
 * Holds the user's session, tokens, VIP state and reward counters. Gson fills it from JSON, Parcel
 * carries it between Android components, and Java serialization writes it to the user file in
 * LocalDataStore. All three forms must be kept in step when a field is added.
 */
package co.dalnomex.libopenvpn.business.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserInfo implements Parcelable, Serializable {
    /**
     * Kept fixed so that user files written earlier still deserialize; changing it, or changing
     * fields incompatibly, makes loadUserInfo return null.
     */
    private static final long serialVersionUID = 8845480490532082049L;
    public String session;
    @SerializedName("refresh_token")
    public String refreshToken;
    public String password;
    @SerializedName("session_expire")
    public long sessionExpire;
    @SerializedName("vip_expire")
    public long vipExpire;
    @SerializedName("is_subscribe")
    public boolean isSubscribe;
    @SerializedName("auto_renew")
    public boolean autoRenew;
    /**
     * Unannotated, so Gson maps it from "lastProduct", unlike Account's "last_product".
     */
    public String lastProduct;
    public String email;
    @SerializedName("time_left")
    public int timeLeft;
    @SerializedName("sign_rewards")
    public int signRewards;
    @SerializedName("watch_left")
    public int watchLeft;

    /**
     * Reads fields in exactly the order writeToParcel writes them, with booleans as one byte where
     * nonzero means true. A new field needs a read and a write at the same position.
     */
    protected UserInfo(Parcel in) {
        session = in.readString();
        refreshToken = in.readString();
        password = in.readString();
        sessionExpire = in.readLong();
        vipExpire = in.readLong();
        isSubscribe = in.readByte() != 0;
        autoRenew = in.readByte() != 0;
        lastProduct = in.readString();
        email = in.readString();
        timeLeft = in.readInt();
        signRewards = in.readInt();
        watchLeft = in.readInt();
    }

    /**
     * vipExpire is compared with System.currentTimeMillis, so it holds epoch milliseconds; 0 means
     * not VIP, and VIP ends at the exact expiry instant.
     */
    public boolean isVip() {
        return vipExpire > System.currentTimeMillis();
    }

    /**
     * Parcelable uses this to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    @Override
    public String toString() {
        return " session: " + session +
                " refreshToken: " + refreshToken +
                " password: " + password +
                " sessionExpire: " + sessionExpire +
                " vipExpire: " + vipExpire +
                " isSubscribe: " + isSubscribe +
                " autoRenew: " + autoRenew +
                " lastProduct: " + lastProduct +
                " email: " + email +
                " timeLeft: " + timeLeft +
                " signRewards: " + signRewards +
                " watchLeft: " + watchLeft;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(session);
        parcel.writeString(refreshToken);
        parcel.writeString(password);
        parcel.writeLong(sessionExpire);
        parcel.writeLong(vipExpire);
        parcel.writeByte((byte) (isSubscribe ? 1 : 0));
        parcel.writeByte((byte) (autoRenew ? 1 : 0));
        parcel.writeString(lastProduct);
        parcel.writeString(email);
        parcel.writeInt(timeLeft);
        parcel.writeInt(signRewards);
        parcel.writeInt(watchLeft);
    }
}
