/*
 * Shows short toasts; each int overload resolves the string id and ends in the text overload, so
 * show and showToastRes behave the same as showToast.
 */
package co.dalnomex.hotvpn.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts from a text or a string id.
 */
public class ToastUtil {

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        // getString throws for an unknown id, so no toast is shown.
        showToast(context, context.getString(resId));
    }

    public static void show(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showToastRes(Context context, int resId) {
        showToast(context, resId);
    }
}
