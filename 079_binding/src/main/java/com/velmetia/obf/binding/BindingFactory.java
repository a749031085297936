package com.velmetia.obf.binding;

import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.changes.Adapter;

/**
 * A factory for bindings.
 * 
 */
public class BindingFactory {
	/**
	 * Every binding built by this factory resolves its source field and its target descriptor
	 * field through this module.
	 */
	private final FeatureAccessModule accessModule;

	
	/**
	 * Instantiates a new binding factory with a FeatureAccessModule.
	 *
	 * @param accessModule a feature access module.
	 */
	public BindingFactory(FeatureAccessModule accessModule) {
		this.accessModule = accessModule;
	}
	
	/**
	 * Instantiates a new binding factory using the default feature access module.
	 */
	public BindingFactory() {
		accessModule = new DefaultFeatureAccessModule();
	}

	/**
	 * Gets the feature access module used when creating bindings.
	 * 
	 * @return the feature access module
	 */
	public FeatureAccessModule getFeatureAccessModule() {
		return accessModule;
	}

	/**
	 * Creates a new plain binding.
	 *
	 * @param <Source> the generic type for the source object type parameter.
	 * @param <Target> the generic type for the target object type parameter.
	 * @param sourceClass source class.
	 * @param sourceField name of the source field which is the source of the
	 *                    read.
	 * @param targetClass target class.
	 * @param targetField name of the target field; its upper case form with
	 *                    "_DESCRIPTOR" appended names a static descriptor
	 *                    field in the target class.
	 * @return the binding
	 */
	public <Source, Target> Bindable<Source, Target> bindPlain(
			Class<Source> sourceClass, String sourceField,
			Class<Target> targetClass, String targetField,
			Adapter<? super Source> converter) {
		// A null converter is passed on unchanged to the binding's base class.
		return new PlainBinding<Source, Target>(this, sourceClass, sourceField,
				converter, targetClass, targetField);
	}

	/**
	 * Creates a new plain binding.
	 *
	 * @param <Source> the generic type for the source object type parameter.
	 * @param <Target> the generic type for the target object type parameter.
	 * @param sourceClass source class.
	 * @param sourceField the name of the source field.
	 * @param targetClass target class.
	 * @param targetField the name of the target field.
	 * @return the binding
	 */
	public <Source, Target> Bindable<Source, Target> bindPlain(
			Class<Source> sourceClass, String sourceField,
			Class<Target> targetClass, String targetField) {
		// The no-converter overloads pass null as the converter.
		return bindPlain(sourceClass, sourceField, targetClass, targetField,
				null);
	}

	/**
	 * Creates a new collection binding.
	 *
	 * @param <Source> the generic type for the source object type parameter.
	 * @param <Target> the generic type for the target object type parameter.
	 * @param sourceClass source class.
	 * @param sourceField name of the source field which is the source
	 *                    collection of the read.
	 * @param targetClass target class.
	 * @param targetField name of the target field; its upper case form with
	 *                    "_DESCRIPTOR" appended names a static descriptor
	 *                    field in the target class.
	 * @param converter converter
	 * @return the binding
	 */
	public <Source, Target> Bindable<Source, Target> bindCollection(
			Class<Source> sourceClass, String sourceField,
			Class<Target> targetClass, String targetField, Adapter<? super Source> converter) {
		return new CollectionBinding<Source, Target>(this, sourceClass,
				sourceField, converter, targetClass, targetField);
	}

	/**
	 * Creates a new collection binding without a converter.
	 *
	 * @param <Source> the generic type for the source object type parameter.
	 * @param <Target> the generic type for the target object type parameter.
	 * @param sourceClass source class.
	 * @param sourceField name of the source field which is the source
	 *                    collection of the read.
	 * @param targetClass target class.
	 * @param targetField name of the target field; its upper case form with
	 *                    "_DESCRIPTOR" appended names a static descriptor
	 *                    field in the target class.
	 * @return the binding
	 */
	public <Source, Target> Bindable<Source, Target> bindCollection(
			Class<Source> sourceClass, String sourceField,
			Class<Target> targetClass, String targetField) {
		return bindCollection(sourceClass, sourceField, targetClass,
				targetField, null);
	}

	/**
	 * Transforms input like "camelCase" to "CAMEL_CASE".
	 * An underscore is only inserted before an upper case character that is
	 * followed by a non upper case character.
	 *
	 * @param camelCase the camel case as argument
	 * @return the upper case result
	 */
	String camelToUpperCase(String camelCase) {
		StringBuilder sb = new StringBuilder();

		char[] charArray = camelCase.toCharArray();
		for (int i = 0; i < charArray.length; i++) {
			char c = charArray[i];

			// The length check means a leading upper case letter never gets an underscore, so
			// "Foo" gives "FOO".
			if (Character.isUpperCase(c) && sb.length() > 0) {
				// keep all consecutive upper case characters without _ to keep
				// "CASE" in "camelCASE" together.
				boolean nextIsNotUpperCase = (charArray.length == i + 1)
						|| Character.isUpperCase(charArray[i + 1]);
				// The flag is true when c is the last character or the next one is upper case, and
				// only then is the underscore skipped. "camelCase" gives "CAMEL_CASE", "fooBARBaz"
				// gives "FOOBAR_BAZ", and "camelCASE" gives "CAMELCASE".
				if (!nextIsNotUpperCase)
					sb.append('_');
				// Upper case characters are appended as they are, and all others are upper-cased
				// in the else branch.
				sb.append(c);
			} else
				sb.append(Character.toUpperCase(c));
		}

		// An empty input gives an empty result, so the descriptor name becomes just "_DESCRIPTOR".
		// A null input throws NullPointerException from toCharArray.
		return sb.toString();
	}

	/**
	 * Gets the instance.
	 *
	 * @return the instance
	 */
	public static BindingFactory getInstance(){
		// The first call creates a factory with the default module. After setInstance(null), the
		// next call creates a fresh default factory.
		if(instance==null){
			instance = new BindingFactory();
		}
		return instance;
	}
	
	/**
	 * Sets the instance.
	 *
	 * @param instance an instance of Binding Factory
	 */
	public static void setInstance(BindingFactory instance){
		// Only later getInstance calls see the replacement. Bindings already created keep the
		// field handlers they resolved.
		BindingFactory.instance = instance;
	}
	private static BindingFactory instance;

}
