/*
 * Stand-in for org.eclipse.xtend.typesystem.uml2.ui.Uml2AdapterPlugin (not served): loads the UML
 * profiles of the workspace (files named *.profile.uml) into one resource set and tells the
 * registered listeners of each profile it loads.
 */
package org.eclipse.xtend.typesystem.uml2.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.Profile;

public class Uml2AdapterPlugin {

	private static final String PROFILE_SUFFIX = ".profile.uml"; //$NON-NLS-1$

	private static final Uml2AdapterPlugin DEFAULT = new Uml2AdapterPlugin();

	private final ResourceSet profilesResourceSet = new ResourceSetImpl();

	private final List<UmlPluginListener> listeners = new ArrayList<UmlPluginListener>();

	public static Uml2AdapterPlugin getDefault() {
		return DEFAULT;
	}

	public synchronized void registerPluginListener(UmlPluginListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static ResourceSet getProfilesResourceSet() {
		return DEFAULT.profilesResourceSet;
	}

	/**
	 * The profile files of the workspace with the profile each holds, loaded into the profiles
	 * resource set. Listeners hear of each profile not loaded before.
	 */
	public static Map<IFile, Profile> getFileModels() {
		final List<IFile> files = new ArrayList<IFile>();
		try {
			ResourcesPlugin.getWorkspace().getRoot().accept(new IResourceVisitor() {
				public boolean visit(IResource resource) {
					if ((resource instanceof IFile) && resource.getName().endsWith(PROFILE_SUFFIX)) {
						files.add((IFile) resource);
					}
					return true;
				}
			});
		} catch (CoreException e) {
			return null;
		}
		Map<IFile, Profile> result = new LinkedHashMap<IFile, Profile>();
		for (IFile file : files) {
			URI uri = URI.createPlatformResourceURI(file.getFullPath().toString(), true);
			boolean loaded = getProfilesResourceSet().getResource(uri, false) != null;
			Resource resource = getProfilesResourceSet().getResource(uri, true);
			for (EObject root : resource.getContents()) {
				if (root instanceof Profile) {
					result.put(file, (Profile) root);
					if (!loaded) {
						DEFAULT.fireProfileLoaded(file, (Profile) root);
					}
					break;
				}
			}
		}
		return result;
	}

	private void fireProfileLoaded(IFile file, Profile profile) {
		List<UmlPluginListener> current;
		synchronized (this) {
			current = new ArrayList<UmlPluginListener>(listeners);
		}
		for (UmlPluginListener listener : current) {
			listener.profileLoaded(file, profile);
		}
	}
}
