/*
 * Builds an in-memory folder tree over the flat entry list of a jar or zip file, so the generic
 * importer can walk it like a directory. Only file entries are read; their parent folders are made
 * up as new ZipEntry objects, one per path prefix, and linked to their parents in childrenByEntry,
 * with a synthetic "/" entry at the top. The tree is complete once the constructor returns, after
 * which findProjectEntry and the accessors only read it, and contents stream from the same open
 * ZipFile.
 */
package com.velmetia.obf.importing;

import com.velmetia.emf.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class ZipTreeProvider implements TreeContentProvider {

	private final ZipFile zipFile;
	/**
	 * Synthetic top of the tree, not taken from the archive; entries with a single path segment
	 * hang directly below it.
	 */
	private final ZipEntry rootEntry = new ZipEntry("/");
	/**
	 * Children of each folder in insertion order, keyed by the very ZipEntry objects held in
	 * containersByPath or rootEntry; files have no key.
	 */
	private final Map<ZipEntry, List<ZipEntry>> childrenByEntry;
	/**
	 * Keeps one container entry per folder path, so later files reuse the same parent object that
	 * childrenByEntry is keyed by.
	 */
	private final Map<IPath, ZipEntry> containersByPath;

	/* ========================= initialization =========================== */

	public ZipTreeProvider(URI location) throws CoreException {
		this(openJarFile(location));
	}

	public ZipTreeProvider(ZipFile zipFile) {
		this.zipFile = zipFile;
		this.childrenByEntry = new HashMap<ZipEntry, List<ZipEntry>>(1000);
		this.containersByPath = new LinkedHashMap<IPath, ZipEntry>();
		initialize();
	}

	private static ZipFile openJarFile(URI location) throws CoreException {
		try {
			JarURLConnection connection = ((JarURLConnection)location.toURL().openConnection());
			return connection.getJarFile();
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.velmetia.umllab", e.getMessage(), e));
		}
	}

    private void initialize() {
		for (Enumeration<? extends ZipEntry> it = zipFile.entries(); it.hasMoreElements();) {
			ZipEntry entry = it.nextElement();
			// Directory entries in the archive are skipped, so a folder with no files below it
			// never appears in the tree.
			if (entry.isDirectory())
				continue;

			IPath path = new Path(entry.getName()).addTrailingSeparator();
			final int n = path.segmentCount();

			// 1. create containers (do not consider the last element)
			for (int i = 1; i < n; ++i) {
				IPath containerPath = path.uptoSegment(i);
				createContainer(containerPath);
			}

			// 2. create file entries
			createFile(entry);
		}
	}

    /** Searches the tree breadth-first for the .project file and returns the entry of its parent folder. */
	public ZipEntry findProjectEntry() {
		Queue<Pair<ZipEntry, ZipEntry>> queue = new LinkedList<Pair<ZipEntry,ZipEntry>>(); // children with their parents

		ZipEntry root = getRoot();

		queue.add(new Pair<ZipEntry, ZipEntry>(root, null));

		while (!queue.isEmpty()) {
			Map.Entry<ZipEntry, ZipEntry> item = queue.poll();
			// Breadth-first order returns the .project nearest the top; with a/.project and
			// a/b/.project, the result is container a.
			if (ImportProjectOperation.PROJECT_FILE_NAME.equals(getEntryName(item.getKey())))
				return item.getValue();

			List<ZipEntry> children = getChildEntries(item.getKey());
			if (children != null)
				for (ZipEntry child : children)
					queue.add(new Pair<ZipEntry, ZipEntry>(child, item.getKey()));
		}
		// Reached when the archive holds no .project at any depth.
		return null;
	}

	/**
	 * Creates a zip entry for the given path. If the entry already exists, this is a no-op. Otherwise
	 * the new entry is registered with its parent container, which is looked up by path.
	 */
	private void createContainer(IPath containerPath) {
		if (containersByPath.containsKey(containerPath))
			return;
		ZipEntry parentContainer;
		// Single-segment folders attach to the root; deeper ones find their parent in the map,
		// which the ascending loop in initialize has already filled.
		if (containerPath.segmentCount() == 1)
			parentContainer = rootEntry;
		else
			parentContainer = containersByPath.get(containerPath.removeLastSegments(1));
		ZipEntry newEntry = new ZipEntry(containerPath.toString());
		containersByPath.put(containerPath, newEntry);
		addToChildren(parentContainer, newEntry);
	}

	private void addToChildren(ZipEntry parentContainer, ZipEntry newEntry) {
		List<ZipEntry> children = childrenByEntry.get(parentContainer);
		if (children == null) {
			children = new ArrayList<ZipEntry>();
			childrenByEntry.put(parentContainer, children);
		}
		children.add(newEntry);
	}

	/** Registers a ZipEntry representing a file
	 *  as a child of the appropriate parent folder. */
	private void createFile(ZipEntry entry) {
		IPath path = new Path(entry.getName());
		ZipEntry parentContainer;
		// Same parent rule as createContainer, applied to the path without the file name.
		if (path.segmentCount() == 1)
			parentContainer = rootEntry;
		else
			parentContainer = containersByPath.get(path.removeLastSegments(1));
		addToChildren(parentContainer, entry);
	}

	/* ======================= Basic access methods ======================= */

	public List<ZipEntry> getChildEntries(ZipEntry entry) {
		// Gives null, not an empty list, for files and for any entry with no children.
		return childrenByEntry.get(entry);
	}

	public InputStream openEntryStream(ZipEntry entry) throws CoreException {
		try {
			return zipFile.getInputStream(entry);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.velmetia.umllab", e.getMessage(), e));
		}
	}

	public String getEntryPath(ZipEntry entry) {
		return entry.getName();
	}

	public String getEntryName(ZipEntry entry) {
		if (entry.equals(rootEntry))
			return entry.getName(); // the root entry "/" has no last segment
		return new Path(entry.getName()).lastSegment();
	}

	public boolean isEntryFolder(ZipEntry entry) {
		return entry.isDirectory();
	}

	/* ======================= Utility methods ============================= */

	public ZipEntry getRoot() {
		return rootEntry;
	}

	public void applyEntryTimestamp(IFile result, ZipEntry sourceEntry) throws CoreException {
		long timeStamp = sourceEntry.getTime();
		// getTime yields -1 when the entry has no time; zero is skipped too, so the workspace file
		// keeps the time it got on creation.
		if (timeStamp == 0 || timeStamp == -1)
			return;
		result.setLocalTimeStamp(timeStamp);
	}

	/* ============ TreeContentProvider<ZipEntry> implementation ============= */

	@Override
	public String getName(Object element) {
		return getEntryName((ZipEntry) element);
	}

	@Override
	public String getFullPath(Object element) {
		return getEntryPath((ZipEntry) element);
	}

	@Override
	public InputStream getContents(Object element) throws CoreException {
		return openEntryStream((ZipEntry) element);
	}

	@Override
	public List getChildren(Object element) throws CoreException {
		return getChildEntries((ZipEntry) element);
	}

	@Override
	public void copyAttributes(IFile targetFile, Object sourceElement) throws CoreException {
		applyEntryTimestamp(targetFile, (ZipEntry) sourceElement);
	}

	@Override
	public boolean isFolder(Object element) {
		return isEntryFolder((ZipEntry) element);
	}
}
