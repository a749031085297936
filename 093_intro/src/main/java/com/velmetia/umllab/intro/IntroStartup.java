/*
 * Opens the intro editor after workbench startup unless the dev-mode system property is set. It is
 * also skipped when the user turned off showOnStartup and the product bundle version equals the
 * one stored at the last showing. earlyStartup reads configuration-scope preferences and queues
 * its decision on the UI thread. openIntro schedules a job that queues OpenIntroRunnable back on
 * the display. That runnable closes existing intro editors, opens a new one and attaches a
 * listener that stores the page's checkbox value.
 */
package com.velmetia.umllab.intro;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.intro.impl.IntroPlugin;
import org.osgi.framework.Bundle;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class IntroStartup implements IStartup {

	private static final String EDITOR_ID = "com.velmetia.umllab.intro.IntroEditor";

	/**
	 * Runs on the UI thread and expects an active workbench window with an active page.
	 */
	private final class OpenIntroRunnable implements Runnable {
		public void run() {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			try {
				
				// Every editor showing an IntroEditorInput is closed without saving, so only the
				// newly opened one remains.
				for(IEditorReference editor : page.getEditorReferences()){
					if(editor.getEditorInput() instanceof IntroEditorInput){
						IEditorPart editorPart = editor.getEditor(true);
						editorPart.getSite().getPage().closeEditor(editorPart, false);
					}
				}
				// The cast holds only while EDITOR_ID is registered to IntroEditor.
				final IntroEditor editor = (IntroEditor) page.openEditor(new IntroEditorInput(), EDITOR_ID);
				
				final ConfigurationScope context = new ConfigurationScope();
				if(editor != null && editor.getBrowser() != null){
				editor.getBrowser().addLocationListener(new LocationListener(){
			
					@Override
					public void changing(LocationEvent event) {
						if(event.location.startsWith(INTRO_URL_PREFIX)){
					        event.doit = false;
						    String rest = event.location.substring(INTRO_URL_PREFIX.length());
							int indexOfEq = rest.indexOf('=');
							String cmd; String arg;
							if(indexOfEq > 0){
								cmd = rest.substring(0, indexOfEq);
								arg = rest.substring(indexOfEq+1);
							} else {
								cmd = rest;
								arg = null;
							}
							if (SHOW_ON_STARTUP_KEY.equals(cmd)){
								Preferences coreNode = context.getNode(IntroActivator.PLUGIN_ID);
								// Writes to the same configuration node that earlyStartup reads;
								// flush persists the value right away.
								coreNode.putBoolean(SHOW_ON_STARTUP_KEY, Boolean.valueOf(arg));
								try {
									coreNode.flush();
								} catch (BackingStoreException e) {
									throw new RuntimeException(e);
								}
							}
						}
					}

					@Override
					public void changed(LocationEvent event) {
					}
				});
				}
			} catch (PartInitException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public void earlyStartup() {
		// Setting the system property -Dcom.velmetia.umllab.devmode=true skips the intro
		// entirely.
		if(Boolean.getBoolean(IntroStartup.DEV_MODE_PROPERTY)){
			return;
		}
		final Preferences prefs = new ConfigurationScope().getNode(IntroActivator.PLUGIN_ID);
		// The default of true makes a fresh configuration show the intro.
		boolean showOnStartup = prefs.getBoolean(SHOW_ON_STARTUP_KEY, true);
		String newVersionString;
		final Bundle umllabBundle = Platform.getBundle("com.velmetia.umllab");
		if(umllabBundle != null){
			newVersionString = umllabBundle.getVersion().toString();
		} else {
			newVersionString = "0.0.0";
		}
		// A missing stored version compares as "", so the first run counts as a new version and
		// the intro opens even if showOnStartup is false.
		boolean newVersion = !newVersionString.equals(prefs.get(LAST_SHOWN_VERSION_KEY, ""));
		if(!showOnStartup && !newVersion){
			return;
		}
		final String versionString = newVersionString;
		Display.getDefault().asyncExec(new Runnable(){
			public void run() {
		        // Opens only when the platform intro plugin has no default instance or no loaded
		        // intro model; otherwise neither the version is recorded nor the editor opened.
		        if(IntroPlugin.getDefault() == null || IntroPlugin.getDefault().getIntroModelRoot() == null){
		            // Storing the version first means the next start with the same version and
		            // showOnStartup false returns early.
		            prefs.put(LAST_SHOWN_VERSION_KEY, versionString);
		            try {
						prefs.flush();
					} catch (org.osgi.service.prefs.BackingStoreException e) {
						throw new RuntimeException(e);
					}
		            openIntro();
		        }
			}});
	}

	/**
	 * Opens the intro editor asynchronously, closing any intro editor already open
	 */
	public void openIntro() {
		// The job's only work is to hop back to the display thread. It reports OK even when the
		// display is null and nothing opens.
		new Job("Open '"+TITLE+"'"){
			
			@Override
			protected IStatus run(IProgressMonitor monitor) {
	            Display display = PlatformUI.getWorkbench().getDisplay();
	    		if(display != null){
	    			display.asyncExec(new OpenIntroRunnable());
	    		}
	    		return Status.OK_STATUS;
			}
		}.schedule();
	}
	
	public static final String TITLE = "Getting started with UML Lab";

	public static final String SHOW_ON_STARTUP_KEY = "showOnStartup";
	public static final String LAST_SHOWN_VERSION_KEY = "lastShownVersion";

	public static final String INTRO_URL_PREFIX = "http://intro.product.example/";

	public static final String DEV_MODE_PROPERTY = "com.velmetia.umllab.devmode";
}
