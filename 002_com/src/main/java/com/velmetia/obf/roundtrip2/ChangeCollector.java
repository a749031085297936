/*
 * Collects, from one workspace resource delta, the source files whose UML packages must be
 * re-read, grouped by package. The visitor pass only queues one or two tasks per added, removed or
 * changed file. runTasks then builds an index of the packages in the model set (model file to
 * package, source folder to packages, per-model preferences) and runs the queued tasks in visit
 * order. Each task reads that index and the per-package file stamps from the code writing manager.
 * getPackageFiles is read after runTasks and leaves out packages whose own model file was removed.
 */
package com.velmetia.obf.roundtrip2;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.constraints.ResourceFilter;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.mapping.FileStamp;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.codegen.core.CodeWritingManager;
import com.velmetia.obf.elements.ElementResolver;
import com.velmetia.obf.util.AdapterUtil;
import com.velmetia.umllab.managers.ModelSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.uml2.uml.Profile;

public class ChangeCollector implements IResourceDeltaVisitor {

	/**
	 * Result map: for each package, the file models to re-read; each value is an insertion-ordered
	 * set filled only through addFileToPackage.
	 */
	private final Map<org.eclipse.uml2.uml.Package, Collection<FileModel>> packageFiles;

	/**
	 * Filled by PackageIndexer: full path of each existing source container mapped to every
	 * package whose source paths resolve to it, so one container may map to several packages.
	 */
	private final Map<IPath, List<org.eclipse.uml2.uml.Package>> pathPackages;

	/**
	 * Packages whose model file was removed; getPackageFiles drops them from the result.
	 */
	private final Set<org.eclipse.uml2.uml.Package> removedPackages;

	/**
	 * Model file of each participating package, used to notice when the model itself is deleted or
	 * moved.
	 */
	private final Map<IFile, org.eclipse.uml2.uml.Package> fileToPackage;

	private final ModelSet packageManager;

	private final CodeWritingManager modelRegistry;

	/**
	 * Per-model preferences found by PackageIndexer; isEventIgnored falls back to the plugin-wide
	 * preferences for packages missing here.
	 */
	private final Map<org.eclipse.uml2.uml.Package, IEclipsePreferences> packagePreferences;

	/**
	 * Tasks queued by visit in delta order; none of them runs until runTasks.
	 */
	private final List<Runnable> pendingTasks;

	public ChangeCollector() {
		CodegenPlugin appServices = CodegenPlugin.getDefault();
		packageFiles = new LinkedHashMap<>();
		removedPackages = new LinkedHashSet<>();
		fileToPackage = new LinkedHashMap<>();
		pathPackages = new LinkedHashMap<>();
		packageManager = com.velmetia.uml.messages.UmlLabPlugin.getInstance().getManagerService();
		modelRegistry = appServices.getCodeWritingManager();
		packagePreferences = new LinkedHashMap<>();
		pendingTasks = new ArrayList<>();
	}

	/**
	 * File deltas of the three handled kinds queue work and return false; every other delta
	 * returns true so the traversal goes on into its children. An added file always gets a change
	 * task, and also an added-file task when it passes ResourceFilter.
	 */
	@Override
	public boolean visit(IResourceDelta delta) {
		if (delta.getKind() == IResourceDelta.ADDED) {
			final IResource resource = delta.getResource();
			if (resource.getType() == IResource.FILE) {
				IFile file = (IFile) resource;
				if (ResourceFilter.matchesFile(file, true)) {
					pendingTasks.add(new FileAddedTask(file));
				}
				pendingTasks.add(new ResourceChangedTask(resource));
				return false;
			}
		}
		else if (delta.getKind() == IResourceDelta.REMOVED) {
			final IResource resource = delta.getResource();
			if (resource.getType() == IResource.FILE) {
				// MOVED_TO marks this removal as the old side of a move; the new path is passed so
				// both locations get queued, while null marks a plain deletion.
				boolean moved = (delta.getFlags() & IResourceDelta.MOVED_TO) != 0;
				pendingTasks.add(new ResourceMovedTask(resource, (moved ? delta.getMovedToPath() : null)));
				return false;
			}
		}
		else if (delta.getKind() == IResourceDelta.CHANGED) {
			final IResource resource = delta.getResource();
			if (resource.getType() == IResource.FILE) {
				pendingTasks.add(new ResourceChangedTask(resource));
				return false;
			}
		}
		return true;
	}

	/**
	 * Null file or package is ignored. Values are sets, so a file reached through several tasks or
	 * several matching source paths is not added twice for the same package under the set's
	 * equality.
	 */
	private void addFileToPackage(IFile file, org.eclipse.uml2.uml.Package pkg) {
		if (file == null || pkg == null) {
			return;
		}
		Collection<FileModel> files = packageFiles.get(pkg);
		if (files == null) {
			files = new LinkedHashSet<>();
			packageFiles.put(pkg, files);
		}
		FileModel fm = AdapterUtil.getAdapter(file, FileModel.class);
		files.add(fm);
	}

	public boolean hasPendingTasks() {
		if (pendingTasks.size() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * The index has to be built first: FileAddedTask reads pathPackages, ResourceMovedTask reads
	 * fileToPackage, and isEventIgnored reads packagePreferences, all filled by PackageIndexer.
	 */
	public void runTasks() {
		new PackageIndexer().run();
		for (Iterator<Runnable> i = pendingTasks.iterator(); i.hasNext();) {
			Runnable task = i.next();
			task.run();
		}
	}

	/**
	 * Removed packages are deleted from the backing map itself, not only from the returned view,
	 * and the view is read-only but live.
	 */
	public Map<org.eclipse.uml2.uml.Package, Collection<FileModel>> getPackageFiles() {
		if (!removedPackages.isEmpty()) {
			for (Iterator<org.eclipse.uml2.uml.Package> i = removedPackages.iterator(); i.hasNext();) {
				org.eclipse.uml2.uml.Package pkg = i.next();
				packageFiles.remove(pkg);
			}
		}
		return Collections.unmodifiableMap(packageFiles);
	}

	/**
	 * Ignored when the package is null, a proxy, a profile or not a generator package, or when its
	 * preference for the event kind is off. A missing preference reads as false, so each kind is
	 * ignored by default: an ADDED event for a package whose preferences lack NEW_FILES_KEY
	 * returns true. Any kind other than -1, ADDED, REMOVED or CHANGED throws
	 * IllegalStateException.
	 */
	public boolean isEventIgnored(org.eclipse.uml2.uml.Package pkg, int eventKind) {
		if (pkg == null || pkg.eIsProxy() || (pkg instanceof Profile)) {
			return true;
		}

		CodegenPlugin appServices = CodegenPlugin.getDefault();
		if (!appServices.isGeneratorPackage(pkg)) {
			return true;
		}

		IEclipsePreferences preferences = packagePreferences.get(pkg);
		if (preferences == null) {
			preferences = ReversePlugin.getInstance().getPreferences();
		}
		switch (eventKind) {
		// -1 only checks whether the package takes part in the roundtrip at all
		case -1:
			return false;
		case IResourceDelta.ADDED:
			return !preferences.getBoolean(RoundtripListener.NEW_FILES_KEY, false);
		case IResourceDelta.REMOVED:
			return !preferences.getBoolean(RoundtripListener.REMOVED_FILES_KEY, false);
		case IResourceDelta.CHANGED:
			return !preferences.getBoolean(RoundtripListener.CHANGED_FILES_KEY, false);
		}
		throw new IllegalStateException();
	}

	/**
	 * Walks every package in the model set, skipping those that do not take part. Packages with a
	 * model file get their model file and model preferences recorded, and each source path that
	 * resolves to an existing container registers the package under that container's full path;
	 * paths not found in the workspace are skipped.
	 */
	private final class PackageIndexer implements Runnable {
		@Override
		public void run() {
			for (Iterator<org.eclipse.uml2.uml.Package> i = packageManager.getPackages().iterator(); i.hasNext();) {
				org.eclipse.uml2.uml.Package pkg = i.next();
				if (isEventIgnored(pkg, -1)) {
					continue;
				}
				// Find the file corresponding to this package
				IFile file = packageManager.getModelFile(pkg);
				if (file != null) {
					fileToPackage.put(file, pkg);
					IEclipsePreferences preferences = ReversePlugin.getInstance().getModelPreferences(pkg);
					packagePreferences.put(pkg, preferences);
				}

				// Index the corresponding directory
				final IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
				final List<String> pkgPaths = ElementResolver.getSourcePaths(pkg);
				for (String path : pkgPaths) {
					final IResource resource = workspaceRoot.findMember(path);
					if ((resource instanceof IContainer)) {
						IContainer container = (IContainer) resource;
						final IPath iPath = container.getFullPath();
						List<org.eclipse.uml2.uml.Package> subList = pathPackages.get(iPath);
						if (subList == null) {
							subList = new ArrayList<>();
							pathPackages.put(iPath, subList);
						}
						subList.add(pkg);
					}
				}
			}
		}
	}

	private final class FileAddedTask implements Runnable {

		private final IFile file;

		public FileAddedTask(IFile file) {
			this.file = file;
		}

		@Override
		public void run() {
			// Find the corresponding package
			for (Iterator<Map.Entry<IPath, List<org.eclipse.uml2.uml.Package>>> i2 = pathPackages.entrySet()
					.iterator(); i2.hasNext();) {
				Map.Entry<IPath, List<org.eclipse.uml2.uml.Package>> mapEntry = i2.next();
				// Prefix match on full paths: a package indexed under /p/src receives
				// /p/src/a/B.java. Nested source paths can make several entries match the same
				// file.
				if (mapEntry.getKey().isPrefixOf(file.getFullPath())) {
					for (Iterator<org.eclipse.uml2.uml.Package> i3 = mapEntry.getValue().iterator(); i3.hasNext();) {
						org.eclipse.uml2.uml.Package pkg = i3.next();
						if (isEventIgnored(pkg, IResourceDelta.ADDED)) {
							continue;
						}

						// Skip the file only if the package already knows it and it has not changed
						Map<IFile, FileStamp> fileSaveResultsMap = modelRegistry.getInfos(pkg).getStamps();
						FileStamp saveResult = fileSaveResultsMap.get(file);
						if (saveResult == null || saveResult.isModified(file)) {
							addFileToPackage(file, pkg);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles a deleted file or the old path of a moved one. A move is checked against the
	 * changed-files preference and a deletion against the removed-files preference.
	 */
	private final class ResourceMovedTask implements Runnable {
		private final IResource resource;

		private final IPath movedToPath;

		public ResourceMovedTask(IResource resource, IPath movedToPath) {
			this.resource = resource;
			this.movedToPath = movedToPath;
		}

		@Override
		public void run() {
			for (Iterator<org.eclipse.uml2.uml.Package> i = packageManager.getPackages().iterator(); i.hasNext();) {
				org.eclipse.uml2.uml.Package pkg = i.next();
				if (isEventIgnored(pkg, movedToPath != null ? IResourceDelta.CHANGED : IResourceDelta.REMOVED)) {
					continue;
				}

				Map<IFile, FileStamp> fileSaveResultsMap = modelRegistry.getInfos(pkg).getStamps();
				// Only packages whose stamps already know the old path are affected; for a move
				// the file at the new path is queued too, so the parser sees both sides.
				if (fileSaveResultsMap.containsKey(this.resource)) {
					// The cast holds because visit creates this task only for FILE resources.
					addFileToPackage((IFile) resource, pkg);
					if (movedToPath != null) {
						IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
						IFile movedToFile = root.getFile(movedToPath);
						addFileToPackage(movedToFile, pkg);
					}
				}
			}

			// If the removed file is a package's model file, that package is left out of
			// getPackageFiles even when the loop above queued files for it.
			org.eclipse.uml2.uml.Package associatedPackage = fileToPackage.get(this.resource);
			if (associatedPackage != null) {
				removedPackages.add(associatedPackage);
				return;
			}
		}
	}

	/**
	 * Queues a file only for participating packages whose stamps contain it and for which
	 * isModified reports a change; files a package never wrote are left out.
	 */
	private final class ResourceChangedTask implements Runnable {

		private final IResource resource;

		public ResourceChangedTask(IResource resource) {
			this.resource = resource;
		}

		@Override
		public void run() {
			for (Iterator<org.eclipse.uml2.uml.Package> i = packageManager.getPackages().iterator(); i.hasNext();) {
				org.eclipse.uml2.uml.Package pkg = i.next();
				if (isEventIgnored(pkg, IResourceDelta.CHANGED)) {
					continue;
				}

				Map<IFile, FileStamp> fileSaveResultsMap = modelRegistry.getInfos(pkg).getStamps();
				FileStamp saveResult = fileSaveResultsMap.get(resource);
				if (saveResult == null) {
					// File not known to this package
					continue;
				}
				// The cast holds because visit creates this task only for FILE resources.
				IFile associatedFile = (IFile) this.resource;
				if (saveResult.isModified(associatedFile)) {
					addFileToPackage(associatedFile, pkg);
				}
			}
		}
	}
}
