package com.velmetia.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.velmetia.collect.hooks.CollectionListener;
import com.velmetia.collect.hooks.NoOpListListener;
import com.velmetia.multimap.CollectionMultimap;

class DecoratorsTest {

	/** Logs every hook; the state of an add is "state-" plus the element. */
	static final class Recorder implements CollectionListener<String> {
		final List<String> log = new ArrayList<>();

		public Object beforeAdd(Collection<? extends String> c, String e) {
			log.add("beforeAdd " + e);
			return "state-" + e;
		}

		public void afterAdd(Collection<? extends String> c, String e, boolean ok, Object state) {
			log.add("afterAdd " + e + " " + ok + " " + state);
		}

		public Object beforeRemove(Collection<? extends String> c, Object e) {
			log.add("beforeRemove " + e);
			return null;
		}

		public void afterRemove(Collection<? extends String> c, Object e, boolean ok, Object state) {
			log.add("afterRemove " + e + " " + ok);
		}

		public Object beforeClear(Collection<? extends String> c) {
			log.add("beforeClear");
			return null;
		}

		public void afterClear(Collection<? extends String> c, Object state) {
			log.add("afterClear");
		}
	}

	@Test
	void decoratedSetTellsItsListenerOfAddsAndRemoves() {
		Recorder rec = new Recorder();
		Set<String> set = Decorators.decorateSet(new LinkedHashSet<String>(), rec);

		set.add("a");
		set.add("a");
		set.remove("a");

		assertEquals(Arrays.asList("beforeAdd a", "afterAdd a true state-a", "beforeAdd a",
				"afterAdd a false state-a", "beforeRemove a", "afterRemove a true"), rec.log);
	}

	@Test
	void decoratedListReportsASetAsAddOfTheNewAndRemoveOfTheOldElement() {
		Recorder rec = new Recorder();
		List<String> list = (List<String>) Decorators.decorateCollection(new ArrayList<String>(), rec);

		list.add("a");
		list.set(0, "b");

		assertEquals(Arrays.asList("b"), list);
		assertEquals(Arrays.asList("beforeAdd a", "afterAdd a true state-a", "beforeAdd b",
				"beforeRemove a", "afterAdd b true state-b", "afterRemove a true"), rec.log);
	}

	@Test
	void decoratedListGivesIndexedHooksTheIndex() {
		List<String> log = new ArrayList<>();
		List<String> list = Decorators.decorateList(new ArrayList<String>(), new NoOpListListener<String>() {
			@Override
			public void afterAdd(List<? extends String> parent, int index, String e, Object state) {
				log.add("add@" + index + " " + e);
			}

			@Override
			public void afterRemove(List<? extends String> parent, int index, String e, Object state) {
				log.add("remove@" + index + " " + e);
			}
		});

		list.add("a");
		list.add(0, "b");
		list.remove(1);

		assertEquals(Arrays.asList("add@0 b", "remove@1 a"), log);
	}

	@Test
	void decoratedMapGivesHooksTheOldAndTheNewValue() {
		List<String> log = new ArrayList<>();
		Map<String, String> map = Decorators.decorateMap(new HashMap<String, String>(), new MapHooks<String, String>() {
			public Object preparePut(Map<? extends String, ? extends String> m, String key, String value) {
				return null;
			}

			public void afterPut(Map<? extends String, ? extends String> m, String key, String oldV, String newV, Object prep) {
				log.add("put " + key + " " + oldV + " " + newV);
			}

			public Object prepareRemove(Map<? extends String, ? extends String> m, Object key) {
				return null;
			}

			public void afterRemove(Map<? extends String, ? extends String> m, Object key, String oldV, Object prep) {
				log.add("remove " + key + " " + oldV);
			}

			public Object prepareClear(Map<? extends String, ? extends String> m) {
				return null;
			}

			public void afterClear(Map<? extends String, ? extends String> m, Object prep) {
			}
		});

		map.put("k", "1");
		map.put("k", "2");
		map.remove("k");

		assertEquals(Arrays.asList("put k null 1", "put k 1 2", "remove k 2"), log);
	}

	@Test
	void multimapHoldsAKeysCollectionOnlyWhileItHasValues() {
		CollectionMultimap.SetMultimap<String, Integer> map = new CollectionMultimap.SetMultimap<>(String.class);
		Set<Integer> values = map.get("a");

		values.add(1);
		assertEquals(1, map.size());
		assertTrue(map.valueCollection().contains(1));

		values.remove(1);
		assertEquals(0, map.size());
		assertSame(values, map.get("a"));
	}
}
