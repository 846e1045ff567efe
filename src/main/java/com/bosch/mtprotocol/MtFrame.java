package com.bosch.mtprotocol;

/**
 * Marker type for one frame as it travels on the wire. The layout is defined by
 * {@link com.bosch.mtprotocol.glm100C.frame.MtBaseFrame}.
 */
public interface MtFrame {
}
