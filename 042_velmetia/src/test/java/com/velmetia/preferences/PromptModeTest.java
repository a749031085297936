package com.velmetia.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.jupiter.api.Test;

/**
 * The "use the perspective" preference of the UI plug-in, read back the way the preference page
 * and the perspective prompt read it: a stored mode wins, otherwise the default the initializer
 * sets, and "prompt" when neither can be read.
 */
class PromptModeTest {

	private static final String KEY = "com.velmetia.umllab.ui.useUMLLabPerspective";

	@Test
	void storedModeWinsOverTheDefaultAndResetRestoresIt() {
		PreferenceStore store = new PreferenceStore();
		store.setDefault(KEY, PromptMode.prompt.name());
		assertEquals(PromptMode.prompt, PromptMode.get(store, KEY));

		store.setValue(KEY, PromptMode.never.name());
		assertEquals(PromptMode.never, PromptMode.get(store, KEY));
		assertEquals(PromptMode.prompt, PromptMode.getDefault(store, KEY));

		store.setToDefault(KEY);
		assertEquals(PromptMode.prompt, PromptMode.get(store, KEY));
	}

	@Test
	void unreadableValuesFallBackToTheDefaultAndThenToPrompt() {
		PreferenceStore store = new PreferenceStore();
		store.setDefault(KEY, PromptMode.always.name());
		store.setValue(KEY, "sometimes");
		assertEquals(PromptMode.always, PromptMode.get(store, KEY));

		PreferenceStore broken = new PreferenceStore();
		broken.setDefault(KEY, "Always");
		broken.setValue(KEY, "");
		assertEquals(PromptMode.prompt, PromptMode.get(broken, KEY));
	}
}
