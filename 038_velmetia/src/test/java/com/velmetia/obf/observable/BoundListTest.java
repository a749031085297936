package com.velmetia.obf.observable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.velmetia.obf.binding.Bindable;
import com.velmetia.obf.binding.Binder;
import com.velmetia.obf.changes.Adapter;
import com.velmetia.obf.link.Linkage;

class BoundListTest {

	@Test
	void setOnAUniqueListTellsTheReverseBinderAndTracksTheNewTarget() {
		List<String> log = new ArrayList<>();
		Binder<String, Object> reverse = new Binder<String, Object>() {
			public void attach(String host, Object value, String name) { log.add("attach " + host); }
			public void detach(String host, Object value, String name) { log.add("detach " + host); }
			public void beforeAttach(String host, Object value, String name) { log.add("before link " + host); }
			public void beforeDetach(String host, Object value, String name) { log.add("before unlink " + host); }
		};
		Bindable<Object, String> items = new Bindable<Object, String>() {
			public String getName() { return "items"; }
			public Binder<Object, String> getCache() { return null; }
			public Binder<String, Object> getReverse() { return reverse; }
			public Adapter<? super Object> getFilter() { return null; }
			public Linkage<Object, ?, String> linkFor(Object source) { return null; }
		};
		BoundList<Object, String> list = new BoundList.UniqueBoundList<>(new Object(), items);
		list.add("a");
		log.clear();

		list.set(0, "b");

		assertEquals(Arrays.asList("before unlink a", "before link b", "detach a", "attach b"), log);
		assertTrue(list.contains("b"));
		assertFalse(list.contains("a"));
	}
}
