// Stand-in for the Google Mobile Ads SDK: a native ad's video state; placeholder ads have no video.
package com.google.android.gms.ads;

public class VideoController {
    public boolean hasVideoContent() {
        return false;
    }
}
