package com.bosch.mtprotocol.glm100C.frame;

/**
 * A frame the app sends and the device answers. The protocol waits for the answer up to its
 * timeout.
 */
public class MtRequestFrame extends MtBaseFrame {

    public MtRequestFrame(int capacity) {
        super(capacity);
    }
}
