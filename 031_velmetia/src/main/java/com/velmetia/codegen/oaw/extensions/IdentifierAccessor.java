/*
 * Reads and writes the name stored in a private field of Identifier by reflection, coping with
 * three field layouts: a String field fullVal, a String[] field segments, or a field qn holding a
 * QualifiedName reached through reflected methods. detect binds the first constant whose field
 * name matches a declared field of Identifier; getValue and setValue then go through that bound
 * field. Because each constant is a single shared instance, the binding stays in place for every
 * later caller. Only single-segment names are read back; anything else reads as an empty string.
 */
package com.velmetia.codegen.oaw.extensions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.eclipse.core.runtime.Assert;
import org.eclipse.internal.xtend.expression.ast.Identifier;

public enum IdentifierAccessor {
	PRE_JUNO_SR1 {
		@Override
		boolean matchesField(Field f) {
			return f.getName().equals("fullVal"); //$NON-NLS-1$
		}

		@Override
		String toText(Object object) {
			return object instanceof String ? (String) object : null;
		}

		@Override
		Object fromText(String text) {
			return text;
		}
	},
	JUNO_SR1 {
		@Override
		boolean matchesField(Field f) {
			return f.getName().equals("segments"); //$NON-NLS-1$
		}

		@Override
		String toText(Object object) {
			if (!(object instanceof String[]))
				return null;
			String[] segments = (String[]) object;
			// An array with more than one segment yields null, which getValue turns into an empty
			// string.
			return segments.length == 1 ? segments[0] : null;
		}

		@Override
		Object fromText(String text) {
			return new String[] { text };
		}
	},
	XTEND_1_3_0 {
		private Class<?> qnClass;

		private Method lastSegmentMethod;

		private Method segmentCountMethod;

		private Method createMethod;

		@Override
		boolean matchesField(Field f) {
			return f.getName().equals("qn"); //$NON-NLS-1$
		}

		@Override
		boolean bindField(Field f) throws Exception {
			if (!super.bindField(f))
				return false;
			// Loaded through Identifier's class loader so the class matches the one the field
			// values are instances of.
			qnClass = Identifier.class.getClassLoader().loadClass("org.eclipse.internal.xtend.util.QualifiedName"); //$NON-NLS-1$
			lastSegmentMethod = qnClass.getMethod("getLastSegment"); //$NON-NLS-1$
			// These asserts fail at detection time if the reflected methods lack the expected
			// signatures.
			Assert.isTrue(String.class.equals(lastSegmentMethod.getReturnType()));
			segmentCountMethod = qnClass.getMethod("getSegmentCount"); //$NON-NLS-1$
			Assert.isTrue(int.class.equals(segmentCountMethod.getReturnType()));
			createMethod = qnClass.getMethod("create", String[].class); //$NON-NLS-1$
			Assert.isTrue(qnClass.equals(createMethod.getReturnType()));
			Assert.isTrue(Modifier.isStatic(createMethod.getModifiers()));
			return true;
		}

		@Override
		String toText(Object object) throws Exception {
			if (!qnClass.isInstance(object))
				return null;
			Object size = segmentCountMethod.invoke(object);
			// Names with a segment count other than one give null.
			if (!Integer.valueOf(1).equals(size))
				return null;
			return (String) lastSegmentMethod.invoke(object);

		}

		@Override
		Object fromText(String text) throws Exception {
			// The array is wrapped in an Object[] so invoke passes it as the single argument
			// instead of spreading its strings; the receiver is null because create is static.
			return createMethod.invoke(null, new Object[] { new String[] { text } });
		}
	};

	/**
	 * Detects the appropriate {@link IdentifierAccessor} implementation to cope
	 * with the current version of Xpand.
	 */
	public static IdentifierAccessor detect() {
		try {
			Field[] fields = Identifier.class.getDeclaredFields();
			IdentifierAccessor[] instances = values();
			// Fields are scanned in declaration order, and for each field every constant is tried,
			// so the first field any constant matches decides.
			for (Field field : fields) {
				for (IdentifierAccessor instance : instances)
					if (instance.bindField(field))
						return instance;
			}
			throw new IllegalStateException(new StringBuilder("Unable to retrieve field 'segments', 'fullVall' or 'qn' from class ") //$NON-NLS-1$
					.append(Identifier.class.getName()).toString());
		} catch (Exception ex) {
			// Also wraps the IllegalStateException raised when no field matches.
			throw new RuntimeException("Error occured while accessing field.", ex); //$NON-NLS-1$
		}
	}

	private Field field;

	private IdentifierAccessor() {
	}

	boolean bindField(Field f) throws Exception {
		if (matchesField(f)) {
			// Needed because the matched field is not public.
			f.setAccessible(true);
			field = f;
			return true;
		} else
			return false;
	}

	public String getValue(Identifier identifier) {
		try {
			String value = toText(field.get(identifier));
			return value == null ? "" : value; //$NON-NLS-1$
		} catch (Exception ex) {
			throw new RuntimeException("Error occured while accessing field.", ex); //$NON-NLS-1$
		}
	}

	public void setValue(Identifier identifier, String text) {
		try {
			Object qn = fromText(text);
			field.set(identifier, qn);
		} catch (Exception ex) {
			throw new RuntimeException("Error occured while accessing field.", ex); //$NON-NLS-1$
		}
	}

	abstract boolean matchesField(Field f);

	abstract Object fromText(String text) throws Exception;

	abstract String toText(Object object) throws Exception;

}
