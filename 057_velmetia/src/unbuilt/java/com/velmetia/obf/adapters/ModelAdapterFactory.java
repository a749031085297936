/*
 * Adapts a diagram editor to its resolved model package. Package requests return the package
 * directly. Model requests first pass it through AdapterFactoryProvider.toModel and return the
 * result only if it is a Model. Other objects and types give null.
 */
package com.velmetia.obf.adapters;

import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.obf.providers.AdapterFactoryProvider;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Package;

public class ModelAdapterFactory implements IAdapterFactory {

	private final static Class<?>[] ADAPTER_TYPES = new Class[]{
		Model.class,
		Package.class
	};

	public Object getAdapter(Object object, Class adapterType) {
		if (object instanceof DiagramEditor) {
			if (adapterType == Model.class) {
				Package model = ((DiagramEditor) object).resolveModelPackage();
				model = AdapterFactoryProvider.toModel(model);

				return model instanceof Model
					? model
					: null;
				
			}
			if (adapterType == Package.class) {
				return ((DiagramEditor) object).resolveModelPackage();
			}
		}
		return null;
	}

	public Class<?>[] getAdapterList() {
		return ADAPTER_TYPES;
	}

}
