package com.bosch.mtprotocol.glm100C.connection;

import com.bosch.mtprotocol.MtConnection;

/**
 * A connection that opens in the background and reports each change of its state to its
 * observers.
 */
public interface MtAsyncConnection extends MtConnection {

    int STATE_CLOSED = 0;
    int STATE_CONNECTING = 1;
    int STATE_CONNECTED = 2;
    int STATE_FAILED = 3;

    /**
     * Interface for observers, who want to know when the connection state changes.
     */
    interface MTAsyncConnectionObserver {
        void onConnectionStateChanged(MtAsyncConnection connection);
    }

    void addObserver(MTAsyncConnectionObserver observer);

    void removeObserver(MTAsyncConnectionObserver observer);

    /**
     * @return one of the STATE_ values
     */
    int getState();
}
