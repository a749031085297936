package com.velmetia.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.velmetia.binding.ObservableSetTest.Bean;
import com.velmetia.binding.api.Relation;
import com.velmetia.binding.property.Property;
import com.velmetia.obf.binding.Binder;
import com.velmetia.obf.changes.Adapter;
import com.velmetia.obf.changes.AdapterFactory;

class ObservableMapTest {

	@Test
	void movingAValueOntoAKeyHoldingAnEqualValueReportsOnlyTheMove() {
		Bean bean = new Bean();
		List<String> log = new ArrayList<>();
		bean.changes.addPropertyChangeListener(e -> log.add(e.getOldValue() + "->" + e.getNewValue()));
		Adapter<? super Bean> filter = new AdapterFactory().adapterFor(bean);
		Binder<String, Bean> reverse = new Binder<String, Bean>() {
			public void attach(String host, Bean value, String name) { log.add("attach " + host); }
			public void detach(String host, Bean value, String name) { log.add("detach " + host); }
			public void beforeAttach(String host, Bean value, String name) { }
			public void beforeDetach(String host, Bean value, String name) { }
		};
		Property<Bean, String> tags = new Property<Bean, String>() {
			public String getPropertyName() { return "tags"; }
			public Binder<Bean, String> getLink() { return null; }
			public Binder<String, Bean> getReverseLink() { return reverse; }
			public Adapter<? super Bean> getFilter() { return filter; }
			public Relation<Bean, ?, String> getBinding(Bean source) { return null; }
		};
		ObservableMap<Bean, String, String> map = new ObservableMap<>(bean, tags);
		map.put("a", "x");
		map.put("b", "x");
		log.clear();

		map.combine("a", "b");

		assertEquals(Arrays.asList("a=x->b=x"), log);
	}
}
