package com.bosch.mtprotocol;

/**
 * The MtProtocol provides a layer between the connection and the application and offers a
 * simple interface to interact with.
 */
public interface MtProtocol {

    /**
     * Marker type with no members of its own. Observers receive every event as this type.
     */
    interface MTProtocolEvent {
    }

    /**
     * Interface for observers, who want to listen to MTProtocol events.
     */
    interface MTProtocolEventObserver {
        /**
         * Observer callback.
         *
         * @param event the MtProtocolEvent, that occurred
         */
        void onEvent(MTProtocolEvent event);
    }

    /**
     * Registered observers receive each event through onEvent.
     */
    void addObserver(MTProtocolEventObserver observer);

    void removeObserver(MTProtocolEventObserver observer);

    /**
     * Prepare for usage.
     *
     * @param connection the connection to use
     */
    void initialize(MtConnection connection);

    /**
     * Destroy the MtProtocol. Call this before discarding the object for graceful deinitialization.
     */
    void destroy();

    /**
     * Send the message to the MtDevice.
     *
     * @param message the message to send
     */
    void sendMessage(MtMessage message);

}
