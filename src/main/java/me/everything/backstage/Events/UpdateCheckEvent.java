/*
 * Reports the outcome of an update check as a result code, with an optional version string, for
 * subscribers to read back.
 */
package me.everything.backstage.Events;

/**
 * An event notifying about update result
 */
public class UpdateCheckEvent {
    public static final int RC_UPDATE_CHECK_START = 0;
    public static final int RC_DOWNLOADING_UPDATE = 1;
    public static final int RC_NO_UPDATE_NEEDED = 2;
    /**
     * Negative codes mark failures, while zero and positive codes mark progress or a non-error
     * outcome.
     */
    public static final int RC_ERROR_SERVER_UNAVAILABLE = -1;
    public static final int RC_ERROR = -2;

    private int mResultCode;
    private String mVersion;

    /**
     * Leaves the version null; use the two-argument form when a version is known.
     */
    public UpdateCheckEvent(int resultCode) {
        mResultCode = resultCode;
    }

    public UpdateCheckEvent(int resultCode, String version) {
        mResultCode = resultCode;
        mVersion = version;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public String getVersion() {
        return mVersion;
    }
}
