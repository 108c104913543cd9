/*
 * Builds a one-button alert from the minute count in its arguments and passes its dismissal on to
 * a listener the host sets.
 */
package co.dalnomex.hotvpn.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import co.dalnomex.hotvpn.R;

/**
 * Tells the user how many minutes were earned ("bundle_key_earn_reward"); the main screen
 * animates its time label once this is dismissed.
 */
public class RewardDialogFragment extends DialogFragment {
    /**
     * This is a plain field and not an argument, so after the fragment is recreated it is null and
     * no listener runs.
     */
    private DialogInterface.OnDismissListener onDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // If no arguments were set, the message shows 0 minutes instead of failing.
        int minutes = getArguments() != null ? getArguments().getInt("bundle_key_earn_reward") : 0;
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.reward_title)
                .setMessage(getString(R.string.reward_earned, minutes))
                .setPositiveButton(R.string.dialog_ok, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dismissal with no listener set does nothing beyond the default handling.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
