package com.velmetia.obf.util;

import java.util.AbstractMap.SimpleImmutableEntry;

/**
 * A help topic: its file path (key) and its title (value).
 */
public class TopicEntry extends SimpleImmutableEntry<String, String> {

	private static final long serialVersionUID = 1L;

	public TopicEntry(String file, String title) {
		super(file, title);
	}
}
