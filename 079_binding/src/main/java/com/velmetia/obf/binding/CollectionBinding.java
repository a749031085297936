/*
 * Binds a collection field of a source class to a static descriptor field on a target class. The
 * constructor resolves both fields through the factory's feature access module. It throws
 * IllegalArgumentException when a field is missing, is not a collection handler, or, for the
 * descriptor, is not static, and it throws IllegalStateException when a class cannot be found.
 * createLink and linkFor then expose a source object's collection as a Linkage, and createReverse
 * reads the descriptor's value as the reverse binding.
 */
package com.velmetia.obf.binding;

import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.obf.changes.Adapter;
import com.velmetia.obf.link.LinkWriter;
import com.velmetia.obf.link.Linkage;

/**
 * A Binding binding a collection field.
 *
 * @param <Source> the generic type
 * @param <Target> the generic type
 */
final class CollectionBinding<Source, Target> extends BaseReversibleBinding<Source, Target> {
	private CollectionFieldHandler collectionField;
	private FieldHandler descriptorField;

	CollectionBinding(BindingFactory factory, Class<Source> sourceClass,
			String sourceField, Adapter<? super Source> converter,
			Class<Target> targetClass, String targetField) {
		// The raw Adapter cast drops the converter's wildcard type, and a null converter from the
		// factory's shorter overload is passed on as is.
		super(sourceField, (Adapter) converter);
		try {
			final FieldHandler field = factory.getFeatureAccessModule()
					.getClassHandler(sourceClass.getName())
					.getField(sourceField);
			if (!(field instanceof CollectionFieldHandler)) {
				throw new IllegalArgumentException("Field '" + sourceField
						+ "' is not a collection field but a "
						+ field.getClass().getName());
			} else {
				collectionField = (CollectionFieldHandler) field;
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Classloader problems? " + e, e);
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException("Field named '" + sourceField
					+ "' was not found in " + sourceClass + "!", e);
		}

		// For targetField "childNodes", the upper case step gives "CHILD_NODES", so the lookup is
		// for "CHILD_NODES_DESCRIPTOR".
		final String descriptorFieldName = factory
				.camelToUpperCase(targetField)
				+ "_DESCRIPTOR";
		try {
			descriptorField = factory.getFeatureAccessModule()
					.getClassHandler(targetClass.getName())
					.getField(descriptorFieldName);
			if (!descriptorField.isStatic()) {
				throw new IllegalArgumentException("Field '"
						+ descriptorFieldName
						+ "' was expected to be static in " + targetClass
						+ "!");
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Classloader problems? " + e, e);
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException("Field named '"
					+ descriptorFieldName + "' was expected to be found in "
					+ targetClass + "!", e);
		}
	}

	public LinkWriter<Source, ?, Target> createLink(
			Source source) {
		// The handler's collection is cast to Linkage, and any other type fails here
		// with ClassCastException.
		return cast((Linkage) collectionField.getCollection(source));
	}

	protected Bindable<Target, Source> createReverse() {
		// As in PlainBinding, the null instance reads the static descriptor value.
		return (Bindable<Target, Source>) descriptorField.read(null);
	}

	/**
	 * Under erasure the cast to Source checks nothing, so any object is handed to the collection
	 * handler.
	 */
	public Linkage linkFor(Object source) {
		return createLink((Source) source);
	}
}
