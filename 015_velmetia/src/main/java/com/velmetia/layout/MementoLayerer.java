package com.velmetia.layout;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The layering part of a hierarchic layout's memento.
 */
class MementoLayerer {
	/**
	 * The number of layers and the layer of each node id.
	 */
	static class LayerMemento implements Serializable {
		int layerCount;
		Map values = new HashMap();
	}
}
