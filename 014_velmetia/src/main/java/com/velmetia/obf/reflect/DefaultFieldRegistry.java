/*
 * Keeps per-field settings in maps keyed by the class name, a ".", and the field name. These maps
 * hold bindings, each naming a target object and field to draw values from, plus visibility codes
 * and value accessors. Class-wide bindings use a "fieldClass:" prefix, and class accessors use the
 * bare class name in the same map as field accessors. A separate map of named values is created on
 * first use. save writes visibilities, then a blank line, then the String-valued named values, all
 * as alternating key and value lines, and load reads that layout back.
 */
package com.velmetia.obf.reflect;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JPopupMenu;

public class DefaultFieldRegistry implements FieldRegistry {

	/**
	 * Created on first bind; the getters treat a null map as "no binding".
	 */
	private Map<String, FieldRegistry.Binding> bindings;

	/**
	 * Created by the first putValue; until then getValue returns null for every name.
	 */
	Map<String, Object> values;

	public void bindField(Class valClass, String fieldName, Object target, String fieldPath) {
		ensureBindings();
		// Example: binding field "size" of java.util.ArrayList stores under
		// "java.util.ArrayList.size", and binding the same pair again replaces the earlier
		// Binding.
		bindings.put(valClass.getName() + "." + fieldName, new Binding(target, fieldPath));
	}

	private void ensureBindings() {
		if (bindings == null)
			bindings = new ConcurrentHashMap<String, Binding>();
	}

	public void bindFieldClass(Class fieldClass, Object target, String fieldPath) {
		ensureBindings();
		// The "fieldClass:" prefix keeps class-wide bindings apart from per-field keys sharing
		// this map.
		bindings.put("fieldClass:" + fieldClass.getName(), new Binding(target, fieldPath));
	}

	public Binding getBinding(Class valClass, String fieldName) {
		if (bindings != null)
			return bindings.get(valClass.getName() + "." + fieldName);
		else
			return null;
	}

	public FieldRegistry.Binding getClassBinding(Class fieldClass) {
		if (bindings != null)
			return bindings.get("fieldClass:" + fieldClass.getName());
		else
			return null;
	}

	public Object getValue(String modelName) {
		return values != null ? values.get(modelName) : null;
	}

	public void putValue(String modelName, Object value) {
		if (values == null)
			values = new ConcurrentHashMap<String, Object>();
		values.put(modelName, value);
	}

	/**
	 * Created eagerly, so getVisibility, setVisibility and load use it without a null check.
	 */
	private Map<String, Integer> visibilities = new ConcurrentHashMap<String, Integer>();

	public int getVisibility(Class valClass, String fieldName) {
		// A null class, or a key with no stored entry, yields VISIBILITY_UNSET.
		if (valClass != null) {
			Integer val = visibilities.get(valClass.getName() + "." + fieldName);
			if (val != null)
				return val.intValue();
		}
		return FieldRegistry.VISIBILITY_UNSET;
	}

	public void setVisibility(Class valClass, String fieldName, int visibility) {
		if (valClass != null) {
			// A call with a null class is ignored.
			visibilities.put(valClass.getName() + "." + fieldName, Integer.valueOf(visibility));
		}
	}

	public JPopupMenu getPopupMenu(Object value) {
		return null;
	}

	public JPopupMenu getFieldPopupMenu(Object value, String fieldName) {
		return null;
	}

	/**
	 * Example output: visibility "a.B.x"=2 and value "m"="v" give the lines "a.B.x", "2", "", "m",
	 * "v". Named values that are not Strings are skipped. The writer is flushed but not closed, so
	 * the caller still owns the stream.
	 */
	public void save(OutputStream s) throws IOException {
		if (visibilities != null) {
			Writer w = new BufferedWriter(new OutputStreamWriter(s));
			for (Map.Entry entry : visibilities.entrySet()) {
				w.write((String)entry.getKey());
				w.write("\n");
				w.write(((Integer)entry.getValue()).toString());
				w.write("\n");
			}
			// This blank line ends the visibility section; load stops its first loop on it.
			w.write("\n");
			if (values != null) {
				for (Map.Entry entry : values.entrySet()) {
					if (entry.getValue() instanceof String) {
						w.write((String)entry.getKey());
						w.write("\n");
						w.write(entry.getValue().toString());
						w.write("\n");
					}
				}
			}
			w.flush();
		}
	}

	/**
	 * Only visibilities are cleared, so named values already present survive unless a loaded key
	 * overwrites them. A non-numeric visibility line throws NumberFormatException, and a key with
	 * no following line is dropped at end of stream.
	 */
	public void load(InputStream s) throws IOException, NumberFormatException {
		BufferedReader r = new BufferedReader(new InputStreamReader(s));
		visibilities.clear();
		String line = r.readLine();
		while (line != null && ! "".equals(line)) {
			String key = line;
			line = r.readLine();
			if (line != null) {
				visibilities.put(key, Integer.valueOf(line));
			}
			line = r.readLine();
		}
		// The first loop stopped on the blank separator, so this read fetches the first key of the
		// values section; at end of stream it returns null again and the second loop is skipped.
		line = r.readLine();
		while (line != null && ! "".equals(line)) {
			String key = line;
			line = r.readLine();
			if (line != null) {
				putValue(key, line);
			}
			line = r.readLine();
		}
	}

	/**
	 * Field accessors ("Class.field") and class accessors (bare class name) share this one map.
	 */
	private Map<String, ValueAccessor> accessors = new ConcurrentHashMap<String, ValueAccessor>();

	public void setAccessor(Class valueClass, String fieldName, ValueAccessor accessor) {
		accessors.put(valueClass.getName() + "." + fieldName, accessor);
	}

	public ValueAccessor getAccessor(Class valClass, String fieldName) {
		return accessors.get(valClass.getName() + "." + fieldName);
	}

	public void setClassAccessor(Class cls, ValueAccessor accessor) {
		accessors.put(cls.getName(), accessor);
	}
	
	public ValueAccessor getClassAccessor(Class cls) {
		return accessors.get(cls.getName());
	}

}
