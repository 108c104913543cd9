/*
 * Implements every RateListener method as a no-op, so a subclass overrides only the events it
 * handles.
 */
package co.mellevel.lib.rate;

/**
 * Empty RateListener: override the events you need.
 */
public class RateListenerAdapter implements RateListener {
    @Override
    public void onFeedback() {
    }

    @Override
    public void onStarClick(int stars) {
    }

    @Override
    public void onRateClick() {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onDismiss() {
    }
}
