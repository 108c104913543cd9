/*
 * Shared keys and file names. LocalDataStore passes the FILENAME_ and FILE_NAME_ values to
 * AppInfo.getFilePath, so changing one leaves data saved under the old name unread.
 */
package co.dalnomex.libopenvpn.business.model;

public class VpnConstants {
    public static final String EXTRA_KEY_NOTIFICATION_CLASS = "extra_key_notification_class";
    public static final String EXTRA_KEY_ACTIVATE_USER = "extra_key_activate_user";

    /**
     * Preferences file that, with PREF_QUERY_SERVER_LIST_VERSION_CODE, holds the version code that
     * loadServerList compares against the running app.
     */
    public static final String SP_FILE_VERSION_CODE = "app_version.prefs";
    public static final String PREF_BIND_ACCOUNT_AGAIN = "pref_bind_account_again";

    public static final String FILE_NAME_VALID_SERVERS = "valid_servers";

    public static final String PREF_QUERY_SERVER_LIST_VERSION_CODE = "query_server_list_version_code";
    public static final String FILENAME_SERVERS_JSON = "servers.json";
    public static final String FILENAME_COUNTRY_JSON = "country.json";
    public static final String FILENAME_USER = "user.dat";
    public static final String FILENAME_SERVER_AREAS = "server_areas.json";
    public static final String FILENAME_SERVER_LIST = "server_list";
    public static final String FILENAME_CONNECTED_SERVER = "connected_server";
    public static final String FILENAME_STAT_CACHE = "stat.json";
    public static final String SERVER_PING_TIME = "server_ping_time";
    public static final String SERVER_LOAD_TIME = "server_load_time";
    /**
     * One day in milliseconds: 24·3600·1000 = 86,400,000, which fits in int before it is widened
     * to long.
     */
    public static final long MIN_PING_SERVER_INTERVAL = 24 * 3600 * 1000;
}
