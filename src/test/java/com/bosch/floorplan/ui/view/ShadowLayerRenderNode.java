package com.bosch.floorplan.ui.view;

import android.graphics.RenderNode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRenderNodeQ;

/**
 * Host part for Robolectric's legacy graphics mode: its RenderNode never reports a changed layer
 * type, so View.setLayerType falls through to invalidate() while a view is still being built,
 * which a device never does. This keeps the layer type as a device does.
 */
@Implements(value = RenderNode.class, isInAndroidSdk = false)
public class ShadowLayerRenderNode extends ShadowRenderNodeQ {

	private int layerType;

	@Implementation
	public boolean setLayerType(int type) {
		boolean changed = layerType != type;
		layerType = type;
		return changed;
	}

	@Implementation
	public int getLayerType() {
		return layerType;
	}
}
