package com.alvanex.core;

/**
 * Logger bound to one tag; each call goes through LogPrinter, which drops it below its level.
 * Get one from LoggerFactory.
 */
public class TagLogger {
    private final String tag;

    TagLogger(String tag) {
        this.tag = tag;
    }

    public int debug(String msg) {
        return LogPrinter.getInstance().debug(tag, msg);
    }

    public int info(String msg) {
        return LogPrinter.getInstance().info(tag, msg);
    }

    public int warn(String msg) {
        return LogPrinter.getInstance().warn(tag, msg);
    }

    public int warn(Throwable tr) {
        return LogPrinter.getInstance().warn(tag, tr);
    }

    public int error(String msg) {
        return LogPrinter.getInstance().error(tag, msg);
    }

    public int error(String msg, Throwable tr) {
        return LogPrinter.getInstance().error(tag, msg, tr);
    }
}
