package com.velmetia.obf.observable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.velmetia.obf.binding.Bindable;
import com.velmetia.obf.binding.Binder;
import com.velmetia.obf.changes.AbstractAdapter;
import com.velmetia.obf.changes.Adapter;
import com.velmetia.obf.link.Linkage;

class ObservableMapTest {

	@Test
	void movingAValueOntoAKeyHoldingAnEqualValueFiresOnlyTheMove() {
		List<String> log = new ArrayList<>();
		Binder<String, Object> reverse = new Binder<String, Object>() {
			public void attach(String host, Object value, String name) { log.add("attach " + host); }
			public void detach(String host, Object value, String name) { log.add("detach " + host); }
			public void beforeAttach(String host, Object value, String name) { log.add("before link " + host); }
			public void beforeDetach(String host, Object value, String name) { log.add("before unlink " + host); }
		};
		Adapter<Object> filter = new AbstractAdapter<Object>() {
			@Override
			public void firePropertyChange(Object owner, PropertyChangeEvent evt) {
				log.add(evt == null ? "null event" : "change");
			}
		};
		Bindable<Object, String> names = new Bindable<Object, String>() {
			public String getName() { return "names"; }
			public Binder<Object, String> getCache() { return null; }
			public Binder<String, Object> getReverse() { return reverse; }
			public Adapter<? super Object> getFilter() { return filter; }
			public Linkage<Object, ?, String> linkFor(Object source) { return null; }
		};
		ObservableMap<Object, String, String> map = new ObservableMap<>(new Object(), names);
		map.put("a", "x");
		map.put("b", new String("x"));
		log.clear();

		map.lookup("a", "b");

		assertEquals(Arrays.asList("change"), log);
		assertEquals("x", map.get("b"));
	}
}
