package co.dalnomex.libopenvpn.business.net.response;

import com.google.a.a.c_2;

public class RewardInfoResponse {
    public int code;
    public Reward data;

    @Override
    public String toString() {
        // Throws NullPointerException when data is null, because data.toString() is called
        // directly.
        return "{\"code\":" + code + ",\"data\":" + data.toString() + "}";
    }

    public class Reward {
        @c_2(a = "watch_left")
        public int watchLeft;

        @c_2(a = "time_left")
        public int timeLeft;

        @c_2(a = "last_watch")
        public long lastWatch;

        @c_2(a = "watch_reward")
        public int watchReward;

        @Override
        public String toString() {
            // Builds JSON-like text keyed by the snake_case names, not the Java names.
            return "{\"watch_left\": " + watchLeft + ",\"time_left\":" + timeLeft + ",\"last_watch\":" + lastWatch + ",\"watch_reward\":" + watchReward + "}";
        }
    }
}
