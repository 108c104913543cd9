/*
 * Saves and loads user, server and server-area data in files whose paths come from
 * AppInfo.getFilePath. UserInfo, VpnServer and server lists are stored with Java object
 * serialization, and area keys are stored as JSON text. Load methods turn a missing file or a read
 * error into null or an empty list. Save methods swallow write errors, so callers cannot tell a
 * failed save from a good one. saveUserInfo also broadcasts an activation-status intent, and
 * clearUserInfo drops the cached VpnData.user along with the file. The class also reads UTF-8
 * assets and builds random hex ids that end in a check digit.
 */
package co.dalnomex.libopenvpn.business.data;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import co.dalnomex.util.AppInfo;
import co.dalnomex.util.FileStore;
import co.dalnomex.util.PrefHelper;
import co.dalnomex.libopenvpn.IntentActions;
import co.dalnomex.libopenvpn.business.model.UserInfo;
import co.dalnomex.libopenvpn.business.model.VpnConstants;
import co.dalnomex.libopenvpn.business.model.VpnData;
import co.dalnomex.libopenvpn.business.model.VpnServer;
import co.dalnomex.libopenvpn.business.net.QueryStep;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;

public class LocalDataStore {
    /**
     * Returns null when no file exists or when deserialization fails for any reason, such as a
     * corrupt file or a stored object that no longer matches UserInfo; the error is only printed.
     */
    public static UserInfo loadUserInfo(Context context) {
        String save_path = AppInfo.getFilePath(context, VpnConstants.FILENAME_USER);
        if (!new File(save_path).exists()) {
            return null;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(save_path);
            ObjectInputStream ois = new ObjectInputStream(fis);
            return (UserInfo) ois.readObject();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(fis);
        }
    }

    /**
     * The broadcast carries QUERY_USER_INFO_SUCCESS under the "user_info" extra and is sent before
     * the write, whatever the write's result; a null info does nothing at all, not even the
     * broadcast.
     */
    public static void saveUserInfoBroadcast(Context context, UserInfo info, boolean sendBroadcast) {
        if (info == null) {
            return;
        }
        if (sendBroadcast) {
            Intent intent = new Intent(IntentActions.buildActionName(context, IntentActions.Action.ACTIVATE_STATUS));
            intent.putExtra("user_info", QueryStep.QUERY_USER_INFO_SUCCESS);
            context.sendBroadcast(intent);
        }
        String filename = AppInfo.getFilePath(context, VpnConstants.FILENAME_USER);
        try {
            // Opening the stream replaces the old file first, and any exception is ignored, so a
            // write that fails partway can leave a file that loadUserInfo reads back as null.
            FileOutputStream fileOut = new FileOutputStream(filename);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(info);
            out.close();
        } catch (Throwable e) {
        }
    }

    /**
     * Persists and notifies listeners; call saveUserInfoBroadcast with false to persist without
     * the broadcast.
     */
    public static void saveUserInfo(Context context, UserInfo info) {
        saveUserInfoBroadcast(context, info, true);
    }

    /**
     * Serializes the server to its own file, replacing any earlier one; a null server is ignored
     * and write errors are dropped.
     */
    public static void saveConnectedServer(Context context, VpnServer server) {
        if (server == null) {
            return;
        }
        String filename = AppInfo.getFilePath(context, VpnConstants.FILENAME_CONNECTED_SERVER);
        try {
            FileOutputStream fileOut = new FileOutputStream(filename);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(server);
            out.close();
        } catch (Throwable e) {
        }

    }

    /**
     * Counterpart of saveConnectedServer: returns null when nothing was saved or the stored object
     * cannot be read, and unlike loadUserInfo it prints nothing.
     */
    public static VpnServer loadConnectedServer(Context context) {
        String filename = AppInfo.getFilePath(context, VpnConstants.FILENAME_CONNECTED_SERVER);
        if (!new File(filename).exists()) {
            return null;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filename);
            ObjectInputStream ois = new ObjectInputStream(fis);
            return (VpnServer) ois.readObject();
        } catch (Throwable e) {
            return null;
        } finally {
            closeQuietly(fis);
        }
    }

    public static void clearUserInfo(Context context) {
        // The cache is reset first, so it is cleared even if the path lookup or delete below
        // throws; a failed delete goes unreported.
        VpnData.user = null;
        try {
            String save_path = AppInfo.getFilePath(context, VpnConstants.FILENAME_USER);
            File file = new File(save_path);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes only the file named FILENAME_SERVER_LIST; loadServerList reads whatever file name it
     * is given, so other names are untouched.
     */
    public static void clearServerList(Context context) {
        try {
            String filename = AppInfo.getFilePath(context, VpnConstants.FILENAME_SERVER_LIST);
            File file = new File(filename);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Checks existence only, so it can return true for a file that loadUserInfo fails to read and
     * turns into null.
     */
    public static boolean hasUserInfo(Context context) {
        try {
            String save_path = AppInfo.getFilePath(context, VpnConstants.FILENAME_USER);
            File file = new File(save_path);
            if (file.exists()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a grouping key from flag, optional area and VIP status: flag "us", area "east" and
     * VIP gives "us:east:vip", while a null or empty area gives "us:vip". The server must be
     * non-null.
     */
    public static String serverAreaKey(VpnServer vpnServer) {
        if (TextUtils.isEmpty(vpnServer.area)) {
            if (vpnServer.isVipServer) {
                return vpnServer.flag + ":vip";
            } else {
                return vpnServer.flag;
            }
        }
        if (vpnServer.isVipServer) {
            return vpnServer.flag + ":" + vpnServer.area + ":vip";
        } else {
            return vpnServer.flag + ":" + vpnServer.area;
        }
    }

    /**
     * Stores the distinct area keys as a JSON array of strings; the set drops duplicates and does
     * not keep list order. servers must be non-null because the loop runs outside the try.
     */
    public static void saveServerAreas(Context context, List<VpnServer> servers) {
        Set<String> keys = new HashSet<String>();
        for (VpnServer svr : servers) {
            keys.add(serverAreaKey(svr));
        }
        try {
            JSONArray keyArray = new JSONArray(keys);
            FileStore.writeText(AppInfo.getFilePath(context, VpnConstants.FILENAME_SERVER_AREAS), keyArray.toString(), "UTF-8");
        } catch (Throwable e) {
        }
    }

    /**
     * Returns an empty list when the file is missing or unreadable; if parsing fails partway, the
     * keys read before the failure are kept.
     */
    public static List<String> loadServerAreas(Context context) {
        List<String> ret = new ArrayList<String>();
        try {
            String jsonStr = null;
            String file = AppInfo.getFilePath(context, VpnConstants.FILENAME_SERVER_AREAS);
            if (!new File(file).exists()) {
                return ret;
            }
            jsonStr = FileStore.readText(file, "UTF-8");
            JSONArray keyArray = new JSONArray(jsonStr);
            for (int i = 0; i < keyArray.length(); ++i) {
                ret.add(keyArray.getString(i));
            }
        } catch (Throwable e) {
        }
        return ret;
    }

    public static List<VpnServer> loadValidServers(Context context) {
        ArrayList<VpnServer> servers = FileStore.readObject(
                AppInfo.getFilePath(context, VpnConstants.FILE_NAME_VALID_SERVERS));
        // A null from FileStore.readObject becomes an empty list, so callers can iterate the
        // result directly.
        if (servers == null) {
            return new ArrayList<VpnServer>();
        }
        return servers;
    }

    public static void saveValidServers(Context context, List<VpnServer> servers) {
        FileStore.writeObject(AppInfo.getFilePath(context, VpnConstants.FILE_NAME_VALID_SERVERS), servers);
    }

    /**
     * Treats a cached list as stale when the running app's version code is higher than the one
     * stored under PREF_QUERY_SERVER_LIST_VERSION_CODE, which defaults to 0. For example, stored
     * 41 and running 42 gives an empty list. A missing file or any error also gives an empty list.
     */
    public static List<VpnServer> loadServerList(Context context, String serverFileName) {
        try {
            int last_version_code = PrefHelper.getInt(context, VpnConstants.SP_FILE_VERSION_CODE,
                    VpnConstants.PREF_QUERY_SERVER_LIST_VERSION_CODE, 0);
            if (AppInfo.getVersionCode(context) > last_version_code) {
                return new ArrayList<VpnServer>();
            }

            String filename = AppInfo.getFilePath(context, serverFileName);
            if (!new File(filename).exists()) {
                return new ArrayList<VpnServer>();
            }
            return FileStore.readObject(filename);
        } catch (Throwable e) {
            e.printStackTrace();
            return new ArrayList<VpnServer>();
        }
    }

    /**
     * Reads a whole asset as UTF-8 in 8192-char chunks; returns null if the asset cannot be opened
     * or read.
     */
    public static String readAssetText(Context context, String assetName) {
        InputStream is = null;
        try {
            is = context.getAssets().open(assetName);
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            StringBuilder buf = new StringBuilder();
            try {
                int n;
                char[] dst = new char[8192];
                while ((n = reader.read(dst, 0, dst.length)) > 0) {
                    buf.append(dst, 0, n);
                }
            } finally {
                // Closing the reader also closes is; the outer finally closes is again quietly,
                // which covers a failure before the reader exists.
                reader.close();
            }
            return buf.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                closeQuietly(is);
            }
        }
    }

    /**
     * Null-safe close that prints instead of throwing, so it can sit in finally blocks without
     * replacing the exception already in flight.
     */
    private static void closeQuietly(Closeable close) {
        if (close != null) {
            try {
                close.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The 16 entries are both the id alphabet and the modulus used by the check-digit arithmetic
     * below.
     */
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Builds a 20-character id: the letter 'b', then 18 random hex digits, then one check digit.
     */
    public static String generateRandomId() {
        final int divisor = HEX_CHARS.length;
        final int idLen = 20;
        StringBuilder sbId = new StringBuilder(idLen);
        sbId.append('b');
        Random rand = new Random();
        int initCap = idLen - 1 - 1;
        byte[] buf = new byte[initCap];
        int[] indexList = new int[initCap];
        rand.nextBytes(buf);
        int base = 0;
        for (int i = 0; i < indexList.length; ++i) {
            int a = buf[i];
            // Bytes are signed, so masking to 0..255 keeps the remainder non-negative; without it
            // a negative index would throw. Each digit ends up in 0..15.
            a = a & 0x000000FF;
            indexList[base++] = a % divisor;
        }
        // x carries the check state, starting at 16. For each digit, a = (digit + x) mod 16 with 0
        // mapped to 16, then x = 2a mod 17, so x always stays in 1..16. For example, digit 3 from
        // x 16 gives (3+16)%16 = 3 and x = 6; then digit 10 gives (10+6)%16 = 0, mapped to 16, and
        // x = 32%17 = 15.
        int x = divisor;
        for (int i = 0; i < indexList.length; ++i) {
            int a = indexList[i];
            sbId.append(HEX_CHARS[a]);

            a = a + x;
            a = a % divisor;
            if (a == 0) {
                a = divisor;
            }
            a = a * 2;
            x = a % (divisor + 1);
        }
        // The last character is a check digit derived from the preceding ones
        int y = 0;
        // With x in 1..16, y falls in 0..15 and is always a valid index: x 15 gives y 2, x 1 gives
        // y 0, and x 16 gives y 1.
        if (x == 0) {
            y = 1;
        } else if (x == 1) {
            y = 0;
        } else {
            y = divisor + 1 - x;
        }
        sbId.append(HEX_CHARS[y]);
        return sbId.toString();
    }
}
