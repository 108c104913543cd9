/*
 * Carries a reply code and reward counters, and prints both as JSON-style text whose keys match
 * the snake_case names the fields are read from.
 */
package co.dalnomex.libopenvpn.business.net.response;

import com.google.gson.annotations.SerializedName;

public class RewardInfoResponse {
    public int code;
    public Reward data;

    @Override
    public String toString() {
        // data is dereferenced directly here, so this needs a non-null data to return.
        return "{\"code\":" + code + ",\"data\":" + data.toString() + "}";
    }

    public class Reward {
        @SerializedName("watch_left")
        public int watchLeft;

        @SerializedName("time_left")
        public int timeLeft;

        @SerializedName("last_watch")
        public long lastWatch;

        @SerializedName("watch_reward")
        public int watchReward;

        @Override
        public String toString() {
            return "{\"watch_left\": " + watchLeft + ",\"time_left\":" + timeLeft + ",\"last_watch\":" + lastWatch + ",\"watch_reward\":" + watchReward + "}";
        }
    }
}
