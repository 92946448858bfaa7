package org.lanvalix.mmct.parentapp.model;

/**
 * A NoticeQueryResult is a query result that delivers a list of notices.
 * The callers shall be aware of the return server time received during a network request to server so that the time
 * value can be saved and used for the next delta notice query.
 */
public abstract class NoticeQueryResult {

    private long returnServerTime;
    private long createLocalTime;

    /**
     * @param serverTime The current server timestamp of server.
     */
    public NoticeQueryResult(long serverTime) {
        this.returnServerTime = serverTime;
        this.createLocalTime = System.currentTimeMillis() / 1000; // unix timestamp in seconds
    }

    /**
     * Gets the time on server when the query result is return to the client.
     */
    public final long getReturnServerTime() {
        return returnServerTime;
    }

    /**
     * Gets the different in seconds between device time and server return time.
     */
    public final long getServerTimeDiff() {
        // Positive when the server is ahead. For example, server 1,000,100 and device 1,000,000
        // give 100. The device time is taken when this object is constructed.
        return returnServerTime - createLocalTime;
    }

    /**
     * Returns true if the query result does not contain any element.
     */
    public abstract boolean isEmpty();
}
