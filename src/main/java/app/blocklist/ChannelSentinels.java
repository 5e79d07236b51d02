/*
 * Holds one shared Sentinel per named marker, each built once when the class loads and labelled
 * with its own name, so channel code can hand out and compare these same instances, plus a
 * volatile flag that any thread can set or read without locking.
 */
package app.blocklist;

import threadcontext.Sentinel;

public final class ChannelSentinels {
    public static final Sentinel RESUME_TOKEN = new Sentinel("RESUME_TOKEN");
    public static final Sentinel NONE = new Sentinel("NONE");
    public static final Sentinel PENDING = new Sentinel("PENDING");
    public static final Sentinel EMPTY = new Sentinel("EMPTY");
    public static final Sentinel OFFER_SUCCESS = new Sentinel("OFFER_SUCCESS");
    public static final Sentinel OFFER_FAILED = new Sentinel("OFFER_FAILED");
    public static final Sentinel POLL_FAILED = new Sentinel("POLL_FAILED");
    public static final Sentinel ENQUEUE_FAILED = new Sentinel("ENQUEUE_FAILED");
    public static final Sentinel ON_CLOSE_HANDLER_INVOKED = new Sentinel("ON_CLOSE_HANDLER_INVOKED");
    public static volatile boolean startedForCheckFullMessage;
}
