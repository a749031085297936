package com.velmetia.obf.choice;

import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * The choices of a parse rule and the conventions chosen by name, with a default, as the result
 * viewer lists them.
 */
public interface ChoiceSet {

	/** The choice set of a rule that makes no choices (the reverse engine's rules make none). */
	ChoiceSet NONE = new ChoiceSet() {
		public String getName() {
			return "";
		}

		public int getChoiceCount() {
			return 0;
		}

		public Iterator<ChoiceItem> choiceIterator() {
			return Collections.emptyIterator();
		}

		public int getEntryCount() {
			return 0;
		}

		public Convention getDefaultConvention() {
			return null;
		}

		public Iterator<Map.Entry<String, Convention>> entryIterator() {
			return Collections.emptyIterator();
		}
	};

	/** The name the viewer lists the choice set under. */
	String getName();

	int getChoiceCount();

	Iterator<ChoiceItem> choiceIterator();

	int getEntryCount();

	/** The convention chosen where no name applies, <code>null</code> for none. */
	Convention getDefaultConvention();

	Iterator<Map.Entry<String, Convention>> entryIterator();
}
