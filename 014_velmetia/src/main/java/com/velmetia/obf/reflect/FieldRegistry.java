/*
 * Contract for a per-class field settings store. It holds bindings that name a target object and a
 * field to read values from, three visibility codes, named values, popup menus for a value or
 * field, and value accessors per field or per class.
 */
package com.velmetia.obf.reflect;

import javax.swing.JPopupMenu;

public interface FieldRegistry {

	/**
	 * Means no setting; PropertyAccessor then checks superclasses and finally the object's
	 * FieldProvider.
	 */
	public static final int VISIBILITY_UNSET = 0;

	public static final int VISIBILITY_VISIBLE = 1;

	public static final int VISIBILITY_HIDDEN = 2;

	public static class Binding {
		private Object target;

		private String fieldName;

		public String getFieldName() {
			return fieldName;
		}

		public Object getTarget() {
			return target;
		}

		/**
		 * fieldName is the field to read on target, not the field the binding is registered for.
		 */
		public Binding(Object target, String fieldName) {
			super();
			this.fieldName = fieldName;
			this.target = target;
		}
	}

	Binding getBinding(Class valClass, String fieldName);

	Binding getClassBinding(Class fieldClass);

	void bindField(Class valClass, String fieldName, Object target, String fieldPath);

	void bindFieldClass(Class fieldClass, Object target, String fieldPath);

	void putValue(String modelName, Object value);

	Object getValue(String modelName);

	int getVisibility(Class valClass, String fieldName);

	void setVisibility(Class valClass, String fieldName, int visibility);

	JPopupMenu getPopupMenu(Object value);

	JPopupMenu getFieldPopupMenu(Object value, String fieldName);

	void setAccessor(Class valClass, String fieldName, ValueAccessor accessor);
	
	void setClassAccessor(Class cls, ValueAccessor accessor);

	ValueAccessor getAccessor(Class valClass, String fieldName);
	
	ValueAccessor getClassAccessor(Class cls);

}
