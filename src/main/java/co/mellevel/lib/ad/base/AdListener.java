package co.mellevel.lib.ad.base;

/**
 * Events an ad reports to its owner. Each has an empty default, so a caller overrides only the
 * events it needs.
 */
public class AdListener {
    public void onLoaded() {
    }

    public void onFailed() {
    }

    public void onShown() {
    }

    public void onClick() {
    }

    public void onLeave() {
    }

    public void onClosed() {
    }
}
