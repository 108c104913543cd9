// Stand-in for Flurry's FlurryAgentListener: told when a new session starts.
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
