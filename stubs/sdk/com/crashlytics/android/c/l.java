// Stand-in for the Crashlytics core kit under the obfuscated names App calls: l.a_2 is its builder,
// a(disabled) switches reporting off, a() builds.
package com.crashlytics.android.c;

public class l {
    public final boolean disabled;

    l(boolean disabled) {
        this.disabled = disabled;
    }

    public static class a_2 {
        private boolean disabled;

        public a_2 a(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public l a() {
            return new l(disabled);
        }
    }
}
