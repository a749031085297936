package com.velmetia.obf.helper;

import com.velmetia.diagrams.mapper.VisualElementAdapter;
import com.velmetia.obf.engine.MappingHandler;
import com.velmetia.obf.engine.MappingTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;

/**
 * The model values that mapping handlers record for a mapped element. A recorded value is watched:
 * a change inside it (such as the text of a parameter's default value, which the parameter itself
 * does not report) maps the element again.
 */
public final class MappingHelper {

	private MappingHelper() {
	}

	/**
	 * Records the value under the handler's key for the task's mapping, in place of the value
	 * recorded there before.
	 */
	public static void setValue(MappingHandler handler, MappingTask task, EObject value, String key) {
		Map<List<Object>, Watcher> recorded = recorded(task, true);
		Watcher old = recorded.get(List.of(handler, key));
		if (old != null && old.getTarget() == value) return;
		removeValue(handler, task, key);
		Watcher watcher = new Watcher(task.getEntry());
		value.eAdapters().add(watcher);
		recorded.put(List.of(handler, key), watcher);
	}

	/**
	 * Drops the value recorded under the handler's key for the task's mapping; it is no longer
	 * watched.
	 */
	public static void removeValue(MappingHandler handler, MappingTask task, String key) {
		Map<List<Object>, Watcher> recorded = recorded(task, false);
		Watcher watcher = recorded == null ? null : recorded.remove(List.of(handler, key));
		if (watcher != null && watcher.getTarget() != null) (watcher.getTarget()).eAdapters().remove(watcher);
	}

	/** The recorded values, kept on the mapped diagram element. */
	private static Map<List<Object>, Watcher> recorded(MappingTask task, boolean create) {
		EObject mapped = task.getMappedElement();
		for (Object adapter : mapped.eAdapters())
			if (adapter instanceof RecordedValues) return ((RecordedValues) adapter).values;
		if (!create) return null;
		RecordedValues values = new RecordedValues();
		mapped.eAdapters().add(values);
		return values.values;
	}

	private static final class RecordedValues extends AdapterImpl {
		private final Map<List<Object>, Watcher> values = new HashMap<>();
	}

	/** Maps the entry's element again when the watched value changes. */
	private static final class Watcher extends AdapterImpl {

		private final VisualElementAdapter entry;

		Watcher(VisualElementAdapter entry) {
			this.entry = entry;
		}

		@Override
		public void notifyChanged(Notification notification) {
			if (!notification.isTouch() && notification.getEventType() != Notification.REMOVING_ADAPTER && entry.getMapping() != null)
				entry.getMapping().queueUpdate(entry.getElement());
		}
	}
}
