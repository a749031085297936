/*
 * Binds a plain field of a source class to a static descriptor field on a target class, reading
 * and writing the field value through the feature access module. The constructor resolves the
 * source field and requires a PlainFieldHandler, then resolves the descriptor named from
 * targetField and requires it to be static. A missing field or a wrong field kind becomes
 * IllegalArgumentException, and a class that cannot be found becomes IllegalStateException. get
 * reads the field from a source object, set writes a value into one, and createReverse returns the
 * descriptor's value as the reverse binding.
 */
package com.velmetia.obf.binding;

import com.velmetia.features.FieldHandler;
import com.velmetia.features.PlainFieldHandler;
import com.velmetia.obf.changes.Adapter;

/**
 * A binding between 2 simple fields.
 *
 * @param <Source> the generic type
 * @param <Target> the generic type
 */
public class PlainBinding<Source, Target> extends PropertyBinding<Source, Target> {

	private final FieldHandler plainField;
	private final FieldHandler descriptorField;

	PlainBinding(BindingFactory factory, Class<Source> sourceClass,
			String sourceField, Adapter<? super Source> converter,
			Class<Target> targetClass, String targetField) {
		super(sourceField, (Adapter) converter);
		try {
			plainField = factory.getFeatureAccessModule()
					.getClassHandler(sourceClass.getName())
					.getField(sourceField);
			if (!(plainField instanceof PlainFieldHandler)) {
				throw new IllegalArgumentException("Field '" + sourceField
						+ "' is not a plain field but a "
						+ plainField.getClass().getName());
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Classloader problems? " + e, e);
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException("Field named '" + sourceField
					+ "' was not found in " + sourceClass + "!", e);
		}

		// For targetField "firstName", this builds "FIRST_NAME_DESCRIPTOR".
		final String descriptorFieldName = factory
				.camelToUpperCase(targetField)
				+ "_DESCRIPTOR";
		try {
			descriptorField = factory.getFeatureAccessModule()
					.getClassHandler(targetClass.getName())
					.getField(descriptorFieldName);
			// It must be static because createReverse reads it with a null instance.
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

	protected Bindable<Target, Source> createReverse() {
		// The null instance reads the static descriptor value, and the cast to Bindable is
		// unchecked.
		return (Bindable<Target, Source>) descriptorField.read(null);
	}

	
	protected Target get(Source source) {
		// The cast to Target is unchecked, so a value of another type passes here and fails only
		// where the caller uses it.
		return (Target) plainField.read(source);
	}

	
	protected void set(Source target, Target value) {
		// Writes value into the given source-typed object through the handler's alter, with both
		// middle arguments passed as null.
		plainField.alter(target, null, null, value);
	}
}
