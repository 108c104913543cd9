/*
 * Keeps one TagLogger for each string TagUtils.toTag returns, creating it on first request; the
 * synchronized lookup guards the shared HashMap.
 */
package com.alvanex.core;

import java.util.HashMap;
import java.util.Map;

/**
 * logger factory
 */
public class LoggerFactory {
    static final Map<String, TagLogger> instances = new HashMap<String, TagLogger>();

    /**
     * Uses a null tag.
     */
    public static TagLogger getInstance() {
        return getInstance(null);
    }

    public static synchronized TagLogger getInstance(String tag) {
        String tagStr = TagUtils.toTag(tag);

        TagLogger logger = instances.get(tagStr);
        if (logger == null) {
            logger = new TagLogger(tagStr);
            instances.put(tagStr, logger);
        }
        return logger;
    }
}
