package co.dalnomex.libopenvpn;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The connection profile: the remotes to try in order, the credentials that answer OpenVPN's
 * password queries, and what a dial report carries. ConfigStorage keeps it serialized, so the VPN
 * process reads the profile the app process built.
 */
public class StringUtils implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Marks a value that holds the PEM text itself instead of a file path.
     */
    private static final String INLINE_TAG = "[[INLINE]]";

    public Connection[] connections = new Connection[0];
    public String username;
    public String password;
    public String keyPassword;
    public boolean reportDisabled;
    public HashMap<String, String> reportInfo;

    public static class Connection implements Serializable {
        private static final long serialVersionUID = 1L;

        public String serverName;
        public String serverPort;
        public boolean useUdp;

        public Connection(String serverName, String serverPort, boolean useUdp) {
            this.serverName = serverName;
            this.serverPort = serverPort;
            this.useUdp = useUdp;
        }
    }

    public String getPassword() {
        return password;
    }

    public String getPrivateKeyPassword() {
        return keyPassword;
    }

    /**
     * Answers an RSA_SIGN request. These profiles log in with username and password and hold no
     * external key, so there is no signature: null.
     */
    public String signRsa(String data) {
        return null;
    }

    /**
     * Quotes a value for the management interface when it is empty or holds a blank, '#', ';',
     * a quote, a backslash or a line break; e.g. a b gives "a b" and a"b gives "a\"b".
     */
    public static String escape(String value) {
        if (value == null) {
            return null;
        }
        String escaped = value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
        if (escaped.equals(value) && !value.isEmpty() && !value.matches(".*[\\s#;].*")) {
            return value;
        }
        return '"' + escaped + '"';
    }

    public static boolean isEmbedded(String value) {
        return value != null && value.startsWith(INLINE_TAG);
    }
}
