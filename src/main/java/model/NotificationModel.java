package model;

/**
 * A notification as the page describes it. It is filled from the page's JSON and travels as JSON
 * in the alarm's intent.
 */
public class NotificationModel {

    public String title;
    public String content;
    /**
     * With openUrlInApp set, a tap opens the app's launch activity with this url as its data;
     * otherwise an ACTION_VIEW intent.
     */
    public String url;
    public boolean openUrlInApp;
    /**
     * Delay in seconds; 0 posts at once.
     */
    public int interval;
    public int badge;
    /**
     * The alarm's request code; -1 for a notification that no alarm scheduled.
     */
    public int __requestCode = -1;
}
