// Stand-in for the Crashlytics kit under the obfuscated names App calls: a_2.a_3 is its builder,
// a(core) sets the core kit, a() builds.
package com.crashlytics.android;

import com.crashlytics.android.c.l;

public class a_2 {
    final l core;

    a_2(l core) {
        this.core = core;
    }

    public static class a_3 {
        private l core;

        public a_3 a(l core) {
            this.core = core;
            return this;
        }

        public a_2 a() {
            return new a_2(core != null ? core : new l.a_2().a());
        }
    }
}
