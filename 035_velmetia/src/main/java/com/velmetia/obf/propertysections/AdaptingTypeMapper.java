package com.velmetia.obf.propertysections;

import org.eclipse.core.runtime.IAdaptable;

import com.velmetia.obf.adapters.NamedElementList;
import org.eclipse.ui.views.properties.tabbed.AbstractTypeMapper;

/**
 * Maps an object to a type, preferring the class of its adapter when one is available.
 */
public class AdaptingTypeMapper extends AbstractTypeMapper {
	
	/**
	 * Maps a given object to the class of its {@link NamedElementList} adapter if the given object implements
	 * IAdaptable and provides such an adapter. If there is no adapter then the {@link AbstractTypeMapper} is used.
	 * 
	 * @see org.eclipse.ui.views.properties.tabbed.AbstractTypeMapper#mapType(java.lang.Object)
	 */
	@Override
	public Class<?> mapType(Object object) {
		// First try to get a adapted object
		if (object instanceof IAdaptable) {
			// When the object offers an NamedElementList adapter, that adapter's runtime class
			// is the result instead of the object's own class.
			Object obj = ((IAdaptable) object).getAdapter(NamedElementList.class);
			if (obj != null) {
				return obj.getClass();
			}
		}
		// Objects that are not adaptable, or that give no adapter, fall back to the base mapping.
		return super.mapType(object);
	}
}
