package com.velmetia.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.velmetia.binding.api.Relation;
import com.velmetia.binding.property.Property;
import com.velmetia.obf.binding.Binder;
import com.velmetia.obf.changes.Adapter;
import com.velmetia.obf.changes.AdapterFactory;

class ObservableSetTest {

	/** A bean that keeps its listeners in support fields, as AdapterFactory finds them. */
	static class Bean {
		final PropertyChangeSupport changes = new PropertyChangeSupport(this);
		final VetoableChangeSupport vetoes = new VetoableChangeSupport(this);
	}

	@Test
	void addAndRemoveReachTheBeansListenersAndTheReverseLinkAndAVetoStopsAnAdd() {
		Bean bean = new Bean();
		List<String> log = new ArrayList<>();
		bean.changes.addPropertyChangeListener(e -> log.add(e.getOldValue() + "->" + e.getNewValue()));
		bean.vetoes.addVetoableChangeListener(e -> {
			if ("no".equals(e.getNewValue()))
				throw new PropertyVetoException("vetoed", e);
		});
		Adapter<? super Bean> filter = new AdapterFactory().adapterFor(bean);
		Binder<String, Bean> reverse = new Binder<String, Bean>() {
			public void attach(String host, Bean value, String name) { log.add("attach " + host); }
			public void detach(String host, Bean value, String name) { log.add("detach " + host); }
			public void beforeAttach(String host, Bean value, String name) { log.add("before link " + host); }
			public void beforeDetach(String host, Bean value, String name) { log.add("before unlink " + host); }
		};
		Property<Bean, String> tags = new Property<Bean, String>() {
			public String getPropertyName() { return "tags"; }
			public Binder<Bean, String> getLink() { return null; }
			public Binder<String, Bean> getReverseLink() { return reverse; }
			public Adapter<? super Bean> getFilter() { return filter; }
			public Relation<Bean, ?, String> getBinding(Bean source) { return null; }
		};
		ObservableSet<Bean, String> set = new ObservableSet<>(bean, tags);

		set.add("a");
		set.remove("a");
		assertThrows(IllegalArgumentException.class, () -> set.add("no"));

		assertFalse(set.contains("no"));
		assertEquals(Arrays.asList("before link a", "attach a", "null->a", "before unlink a", "detach a", "a->null"), log);
	}
}
