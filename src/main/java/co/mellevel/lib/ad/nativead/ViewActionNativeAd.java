package co.mellevel.lib.ad.nativead;

/**
 * A native ad whose action can be "View" instead of its call to action.
 */
public interface ViewActionNativeAd {
    boolean isViewAction();
}
