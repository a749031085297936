package com.velmetia.obf.copy;

import com.velmetia.features.Adornment;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.ReferenceHandler;
import com.velmetia.obf.handling.ErrorHandler;
import com.velmetia.obf.repository.Notification;
import com.velmetia.obf.repository.Repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Copies objects through their class and field handlers. Recording turns the objects, with all
 * that they contain, into serializable records: plain values are written in their serialized form,
 * contained objects become records of their own, and references to objects outside the copy are
 * kept as references that {@link References} can resolve again. Restoring creates new objects from
 * the records. Subclasses decide which fields and values are copied.
 */
public class ObjectCopier {
	/**
	 * Turns objects outside the copy into references and back.
	 */
	public interface References {
		String getReference(Object object);

		Object findReferencedElement(String reference, ClassHandler type);
	}

	/**
	 * The copied state of one object.
	 */
	public static final class Record implements Serializable {
		private static final long serialVersionUID = 1L;

		final String className;
		final Map<String, List<Serializable>> fields = new LinkedHashMap<String, List<Serializable>>();

		Record(String className) {
			this.className = className;
		}
	}

	/** A value written by its class handler's serialize. */
	private static final class PlainValue implements Serializable {
		private static final long serialVersionUID = 1L;
		final String className;
		final String text;

		PlainValue(String className, String text) {
			this.className = className;
			this.text = text;
		}
	}

	/** An object of the copy, by its record index. */
	private static final class Copied implements Serializable {
		private static final long serialVersionUID = 1L;
		final int index;

		Copied(int index) {
			this.index = index;
		}
	}

	/** An object outside the copy. */
	private static final class External implements Serializable {
		private static final long serialVersionUID = 1L;
		final String reference;
		final String className;

		External(String reference, String className) {
			this.reference = reference;
			this.className = className;
		}
	}

	private final FeatureAccessModule classRegistry;

	public ObjectCopier(FeatureAccessModule classRegistry) {
		this.classRegistry = classRegistry;
	}

	/**
	 * Whether the field of the source is copied. Read-only and transient fields and back references
	 * to the container are not.
	 */
	protected boolean isCopyable(Object source, ClassHandler cl, Collection<Object> candidates, FieldHandler f) {
		if (f.isReadOnly() || Boolean.TRUE.equals(f.isTransient())) {
			return false;
		}
		return !(f instanceof ReferenceHandler) || ((ReferenceHandler) f).getAdornment() != Adornment.PARENT;
	}

	/**
	 * Whether a value of the field is copied; by default every value is.
	 */
	protected boolean isCopyableValue(Object candidate, ClassHandler candidateClass, FieldHandler fieldHandler,
			Object value) {
		return true;
	}

	/**
	 * Records the roots and everything they contain. The roots are the first records, in order.
	 */
	public List<Record> record(Collection<?> roots, References references) throws ClassNotFoundException {
		// first the roots and, through their composition fields, everything they contain
		List<Object> objects = new ArrayList<Object>(roots);
		Map<Object, Integer> indices = new LinkedHashMap<Object, Integer>();
		for (int i = 0; i < objects.size(); i++) {
			indices.put(objects.get(i), Integer.valueOf(i));
		}
		for (int i = 0; i < objects.size(); i++) {
			Object source = objects.get(i);
			ClassHandler cl = classRegistry.getClassHandler(source);
			for (Iterator<FieldHandler> it = cl.iteratorOfFields(); it.hasNext();) {
				FieldHandler f = it.next();
				if (!isComposition(f) || !isCopyable(source, cl, objects, f)) {
					continue;
				}
				for (Object value : valuesOf(f, source)) {
					if (value != null && !indices.containsKey(value) && isCopyableValue(source, cl, f, value)) {
						indices.put(value, Integer.valueOf(objects.size()));
						objects.add(value);
					}
				}
			}
		}
		// then their fields; objects of the copy are referred to by index, others by reference
		List<Record> records = new ArrayList<Record>();
		for (Object source : objects) {
			ClassHandler cl = classRegistry.getClassHandler(source);
			Record record = new Record(cl.getName());
			for (Iterator<FieldHandler> it = cl.iteratorOfFields(); it.hasNext();) {
				FieldHandler f = it.next();
				if (!isCopyable(source, cl, objects, f)) {
					continue;
				}
				List<Serializable> encoded = new ArrayList<Serializable>();
				for (Object value : valuesOf(f, source)) {
					if (value == null || !isCopyableValue(source, cl, f, value)) {
						continue;
					}
					ClassHandler valueClass = classRegistry.getClassHandler(value);
					Integer index = indices.get(value);
					if (index != null) {
						encoded.add(new Copied(index.intValue()));
					} else if (valueClass.isPlain()) {
						StringBuilder text = new StringBuilder();
						try {
							valueClass.serialize(value, text);
						} catch (Exception e) {
							throw new IllegalStateException("Cannot copy the value of " + f.getName(), e);
						}
						encoded.add(new PlainValue(valueClass.getName(), text.toString()));
					} else {
						encoded.add(new External(references.getReference(value), valueClass.getName()));
					}
				}
				record.fields.put(f.getName(), encoded);
			}
			records.add(record);
		}
		return records;
	}

	private static boolean isComposition(FieldHandler f) {
		return f instanceof ReferenceHandler && ((ReferenceHandler) f).getAdornment() == Adornment.COMPOSITION;
	}

	/**
	 * Creates new objects from the records and returns them in record order. Every creation and
	 * every field write is announced to the guard first; a write that fails is reported to its
	 * error handlers.
	 */
	public List<Object> restore(List<Record> records, References references, Repository guard) {
		List<Object> objects = new ArrayList<Object>(records.size());
		for (int i = 0; i < records.size(); i++) {
			Record record = records.get(i);
			Object object = null;
			try {
				object = classRegistry.getClassHandler(record.className).newInstance();
				guard.notify(new Notification(Notification.Kind.CREATE, object, null));
			} catch (Exception e) {
				guard.handleError(ErrorHandler.Kind.INSTANTIATION, i, "Cannot create " + record.className, e, null);
			}
			objects.add(object);
		}
		for (int i = 0; i < records.size(); i++) {
			Object owner = objects.get(i);
			if (owner == null) {
				continue;
			}
			Record record = records.get(i);
			for (Map.Entry<String, List<Serializable>> entry : record.fields.entrySet()) {
				try {
					ClassHandler cl = classRegistry.getClassHandler(record.className);
					FieldHandler f = cl.getField(entry.getKey());
					for (Serializable encoded : entry.getValue()) {
						Object value = decode(encoded, objects, references);
						if (value != null) {
							guard.notify(new Notification(Notification.Kind.CHANGE, owner, f.getName()));
							f.alter(owner, null, null, value);
						}
					}
				} catch (Exception e) {
					guard.handleError(ErrorHandler.Kind.FIELD, i, "Cannot set " + entry.getKey() + " of "
							+ record.className, e, owner);
				}
			}
		}
		return objects;
	}

	private Object decode(Serializable encoded, List<Object> objects, References references)
			throws ClassNotFoundException {
		if (encoded instanceof Copied) {
			return objects.get(((Copied) encoded).index);
		} else if (encoded instanceof External) {
			External external = (External) encoded;
			return references.findReferencedElement(external.reference,
					classRegistry.getClassHandler(external.className));
		}
		PlainValue plain = (PlainValue) encoded;
		return classRegistry.getClassHandler(plain.className).deserialize(plain.text);
	}

	@SuppressWarnings("unchecked")
	private static List<Object> valuesOf(FieldHandler f, Object owner) {
		List<Object> values = new ArrayList<Object>();
		if (f instanceof CollectionFieldHandler) {
			for (Iterator<Object> it = ((CollectionFieldHandler) f).iterator(owner); it.hasNext();) {
				values.add(it.next());
			}
		} else {
			Object value = f.read(owner);
			// a to-many field of another kind reads as an iterator over its values
			if (value instanceof Iterator) {
				for (Iterator<Object> it = (Iterator<Object>) value; it.hasNext();) {
					values.add(it.next());
				}
			} else {
				values.add(value);
			}
		}
		return values;
	}
}
