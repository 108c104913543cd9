/*
 * Reads an integer "app_type" value from the application's manifest metadata and maps it to an
 * AppType constant. The result is kept in a static field. It stays NotFound until init has run.
 */
package co.mellevel.lib.stat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppTypeLoader {

    public enum AppType {
        NotFound(0),
        Master(101),
        Pro(102),
        Snap(103),
        Turbo(104),
        Robot(105),
        Monster(107);

        private int code = -1;

        AppType(int code) {
            this.code = code;
        }

        /**
         * Any code without its own case falls into default and maps to Master, including the -1
         * from a failed read. Only 0 gives NotFound.
         */
        public static AppType fromCode(int code) {
            switch (code) {
                case 0:
                    return NotFound;
                default:
                case 101:
                    return Master;
                case 102:
                    return Pro;
                case 103:
                    return Snap;
                case 104:
                    return Turbo;
                case 105:
                    return Robot;
                case 107:
                    return Monster;
            }
        }
    }

    private static AppType appType = AppType.NotFound;

    public static void init(Context context) {
        loadAppType(context.getApplicationContext());
    }

    private static void loadAppType(Context context) {
        appType = AppType.fromCode(readAppTypeCode(context));
    }

    private static int readAppTypeCode(Context context) {
        // Stays -1 when anything throws, for example when metaData is null, so that app maps to
        // Master. A bundle without the key returns 0 and maps to NotFound.
        int code = -1;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            code = applicationInfo.metaData.getInt("app_type");
        } catch (Throwable ignored) {
        }

        return code;
    }
}
