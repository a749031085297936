package com.velmetia.obf.planar;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of values for faces (see {@link PlanarInformation#createFaceMap()}).
 */
public class FaceMap implements FaceSet {
	private final Map values = new HashMap();

	public Object get(Object face) {
		return values.get(face);
	}

	public void set(Object face, Object value) {
		values.put(face, value);
	}
}
