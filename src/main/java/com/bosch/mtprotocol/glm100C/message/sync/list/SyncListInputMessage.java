/*
 * Holds the requested index range and the parsed entries; SyncListFactory sets all three fields.
 */
package com.bosch.mtprotocol.glm100C.message.sync.list;

import com.bosch.mtprotocol.MtMessage;
import com.bosch.mtprotocol.glm100C.message.sync.SyncInputMessage;

import java.util.List;

/**
 * Entries of the device's measurement list, from indexFrom to indexTo.
 */
public class SyncListInputMessage implements MtMessage {

    private int indexFrom;
    private int indexTo;
    /**
     * Null until set. A message from SyncListFactory always gets a list, possibly an empty one.
     */
    private List<SyncInputMessage> syncContainers;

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

    /**
     * Returns the stored list itself, so changes made to it show in this message.
     */
    public List<SyncInputMessage> getSyncContainers() {
        return syncContainers;
    }

    public void setSyncContainers(List<SyncInputMessage> syncContainers) {
        this.syncContainers = syncContainers;
    }
}
