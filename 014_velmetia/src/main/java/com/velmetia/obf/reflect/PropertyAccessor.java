/*
 * Singleton entry point that reads, writes, lists and types fields of arbitrary objects through
 * class handlers from a FeatureAccessModule. The module defaults to a Swing-supporting one, and a
 * FieldRegistry defaulting to DefaultFieldRegistry holds visibility settings and bindings. Methods
 * return null, false or an empty array for a null object or class, and wrap ClassNotFoundException
 * and NoSuchFieldException in FeatureException. Visible field names combine registry settings,
 * looked up along the superclass chain, with a FieldProvider's own answer. iterateField yields a
 * field's values from the FieldProvider first, then a per-field binding, then a binding for the
 * field's type.
 */
package com.velmetia.obf.reflect;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.obf.handlers.FeatureException;
import com.velmetia.obf.handlers.ReflectiveClassHandler;
import com.velmetia.collections.EnumerationIterator;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class PropertyAccessor {
	private static PropertyAccessor instance;

	protected PropertyAccessor() {
		super();
	}

	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static PropertyAccessor getInstance() {
		if (instance == null)
			instance = new PropertyAccessor();
		return instance;
	}

	/**
	 * Entries stay for the accessor's lifetime; setFeatureAccessModule does not clear them, so
	 * names computed through an earlier module are kept.
	 */
	private Map<Class, String[]> fieldNamesCache;

	private void cacheFieldNames(Class cls, String[] fieldNames) {
		if (fieldNamesCache == null)
			fieldNamesCache = new ConcurrentHashMap<Class, String[]>();
		fieldNamesCache.put(cls, fieldNames);
	}

	private String[] getCachedFieldNames(Class cls) {
		if (fieldNamesCache != null)
			return fieldNamesCache.get(cls);
		else
			return null;
	}

	/**
	 * Returned for null input and used as the toArray type argument.
	 */
	private static final String[] EMPTY_NAMES = new String[0];

	FieldRegistry registry;
	private FeatureAccessModule featureAccess;

	/**
	 * Names come in the order the class handler's iteratorOfFields yields them. Later calls for
	 * the same class return the same cached array, so a caller that changes it changes later
	 * results.
	 */
	public String[] getFieldNames(Class cls) {
		if (cls != null) {
			String[] fieldNames = getCachedFieldNames(cls);
			try {
				if (fieldNames == null) {
					ClassHandler classHandlerForType = getFeatureAccessModule().getClassHandlerForType(cls);
					Vector v = new Vector();
					for (Iterator iter = classHandlerForType.iteratorOfFields(); iter.hasNext();) {
						FieldHandler fh = (FieldHandler) iter.next();
						v.add(fh.getName());
					}

					// A zero-length argument makes toArray allocate a String[] sized to the
					// vector.
					fieldNames = (String[]) v.toArray(EMPTY_NAMES);

					cacheFieldNames(cls, fieldNames);
					return fieldNames;
				} else
					return fieldNames;
			} catch (ClassNotFoundException e) {
				throw new FeatureException(e);
			}
		} else
			return EMPTY_NAMES;
	}

	/**
	 * Resolution example: for class C extends B with "x" unset for C but HIDDEN for B, the loop
	 * stops at B and "x" is left out. Explicit VISIBLE or HIDDEN anywhere up the chain beats the
	 * FieldProvider, and a field unset everywhere on a non-provider object is visible.
	 */
	public String[] getVisibleFieldNames(Object node) {
		if (node != null) {
			String[] fieldNames = getFieldNames(node.getClass());
			FieldProvider fieldProvider = node instanceof FieldProvider ? (FieldProvider) node
					: null;
			final Vector v = new Vector();
			for (String name : fieldNames) {
				int visibility = getRegistry().getVisibility(node.getClass(), name);
				Class cls = node.getClass().getSuperclass();
				while (visibility == FieldRegistry.VISIBILITY_UNSET && cls != null) {
					visibility = getRegistry().getVisibility(cls, name);
					cls = cls.getSuperclass();
				}
				boolean visible = true;
				// The provider is asked only when the whole superclass chain is unset.
				if (visibility == FieldRegistry.VISIBILITY_UNSET && fieldProvider != null) {
					visible = fieldProvider.isFieldVisible(name);
				}
				if (visibility == FieldRegistry.VISIBILITY_VISIBLE) {
					visible = true;
				} else if (visibility == FieldRegistry.VISIBILITY_HIDDEN) {
					visible = false;
				}
				if (visible)
					v.add(name);
			}
			return (String[]) v.toArray(EMPTY_NAMES);
		}
		return EMPTY_NAMES;
	}

	/**
	 * An unknown field name raises FeatureException rather than returning false.
	 */
	public boolean isCollectionField(Object node, String fieldName) {
		if (node != null)
			try {
				return getFeatureAccessModule().getClassHandler(node)
						.getField(fieldName) instanceof CollectionFieldHandler;
			} catch (ClassNotFoundException e) {
				throw new FeatureException(e);
			} catch (NoSuchFieldException e) {
				throw new FeatureException(e);
			}
		return false;
	}

	public Object getFieldValue(Object value, String fieldName) {
		if (value != null) {
			try {
				return getFeatureAccessModule().getClassHandler(value).getField(fieldName).read(value);
			} catch (ClassNotFoundException e) {
				throw new FeatureException(e);
			} catch (NoSuchFieldException e) {
				throw new FeatureException(e);
			}
		}
		return null;
	}

	/**
	 * Uses the class handler the field handler reports: a reflective handler gives its owner class
	 * directly, and any other is loaded by name through Class.forName.
	 */
	public Class getFieldClass(String fieldName, Object node) {
		if (node != null) {
			try {
				ClassHandler classHandler = getFeatureAccessModule()
				.getClassHandler(node);
				classHandler = classHandler.getField(fieldName).getClassHandler();
				if (classHandler instanceof ReflectiveClassHandler) {
					return ((ReflectiveClassHandler) classHandler).getOwnerClass();
				} else {
					return Class.forName(classHandler.getName());
				}
			} catch (ClassNotFoundException e) {
				throw new FeatureException(e);
			} catch (NoSuchFieldException e) {
				throw new FeatureException(e);
			}
		}
		return null;
	}

	/**
	 * Created on first use unless setFeatureAccessModule supplied one earlier.
	 */
	public FeatureAccessModule getFeatureAccessModule() {
		if (featureAccess == null) {
			featureAccess = DefaultFeatureAccessModule.createWithSwingSupport();
		}
		return featureAccess;
	}

	/**
	 * Unlike getFieldClass, this uses the field's getType() and returns null for a non-reflective
	 * type instead of loading it by name.
	 */
	public Class<?> getFieldType(Class valueClass, String fieldName) {
		if (valueClass != null) {
			try {
				ClassHandler classHandler = getFeatureAccessModule()
						.getClassHandlerForType(valueClass);
				FieldHandler field = classHandler.getField(fieldName);
				ClassHandler type = field.getType();
				if (type instanceof ReflectiveClassHandler)
					return ((ReflectiveClassHandler) type).getOwnerClass();

				return null;
			} catch (ClassNotFoundException e) {
				throw new FeatureException(e);
			} catch (NoSuchFieldException e) {
				throw new FeatureException(e);
			}
		} else
			return null;
	}

	public void setFieldValue(Object node, String fieldName, Object value) {
		if (node != null)
			try {
				// Writes through the field handler's alter with null for the two middle arguments;
				// errors are wrapped like the getters'.
				getFeatureAccessModule().getClassHandler(node).getField(fieldName).alter(node, null, null, value);
			} catch (ClassNotFoundException e) {
				throw new FeatureException(e);
			} catch (NoSuchFieldException e) {
				throw new FeatureException(e);
			}
	}

	/**
	 * A field is writable when its handler is not read-only; a null class gives false.
	 */
	public boolean isFieldWritable(Class valueClass, String attribName) {
		if (valueClass != null) {
			try {
				return ! getFeatureAccessModule().getClassHandlerForType(
						valueClass).getField(attribName).isReadOnly();
			} catch (ClassNotFoundException e) {
				throw new FeatureException(e);
			} catch (NoSuchFieldException e) {
				throw new FeatureException(e);
			}
		}
		return false;
	}

	/**
	 * Created on first use unless setRegistry supplied one.
	 */
	public FieldRegistry getRegistry() {
		if (registry == null)
			registry = new DefaultFieldRegistry();
		return registry;
	}

	public void setRegistry(FieldRegistry registry) {
		this.registry = registry;
	}

	public void bindField(Class valClass, String fieldName, Object target, String fieldPath) {
		getRegistry().bindField(valClass, fieldName, target, fieldPath);
	}

	public void bindFieldClass(Class fieldClass, Object target, String fieldPath) {
		getRegistry().bindFieldClass(fieldClass, target, fieldPath);
	}

	/**
	 * A provider iterator is used only when it is non-null. Otherwise a binding for this class and
	 * field is tried, then one for the field's type. The bound target's field value is returned as
	 * an Iterator as is, or is adapted from an Enumeration. Null comes back when nothing matched.
	 */
	public Iterator<?> iterateField(Object node, String fieldName) {
		if (node != null) {
			Class fieldClass = getFieldType(node.getClass(), fieldName);
			if (node instanceof FieldProvider) {
				Iterator iteratorFor = ((FieldProvider) node).iteratorFor(fieldName, fieldClass);
				if (iteratorFor != null)
					return iteratorFor;
			}
			FieldRegistry.Binding binding = getRegistry().getBinding(node.getClass(), fieldName);
			if (binding == null)
				binding = getRegistry().getClassBinding(fieldClass);
			if (binding != null) {
				Object fieldValue = getFieldValue(binding.getTarget(), binding
						.getFieldName());
				if (fieldValue instanceof Iterator)
					return (Iterator) fieldValue;
				else if (fieldValue instanceof Enumeration)
					return new EnumerationIterator((Enumeration) fieldValue);
				else {
					// Any other value becomes a one-element iterator; for example a bound String
					// "x" yields ["x"], and a null value yields one null element.
					LinkedList l = new LinkedList();
					l.add(fieldValue);
					return l.iterator();
				}
			}
		}
		return null;
	}

	public void setFeatureAccessModule(FeatureAccessModule instance) {
		featureAccess = instance;
	}

	/**
	 * A null node is ignored; a field whose handler is not a CollectionFieldHandler throws
	 * FeatureException.
	 */
	public void addToCollectionField(Object node, String fieldName, Object value) {
		if (node != null) {
			try {
				FieldHandler field = getFeatureAccessModule().getClassHandler(node).getField(fieldName);
				if (field instanceof CollectionFieldHandler) {
					((CollectionFieldHandler) field).add(node, value);
				} else {
					throw new FeatureException("Not a collection field: " + field);
				}
			} catch (ClassNotFoundException e) {
				throw new FeatureException(e);
			} catch (NoSuchFieldException e) {
				throw new FeatureException(e);
			}
		}
	}

	/**
	 * Same rules as addToCollectionField, calling remove instead of add.
	 */
	public void removeFromCollectionField(Object node, String fieldName, Object value) {
		if (node != null) {
			try {
				FieldHandler field = getFeatureAccessModule().getClassHandler(node).getField(fieldName);
				if (field instanceof CollectionFieldHandler) {
					((CollectionFieldHandler) field).remove(node, value);
				} else {
					throw new FeatureException("Not a collection field: " + field);
				}
			} catch (ClassNotFoundException e) {
				throw new FeatureException(e);
			} catch (NoSuchFieldException e) {
				throw new FeatureException(e);
			}
		}
	}

}
