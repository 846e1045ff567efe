package com.bosch.mtprotocol.glm100C.message.sync.list;

import com.bosch.mtprotocol.MtMessage;

/**
 * Asks the device for the entries indexFrom to indexTo of its measurement list.
 */
public class SyncListOutputMessage implements MtMessage {

    private int indexFrom;
    private int indexTo;

    public int getIndexFrom() {
        return indexFrom;
    }

    public void setIndexFrom(int indexFrom) {
        this.indexFrom = indexFrom;
    }

    public int getIndexTo() {
        return indexTo;
    }

    public void setIndexTo(int indexTo) {
        this.indexTo = indexTo;
    }
}
