/*
 * Carries a reply code and a payload holding one message, printed as brace-delimited text with the
 * payload nested inside.
 */
package co.dalnomex.libopenvpn.business.net.response;

public class SubmitLogResponse {
    public int code;
    public Data data;

    @Override
    public String toString() {
        // A missing data field prints as null.
        return "{code:" + code + ",data:" + data + "}";
    }

    private static class Data {
        public String msg;

        @Override
        public String toString() {
            return "{msg: " + msg + "}";
        }
    }
}
