package com.velmetia.obf.keys;

import com.velmetia.labels.LayoutKeys;

/**
 * Keys of node data: the size a layout should give a node (Size2) and its insets.
 */
public interface NodeKeys {
	Object SIZE_DPKEY = "NodeKeys.SIZE_DPKEY";
	Object INSETS_DPKEY = LayoutKeys.INSETS_KEY;
}
