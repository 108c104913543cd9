// Stand-in for the Google Mobile Ads SDK: native ad options (the placeholder ad ignores them).
package com.google.android.gms.ads.formats;

public class NativeAdOptions {
    public static class Builder {
        public Builder a(int value) {
            return this;
        }

        public Builder b(int value) {
            return this;
        }

        public Builder a(boolean value) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
