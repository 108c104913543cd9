/*
 * Checks that LoggerFactory hands out one TagLogger per trimmed tag, that an empty tag gives the
 * same logger as no tag, and that only info, warn and error calls reach android.util.Log, with the
 * error's throwable kept.
 */
package com.alvanex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerFactoryTest {

    @Test
    public void oneLoggerPerTagPrintsInfoAndAboveOnly() {
        TagLogger log = LoggerFactory.getInstance("LevelTest");
        // The padded tag trims to the same tag, so the same logger comes back.
        assertSame(log, LoggerFactory.getInstance(" LevelTest "));
        assertSame(LoggerFactory.getInstance(), LoggerFactory.getInstance(""));

        log.debug("d");
        log.info("i");
        log.warn("w");
        log.error("e", new IllegalStateException("boom"));

        List<String> printed = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LevelTest")) {
            printed.add(item.type + ":" + item.msg);
        }
        // Debug is dropped; ShadowLog keeps each printed line with its priority, so the list reads
        // 4:i, 5:w, 6:e.
        assertEquals("[" + Log.INFO + ":i, " + Log.WARN + ":w, " + Log.ERROR + ":e]", printed.toString());
        assertTrue(ShadowLog.getLogsForTag("LevelTest").get(2).throwable instanceof IllegalStateException);
    }
}
