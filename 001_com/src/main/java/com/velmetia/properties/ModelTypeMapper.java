/*
 * Maps an edit part to the class of its model object, so tabbed property sections are chosen by
 * model type; other objects, and edit parts with a null model, get the default mapping.
 */
package com.velmetia.properties;

import org.eclipse.gef.EditPart;
import org.eclipse.ui.views.properties.tabbed.AbstractTypeMapper;

public class ModelTypeMapper
		extends AbstractTypeMapper {

	@Override
	public Class<?> mapType(Object object) {
		if (object instanceof EditPart) {
			EditPart ep = (EditPart) object;
			Object model = ep.getModel();

			if (model != null) {
				return model.getClass();
			}
		}

		return super.mapType(object);
	}
}
