/*
 * Maps an object to a class. An IAdaptable that yields an element adapter maps to that adapter's
 * runtime class; anything else falls back to the superclass mapping.
 */
package com.velmetia.obf.association2;

import org.eclipse.core.runtime.IAdaptable;

import com.velmetia.obf.adapters.ElementAdapterKey;
import com.velmetia.obf.sections.AdapterAwareTypeMapper;

public class ElementTypeMapper extends AdapterAwareTypeMapper {

	@Override
	public Class<?> mapType(Object o) {
		if (o instanceof org.eclipse.core.runtime.IAdaptable) {
			Object element = ((IAdaptable) o)
					.getAdapter(ElementAdapterKey.class);
			if (element != null) {
				return element.getClass();
			}
		}
		return super.mapType(o);
	}

}
