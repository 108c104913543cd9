package co.mellevel.lib.rate;

/**
 * Events of the rate dialog.
 */
public interface RateListener {
    /**
     * A rating at or below the threshold asks for feedback.
     */
    void onFeedback();

    void onStarClick(int stars);

    void onRateClick();

    void onCancel();

    void onClose();

    void onDismiss();
}
