/*
 * Activates the plugin and holds the instance returned by getDefault while it runs; stop clears it
 * again. It also caches images loaded from the bundle's src/resources folder. It creates an
 * instance-scope preference store on first use and saves it when the plugin stops.
 */
package com.velmetia.obf.reverseui;

import com.velmetia.emf.util.BundleJob;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.osgi.framework.BundleContext;

/**
 * The singleton activator for the plugin.
 */
public class ReversePlugin extends AbstractUIPlugin {
	private static ReversePlugin instance;
	public static final String PLUGIN_ID = "com.velmetia.codegen.reverse.ui";
	private volatile IPersistentPreferenceStore preferenceStore;
	public ReversePlugin() {
	}
	public void start(BundleContext context) throws Exception {
		// A null context skips the framework start but still publishes the instance.
		if(context != null)
			super.start(context);
		instance = this; 
	}
	public static ReversePlugin getDefault(){
		return instance;
	}
	public void stop(BundleContext context) throws Exception {
		// Jobs tied to this plugin are cancelled before the framework stop. The preference store
		// is saved only if it was ever created.
		BundleJob.cancelJobs(this);
		super.stop(context);
		if(preferenceStore !=null){
			preferenceStore.save();
			preferenceStore= null;
		}
		instance = null;
	}

	public static final String TEMPLATE_IMAGE_PATH = "Template.png";
	/**
	 * Images are cached in the plugin's image registry under their file name, so later calls
	 * return the same Image, which the registry owns. Example: "Template.png" resolves to
	 * src/resources/Template.png relative to the bundle root.
	 */
	public Image getImage(String imageName) {
		org.eclipse.jface.resource.ImageRegistry reg = getImageRegistry();
		Image result = reg.get(imageName);
		if(result != null)
			return result;
		try {
			URL url= new URL(getBundle().getEntry("/"), "src/resources/" + imageName);
			ImageDescriptor descriptor= ImageDescriptor.createFromURL(url);
			result= descriptor.createImage();
			reg.put(imageName, result);
			return result;
		} catch (MalformedURLException e) {
			throw new RuntimeException("Cannot create image descriptor", e);
		}
	}
	public IPreferenceStore getScopedPreferenceStore() {
		// Created on first use. Stop saves it and sets the field back to null, so a call after
		// that creates a fresh store.
		if(preferenceStore ==null){
			preferenceStore = new ScopedPreferenceStore(new InstanceScope(), "com.velmetia.codegen.reverse");
		}
		return preferenceStore;
	}
}
