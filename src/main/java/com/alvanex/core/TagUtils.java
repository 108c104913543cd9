package com.alvanex.core;

/**
 * tag helper
 */
public class TagUtils {
    /** The tag of loggers asked for without one */
    static final String DEFAULT_TAG = "alvanex";
    /** android.util.Log rejects longer tags before API 26 */
    static final int MAX_TAG_LENGTH = 23;

    /**
     * The trimmed tag, cut to 23 characters; DEFAULT_TAG for null or blank.
     */
    public static String toTag(String tag) {
        String str = tag == null ? "" : tag.trim();
        if (str.isEmpty()) {
            return DEFAULT_TAG;
        }
        return str.length() > MAX_TAG_LENGTH ? str.substring(0, MAX_TAG_LENGTH) : str;
    }
}
