package com.velmetia.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps track of the open diagram editors. An editor is registered when it is initialized and
 * leaves when it is disposed; the entries are weak, so an editor drops out once it is no longer
 * referenced.
 */
public final class EditorLifecycle {

	private static final Map<DiagramEditor, Boolean> editors = Collections
			.synchronizedMap(new WeakHashMap<DiagramEditor, Boolean>());

	private EditorLifecycle() {
	}

	public static void register(DiagramEditor editor) {
		editors.put(editor, Boolean.TRUE);
	}

	public static void unregister(DiagramEditor editor) {
		editors.remove(editor);
	}

	/**
	 * The registered editors, in no particular order.
	 */
	public static List<DiagramEditor> getOpenEditors() {
		synchronized (editors) {
			return new ArrayList<DiagramEditor>(editors.keySet());
		}
	}
}
