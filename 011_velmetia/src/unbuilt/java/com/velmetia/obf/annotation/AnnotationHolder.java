/*
 * Supplies an Annotatable whose annotation list is filled once, at construction, with a single
 * AnnotationInstance. That instance is built from String's class handler and the no-argument
 * toFirstUpper method found on the type system's string type. Both handlers come from the plugin
 * registry's feature access module.
 */
package com.velmetia.obf.annotation;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.annotationapi.AnnotationEntry;
import com.velmetia.obf.annotationapi.AnnotationInstance;
import com.velmetia.obf.annotationapi.Annotatable;
import com.velmetia.obf.types.TypeFactory;
import com.velmetia.obf.plugin.PluginRegistry;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.xtend.typesystem.Type;

public class AnnotationHolder implements Annotatable {

	private final List<AnnotationEntry> annotations = new LinkedList<AnnotationEntry>();

	public AnnotationHolder() {
		FeatureAccessModule fam = PluginRegistry.getInstance()
				.getFeatureAccessModule();
		ClassHandler nType;
		// Lookup failures are checked exceptions here; they are rethrown unchecked, so a failed
		// lookup aborts construction rather than leaving an empty list.
		try {
			nType = fam.getClassHandler(String.class.getName());
		} catch (ClassNotFoundException e1) {
			throw new RuntimeException(e1);
		}
		Type type = TypeFactory.getInstance().getTypeSystem().getStringType();
		try {
			MethodHandler method = fam.getClassHandlerForType(type)
					.getMethod("toFirstUpper", new LinkedList<ClassHandler>());
			annotations.add(new AnnotationInstance(nType, method, -1,
					new ClassHandler[0]));
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the live list, so callers that add or remove entries change this holder.
	 */
	public List<AnnotationEntry> getAnnotations() {
		return annotations;
	}

}
