package com.velmetia.obf.app;

import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

/**
 * The result viewer's registry: its settings (the user preferences of this package's node) and
 * the opening of a result object. No object browser ships with the viewer, so an opened object is
 * shown by its class and text.
 */
public final class AppRegistry {

	private static final AppRegistry INSTANCE = new AppRegistry();

	public static AppRegistry getInstance() {
		return INSTANCE;
	}

	public static AppRegistry getDefault() {
		return INSTANCE;
	}

	public Preferences getPreferences() {
		return Preferences.userNodeForPackage(AppRegistry.class);
	}

	public void open(Object object) {
		JOptionPane.showMessageDialog(null, object == null ? "null" : object.getClass().getName() + "\n" + object);
	}

	public void browse(Object object) {
		open(object);
	}
}
