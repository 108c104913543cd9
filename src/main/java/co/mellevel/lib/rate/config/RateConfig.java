package co.mellevel.lib.rate.config;

import java.util.ArrayList;

/**
 * Settings of the rate dialog. Zero or empty values keep the dialog's defaults.
 */
public class RateConfig {
    private int template;
    private String title;
    private String desc;
    private String sure;
    private String cancel;
    private boolean feedbackEnabled = true;
    private String feedbackTitle;
    private String feedbackDesc;
    private String feedbackText;
    /**
     * A rating above it goes to the store page, one at or below it to feedback.
     */
    private int rateThreshold = 3;
    /**
     * backSecondsLimit applies only while this is positive.
     */
    private int backSecondsSwitch;
    private int backSecondsLimit = 20;
    /**
     * Countries whose low ratings go to the store page instead of feedback.
     */
    private ArrayList<String> feedbackTags = new ArrayList<>();

    public int getTemplate() {
        return template;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getSure() {
        return sure;
    }

    public String getCancel() {
        return cancel;
    }

    public boolean isFeedbackEnabled() {
        return feedbackEnabled;
    }

    public String getFeedbackTitle() {
        return feedbackTitle;
    }

    public String getFeedbackDesc() {
        return feedbackDesc;
    }

    public String getFeedbackText() {
        return feedbackText;
    }

    public int getRateThreshold() {
        return rateThreshold;
    }

    public int getBackSecondsSwitch() {
        return backSecondsSwitch;
    }

    public int getBackSecondsLimit() {
        return backSecondsLimit;
    }

    public ArrayList<String> getFeedbackTags() {
        return feedbackTags;
    }
}
