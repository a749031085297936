package com.velmetia.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.velmetia.binding.api.Relation;
import com.velmetia.binding.property.Property;
import com.velmetia.obf.binding.Binder;
import com.velmetia.obf.changes.Adapter;

class PropertyListTest {

	@Test
	void setOnAUniqueListReplacesTheElementForContainsAndLaterAdds() {
		Property<Object, String> names = new Property<Object, String>() {
			public String getPropertyName() { return "names"; }
			public Binder<Object, String> getLink() { return null; }
			public Binder<String, Object> getReverseLink() { return null; }
			public Adapter<? super Object> getFilter() { return null; }
			public Relation<Object, ?, String> getBinding(Object source) { return null; }
		};
		PropertyList.UniquePropertyList<Object, String> list = new PropertyList.UniquePropertyList<>(new Object(), names);
		list.add("a");

		list.set(0, "b");
		list.add("a");

		assertTrue(list.contains("b"));
		assertEquals(1, list.indexOf("a"));
	}
}
