package co.dalnomex.hotvpn.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;

import co.dalnomex.hotvpn.R;
import co.dalnomex.hotvpn.activity.FaqActivity;
import co.dalnomex.util.AppInfo;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login account bound to the user, kept as JSON keyed by provider ({"facebook": {...}} or
 * {"google": {...}}), and the account screens' helpers.
 */
public class AccountStorage {
    private static final String KEY_ACCOUNT = "bound_account";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("account.prefs", Context.MODE_PRIVATE);
    }

    /**
     * Replaces the stored account.
     */
    public static void saveAccount(Context context, JSONObject account) {
        prefs(context).edit().putString(KEY_ACCOUNT, account.toString()).apply();
    }

    /**
     * The stored account, an empty object when none is bound.
     */
    public static JSONObject loadAccount(Context context) {
        String json = prefs(context).getString(KEY_ACCOUNT, null);
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
            }
        }
        return new JSONObject();
    }

    public static void clearAccount(Context context) {
        prefs(context).edit().remove(KEY_ACCOUNT).apply();
    }

    /**
     * A mail to the feedback address with the app name and version as subject.
     */
    public static void openFeedback(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.util_feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.util_feedback_subject,
                context.getString(R.string.app_name), AppInfo.getVersionName(context)));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public static void openVipFaq(Context context) {
        context.startActivity(new Intent(context, FaqActivity.class));
    }

    /**
     * Time until dueTime, rounded up: hours when less than a day is left, else days.
     */
    public static String formatRemaining(Context context, long dueTime) {
        Resources res = context.getResources();
        long left = Math.max(0L, dueTime - System.currentTimeMillis());
        long hour = 60 * 60 * 1000L;
        if (left < 24 * hour) {
            int hours = (int) ((left + hour - 1) / hour);
            return res.getQuantityString(R.plurals.util_hours, hours, hours);
        }
        int days = (int) ((left + 24 * hour - 1) / (24 * hour));
        return res.getQuantityString(R.plurals.util_days, days, days);
    }

    /**
     * The date of time (epoch milliseconds) in the device's date format.
     */
    public static String formatExpireDate(Context context, long time) {
        return DateFormat.getDateFormat(context).format(new Date(time));
    }
}
