/*
 * Carries one connectivity flag from whoever posts the event to its subscribers, which read it
 * through isConnected.
 */
package me.everything.backstage.Events;

/**
 * EventBus event representing a change of state in connectivity
 */
public class ConnectivityStateChangedEvent {
    private boolean mIsConnected;

    /**
     * The Boolean is unboxed on assignment, so passing null throws NullPointerException.
     */
    public ConnectivityStateChangedEvent(Boolean isConnected) {
        mIsConnected = isConnected;
    }

    public boolean isConnected() {
        return mIsConnected;
    }
}
