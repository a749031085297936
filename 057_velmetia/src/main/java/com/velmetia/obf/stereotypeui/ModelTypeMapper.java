package com.velmetia.obf.stereotypeui;

import org.eclipse.gef.EditPart;
import org.eclipse.ui.views.properties.tabbed.AbstractTypeMapper;

public class ModelTypeMapper extends AbstractTypeMapper {

	/**
	 * Maps an edit part to the class of its model.
	 */
	@Override
	public Class<?> mapType(Object object) {
		if (object instanceof EditPart) {
			Object model = ((EditPart) object).getModel();
			
			// A part without a model falls back to the default mapping, as do all other objects.
			if (model != null) {
				return model.getClass();
			}
			
			return super.mapType(object);
		}
		
		return super.mapType(object);
	}
}
