/*
 * Exposes an EMF enum as a class handler whose features are fixed. It has read-only instance
 * fields name and value, static fields literals and values, and a single-argument constructor that
 * takes a literal name. Methods, super classes and no-argument construction are all refused. The
 * handler registers itself with the feature access module under its EEnum and moves that
 * registration when proxy resolution replaces the enum. deserialize and serialize convert between
 * enumerator instances and their literal strings.
 */
package com.velmetia.emf;

import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.AbstractFieldHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.ConstructorHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.Visibility;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.features.error.InvocationException;
import com.velmetia.obf.handlers.ReflectiveClassHandler;
import com.velmetia.lookup.TypeNames;
import java.util.Collections;
import com.velmetia.obf.pg.SingleValueIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EObject;

public class EEnumHandler extends AbstractEClassHandler {

	private EEnum eEnum;
	/**
	 * Handler for String, looked up lazily by the name field and reused by the constructor's
	 * parameter checks.
	 */
	private ClassHandler cachedType;
	private AbstractFieldHandler nameField;
	private AbstractFieldHandler valueField;
	private AbstractFieldHandler literalsField;
	private AbstractFieldHandler valuesField;
	private ConstructorHandler enumConstructor;

	EEnumHandler(EEnum eEnum, DefaultFeatureAccessModule context, PackageHandlerFactory factory) {
		super(context, factory, toUriString(eEnum));
		this.eEnum = eEnum;

		// built-in features
		nameField = new EnumNameField();
		valueField = new EnumValueField();
		enumConstructor = new EnumConstructorHandler();
		literalsField = new EnumLiteralsField();
		valuesField = new EnumValuesField();

		// The registration is keyed by the enum object, so setEClassifier has to move it when the
		// proxy is replaced.
		context.registerClassHandlerType(this, eEnum);
	}

	public EEnum getEEnum() {
		return eEnum;
	}

	public EEnum resolveEEnum() {
		loadProxy();
		return eEnum;
	}

	@Override
	protected void setEClassifier(EClassifier eClassifier) {
		// The old mapping, possibly a proxy, is removed before the field changes, and the new one
		// is added only for a non-null classifier.
		if (eEnum != null) {
			getFeatureAccessModule().unregisterClassHandlerType(this, eEnum);
		}
		this.eEnum = (EEnum) eClassifier;
		if (eClassifier != null) {
			getFeatureAccessModule().registerClassHandlerType(this, eClassifier);
		}
	}

	public EEnum getEnumDirect() {
		return eEnum;
	}

	protected ConstructorHandler createConstructor(List<ClassHandler> types) throws NoSuchMethodException {
		// The parameter type is compared with == against the String handler from the name field,
		// so [String] gives the enum constructor while [] or [int] throws.
		if (types.size() == 1 && nameField.getType() == types.get(0)) {
			return enumConstructor;
		} else {
			throw new NoSuchMethodException("Constructor of enum must have single parameter - the name of the literal");
		}
	}

	@Override
	public Object newInstance() throws IllegalAccessException, InstantiationException, NoSuchMethodException {
		// Enum values come only from the name constructor or from deserialize.
		throw new NoSuchMethodException("Enum instances are obtained with a key only.");
	}

	protected FieldHandler loadField(String shortName) throws NoSuchFieldException {
		// Exactly four names resolve, and anything else throws NoSuchFieldException.
		if ("name".equals(shortName)) {
			return nameField;
		} else if ("value".equals(shortName)) {
			return valueField;
		} else if ("values".equals(shortName)) {
			return valuesField;
		} else if ("literals".equals(shortName)) {
			return literalsField;
		}
		throw new NoSuchFieldException("enums only have 'name' and 'value' instance fields and 'values' and 'literals' static fields");
	}

	protected MethodHandler doLoadMethod(String shortName, List<ClassHandler> types) throws NoSuchMethodException {
		throw new NoSuchMethodException("enums have no methods");
	}

	protected void doLoadConstructors() {
		// do nothing
	}

	protected void doLoadFields() {
		// do nothing
	}

	protected void doLoadMethods() {
		// do nothing
	}

	protected void doLoadSuperClasses() {
		// do nothing
	}

	@Override
	public ClassHandler getDeclaringClass() {
		return null;
	}

	@Override
	public boolean isAbstract() {
		return false;
	}

	@Override
	public boolean isPlain() {
		return true;
	}

    @Override
    public boolean isInterface() {
        return false;
    }

	@Override
	public boolean isSingleton() {
	    return false;
	}

    public Object deserialize(String literal) {
        // Matches against the literal string, not the name, and an unknown literal is reported as
        // UnsupportedOperationException.
        EEnumLiteral eEnumLiteral = eEnum.getEEnumLiteralByLiteral(literal);
        if (eEnumLiteral == null) {
            throw new UnsupportedOperationException(
                    "Unable to deserialize: Enumerator '" + literal
                            + "' is unknown to enum '" + eEnum.getName() + "'.");
        }
        return eEnumLiteral.getInstance();
    }

    public void serialize(Object value, Appendable out) throws IOException {
        if (value instanceof Enumerator) {
            // Writes the literal string, which is what deserialize looks up, so the two
            // round-trip.
            out.append(((Enumerator) value).getLiteral());
        } else {
            throw new UnsupportedOperationException(
                    "Can only serialize Enumerators.");
        }
    }

    public void deleteInstance(Object instance) throws ClassCastException, IllegalStateException {
    	// do nothing
	}

	@Override
	public EClassifier getEClassifier() {
		return getEEnum();
	}

	@Override
	public EObject getProxy() {
		return getEEnum();
	}

	@Override
	public EClassifier getResolvedClassifier() {
		// Routed through resolveEEnum so that callers get the resolved enum, while getEClassifier
		// and getProxy return the field as it stands.
		return resolveEEnum();
	}

	private class EnumConstructorHandler implements ConstructorHandler {

		public Object newInstance(Object... args) throws InvocationException {
			// The first argument is cast to String and looked up by name; the EEnumLiteral itself
			// is returned, or null for an unknown name, and no proxy resolution is attempted.
			return getEnumDirect().getEEnumLiteral((String) args[0]);
		}

		public Iterator<ClassHandler> iteratorOfParameterTypes() {
			return new SingleValueIterator(nameField.getType());
		}

		public Iterator<String> iteratorOfParameterNames() throws UnsupportedOperationException {
			return new SingleValueIterator("name");
		}

		public int sizeOfParameterTypes() {
			return 1;
		}

		public String[] getParameterTypes() {
			// The single parameter is described by the Java class name behind the String handler;
			// a non-reflective handler is rejected.
			ClassHandler type = nameField.getType();
			if (type instanceof ReflectiveClassHandler) {
				ReflectiveClassHandler reflectiveClassHandler = (ReflectiveClassHandler) type;
				return new String[] { TypeNames.classNameOf(reflectiveClassHandler.getOwnerClass()) };
			} else {
				throw new IllegalArgumentException();
			}
		}

		public String getName() {
			return EEnumHandler.this.getName();
		}

		public ClassHandler getClassHandler() {
			return EEnumHandler.this;
		}

		public ClassHandler getType() {
			return EEnumHandler.this;
		}

		public Visibility getVisibility() {
			return Visibility.PUBLIC;
		}

		public boolean isStatic() {
			return false;
		}

		public Iterator<? extends FeatureHandler> iteratorOfOverriddenFeatures() {
			return Collections.emptyIterator();
		}

		public Iterator<Annotation> iteratorOfAnnotations() {
			return Collections.emptyIterator();
		}

		public Iterator<Annotation> iteratorOfDeclaredAnnotations() {
			return Collections.emptyIterator();
		}

		public String getSignature() {
	        return AbstractClassHandler.MethodSignature.formatCall(getName(), getParameterTypes());
	    }
	}

	private abstract class EnumFieldBase extends AbstractFieldHandler {

		public EnumFieldBase(ClassHandler owner, String name) {
			super(owner, name);
		}

		public Visibility getVisibility() {
			return Visibility.PUBLIC;
		}

		@Override
		public boolean isStatic() {
			return false;
		}

		public Iterator<Annotation> iteratorOfDeclaredAnnotations() {
			return Collections.emptyIterator();
		}

		@Override
		public void alter(Object owner, Object key, Object oldValue, Object newValue) throws UnsupportedOperationException, InvocationException {
			// Shared by all four enum fields, so every write is refused whatever the field name.
			throw new UnsupportedOperationException("enum name cannot be changed");
		}

		@Override
		public boolean isReadOnly() {
			return true;
		}

		public Iterator<MethodHandler> iteratorOfDeclaredAccessMethods() {
			return Collections.emptyIterator();
		}

		@Override
		public Boolean isTransient() {
			return Boolean.FALSE;
		}
	}

	private class EnumNameField extends EnumFieldBase {

		public EnumNameField() {
			super(EEnumHandler.this, "name");
		}

		@Override
		public ClassHandler getType() {
			// On first use the String handler is fetched from the module, and a lookup failure
			// becomes an unchecked IllegalStateException.
			if (cachedType == null) {
				try {
					cachedType = getClassHandler().getFeatureAccessModule().getClassHandler(String.class.getName());
				} catch (ClassNotFoundException ex) {
					throw new IllegalStateException("Classloader problems?", ex);
				}
			}
			return cachedType;
		}

		@Override
		public Object read(Object enumValue) throws UnsupportedOperationException {
			// Works for both EEnumLiteral objects and generated enum constants, since both are
			// Enumerators.
			Enumerator lit = (Enumerator) enumValue;
			return lit.getName();
		}

	}

	private class EnumValueField extends EnumFieldBase {

		// kept apart from the name field's type, which is String
		private ClassHandler valueType;

		public EnumValueField() {
			super(EEnumHandler.this, "value");
		}

		@Override
		public ClassHandler getType() {
			if (valueType == null) {
				try {
					// Looked up by the primitive name "int".
					valueType = getClassHandler().getFeatureAccessModule().getClassHandler(int.class.getName());
				} catch (ClassNotFoundException ex) {
					throw new IllegalStateException("Classloader problems?", ex);
				}
			}
			return valueType;
		}

		@Override
		public Object read(Object enumValue) throws UnsupportedOperationException {
			// An EEnumLiteral gives its declared integer value. A generated enum constant gives
			// its declared value through Enumerator; any other Java enum gives its ordinal.
			if (enumValue instanceof EEnumLiteral) {
				EEnumLiteral eEnumLiteral = (EEnumLiteral) enumValue;
				return eEnumLiteral.getValue();
			} else if (enumValue instanceof Enumerator) {
				return ((Enumerator) enumValue).getValue();
			} else if (enumValue instanceof Enum) {
				// A Java enum that is not an Enumerator reports its position, so its third
				// constant reads as 2.
				return ((Enum) enumValue).ordinal();
			} else {
				throw new IllegalArgumentException("not an enum value: " + enumValue);
			}
		}
	}

	private class EnumLiteralsField extends EnumFieldBase {

		public EnumLiteralsField() {
			super(EEnumHandler.this, "literals");
		}

		@Override
		public boolean isStatic() {
			return true;
		}

		@Override
		public Object read(Object owner) throws UnsupportedOperationException {
			// Returns the enum's list of EEnumLiteral objects, not Java constants, and ignores the
			// owner argument.
			return getOwner().getEnumDirect().getELiterals();
		}

		public EEnumHandler getOwner() {
			return (EEnumHandler) getClassHandler();
		}

		@Override
		public ClassHandler getType() {
			return getOwner();
		}
	}

	private class EnumValuesField extends EnumFieldBase implements CollectionFieldHandler {

		private List<Object> cachedValues;

		public EnumValuesField() {
			super(EEnumHandler.this, "values");
		}

		@Override
		public boolean isStatic() {
			return true;
		}

		@Override
		public Object read(Object owner) throws UnsupportedOperationException {
			// Reading yields an iterator over the values rather than a collection.
			return iterator(owner);
		}

		private List<Object> loadValues() {
			if (cachedValues == null) {
				// Constants come from the instance class and are cached on first use. Without a
				// Java enum class, the instances of the enum's literals are used.
				Class<?> instanceClass = getOwner().getEnumDirect().getInstanceClass();
				// A generated Java enum class supplies its constants in declaration order; a
				// dynamic enum supplies each literal's instance in the order of getELiterals.
				if (instanceClass != null && instanceClass.isEnum()) {
					// The result is a fixed-size list, and getCollection wraps it as unmodifiable.
					cachedValues = Arrays.asList(instanceClass.getEnumConstants());
				} else {
					cachedValues = new ArrayList<Object>();
					for (EEnumLiteral literal : getOwner().getEnumDirect().getELiterals()) {
						cachedValues.add(literal.getInstance());
					}
				}
			}
			return cachedValues;
		}

		public EEnumHandler getOwner() {
			return (EEnumHandler) getClassHandler();
		}

		public void add(Object object, Object arg) throws UnsupportedOperationException {
			throw new UnsupportedOperationException();
		}

		public boolean contains(Object object, Object arg) {
			// As a static field it accepts only a null owner; size and getCollection ignore the
			// argument.
			if (object != null) {
				throw new IllegalArgumentException();
			}
			return loadValues().contains(arg);
		}

		public Collection getCollection(Object object) throws UnsupportedOperationException {
			return Collections.unmodifiableList(loadValues());
		}

		public Iterator iterator(Object object) {
			if (object != null) {
				throw new IllegalArgumentException();
			}
			return loadValues().iterator();
		}

		public void remove(Object object, Object arg) throws UnsupportedOperationException {
			throw new UnsupportedOperationException();
		}

		@Override
		public int size(Object object) {
			return loadValues().size();
		}

		@Override
		public ClassHandler getType() {
			return getOwner();
		}
	}
}
