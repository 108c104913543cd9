// Stand-in for the Google Mobile Ads SDK: native ad assets; an image asset gives its URI.
package com.google.android.gms.ads.formats;

import android.net.Uri;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Uri getUri();
    }
}
