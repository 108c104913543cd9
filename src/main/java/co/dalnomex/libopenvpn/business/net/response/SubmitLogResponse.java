package co.dalnomex.libopenvpn.business.net.response;

public class SubmitLogResponse {
    public int code;
    public Data data;

    @Override
    public String toString() {
        // Throws NullPointerException when data is null, because data.toString() is called.
        return "{code:" + code + ",data:" + data.toString() + "}";
    }

    private static class Data {
        public String msg;

        @Override
        public String toString() {
            return "{msg: " + msg + "}";
        }
    }
}
