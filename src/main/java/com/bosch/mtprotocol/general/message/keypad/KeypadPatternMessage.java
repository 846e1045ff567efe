package com.bosch.mtprotocol.general.message.keypad;

import com.bosch.mtprotocol.MtMessage;

/**
 * The pattern of keys on the device's keypad, one bit a key.
 */
public class KeypadPatternMessage implements MtMessage {

    private int keypadPattern;

    public int getKeypadPattern() {
        return keypadPattern;
    }

    public void setKeypadPattern(int keypadPattern) {
        this.keypadPattern = keypadPattern;
    }
}
