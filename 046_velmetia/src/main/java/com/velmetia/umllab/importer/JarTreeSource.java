/*
 * Builds an in-memory folder tree from the flat entry list of a jar or zip archive, under a
 * synthetic "/" root entry. Construction indexes every file entry, creating one synthetic folder
 * entry for each ancestor path and linking each entry under its parent. Directory entries stored
 * in the archive are ignored, so folders come only from the paths of files. findProjectEntry
 * searches this tree breadth first for .project and returns the folder that holds it, which
 * ProjectImportOperation then uses as the import root. Reads go through the real archive entries.
 */
package com.velmetia.umllab.importer;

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

/**
 * A {@link TreeSource} that operates on a Jar file, opened through a
 * {@link JarURLConnection}. It provides an extra method to find the
 * {@link ZipEntry} for the root folder of a project.
 * 
 */
public class JarTreeSource implements TreeSource<ZipEntry> {

	private final ZipFile zipFile;
	/**
	 * Synthetic root and parent of all single-segment paths. getEntryName returns "/" for it, so
	 * it never matches a file name.
	 */
	private final ZipEntry rootEntry = new ZipEntry("/"); //$NON-NLS-1$
	/**
	 * Maps the root and the synthetic folders to their children in archive order. File entries
	 * have no list of their own, so childrenOf returns null for them.
	 */
	private final Map<ZipEntry, List<ZipEntry>> childrenByEntry;
	/**
	 * Folder path to its synthetic entry. Each folder path gets exactly one entry because
	 * registerPath skips paths already present.
	 */
	private final Map<IPath, ZipEntry> entriesByPath;

	public JarTreeSource(URI uri) throws CoreException {
		this(openJar(uri));
	}

	public JarTreeSource(ZipFile zipFile) {
		this.zipFile = zipFile;
		this.childrenByEntry = new HashMap<ZipEntry, List<ZipEntry>>(1000);
		this.entriesByPath = new LinkedHashMap<IPath, ZipEntry>();

		// The whole archive is indexed here, before any lookup.
		initialize();
	}

	private static ZipFile openJar(URI uri) throws CoreException {
		try {
			// The URI must open a JarURLConnection. Any other scheme fails the cast with a
			// ClassCastException rather than a CoreException.
			return ((JarURLConnection) uri.toURL().openConnection()).getJarFile();
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.velmetia.umllab", e.getMessage(), e));
		}
	}

	private void initialize() {
		Enumeration<? extends ZipEntry> entries = this.zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (!entry.isDirectory()) {
				IPath path = new Path(entry.getName()).addTrailingSeparator();
				int segmentCount = path.segmentCount();

				// Register parent folders - skip the first; it's the root('/'),
				// which cannot be registered
				for (int skip = 1; skip < segmentCount; skip++) {
					// Ancestors are registered shallowest first, so each parent is already indexed
					// when registerPath looks it up. For "a/b/c.txt" (three segments) this
					// registers "a" and then "a/b".
					registerPath(path.uptoSegment(skip));
				}

				// Register each file itself
				registerEntry(entry);
			}
		}
	}

	/**
	 * The search is breadth first, so a .project at a shallower depth wins over deeper ones. The
	 * result is the root entry when .project sits at the archive top, and null when the archive
	 * has none.
	 */
	public ZipEntry findProjectEntry() {
		Queue<Pair<ZipEntry, ZipEntry>> queue = new LinkedList<Pair<ZipEntry, ZipEntry>>();

		// Entry holds the current tree node, and its parent
		ZipEntry root = getRootEntry();
		queue.add(new Pair<ZipEntry, ZipEntry>(root, null));

		// Do a breadth-first traversal and stop as soon as the project file is
		// found
		while (!queue.isEmpty()) {
			Map.Entry<ZipEntry, ZipEntry> entry = queue.poll();
			if (ProjectImportOperation.PROJECT_FILE.equals(getEntryName(entry.getKey()))) {
				return entry.getValue();
			}
			// File entries give null here and add nothing to the queue.
			List<ZipEntry> children = childrenOf(entry.getKey());
			if (children != null) {
				for (ZipEntry child : children) {
					queue.add(new Pair<ZipEntry, ZipEntry>(child, entry.getKey()));
				}
			}
		}
		return null;
	}

	/**
	 * Adds a folder entry once and attaches it to its parent folder, or to the root when the path
	 * has a single segment.
	 */
	private void registerPath(IPath path) {
		if (entriesByPath.containsKey(path)) {
			return;
		}

		ZipEntry parent;
		if (path.segmentCount() == 1) {
			parent = this.rootEntry;
		} else {
			parent = entriesByPath.get(path.removeLastSegments(1));
		}
		// A new entry built from the path string, not an archive entry, so it carries no data to
		// read.
		ZipEntry entry = new ZipEntry(path.toString());
		entriesByPath.put(path, entry);
		linkChild(parent, entry);
	}

	private void linkChild(ZipEntry parent, ZipEntry child) {
		List<ZipEntry> siblings = childrenByEntry.get(parent);
		if (siblings == null) {
			siblings = new ArrayList<ZipEntry>();
			childrenByEntry.put(parent, siblings);
		}
		siblings.add(child);
	}

	/**
	 * Links the original archive entry, the one zipFile can read, under its folder or under the
	 * root for a top-level file.
	 */
	private void registerEntry(ZipEntry entry) {
		IPath path = new Path(entry.getName());
		ZipEntry parent;

		if (path.segmentCount() == 1) {
			// A file in the root directory
			parent = this.rootEntry;
		} else {
			parent = entriesByPath.get(path.removeLastSegments(1));
		}

		linkChild(parent, entry);
	}

	public List<ZipEntry> childrenOf(ZipEntry entry) {
		return childrenByEntry.get(entry);
	}

	public InputStream openStream(ZipEntry entry) throws CoreException {
		try {
			return zipFile.getInputStream(entry);
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, "com.velmetia.umllab", e.getMessage(), e));
		}
	}

	public String getEntryPath(ZipEntry entry) {
		return entry.getName();
	}

	/**
	 * Returns "/" for the root and the last path segment for any other entry. For example,
	 * "a/b/c.txt" gives "c.txt".
	 */
	public String getEntryName(ZipEntry entry) {
		if (entry.equals(rootEntry)) {
			return entry.getName();
		}
		return new Path(entry.getName()).lastSegment();
	}

	public boolean isDirectoryEntry(ZipEntry entry) {
		return entry.isDirectory();
	}

	public ZipEntry getRootEntry() {
		return rootEntry;
	}

	/**
	 * Only the time is copied, since archive entries carry no file attributes here. getTime
	 * returns -1 when unset, and 0 is skipped as well.
	 */
	public void copyAttributes(IFile target, ZipEntry sourceFile) throws CoreException {
		long timestamp = sourceFile.getTime();
		if (timestamp != 0 && timestamp != -1) {
			target.setLocalTimeStamp(timestamp);
		}
	}

	@Override
	public String getLocation(ZipEntry node) {
		return getEntryPath(node);
	}

	@Override
	public InputStream openContent(ZipEntry node) throws CoreException {
		return openStream(node);
	}

	@Override
	public void applyMetadata(IFile target, ZipEntry node) throws CoreException {
		copyAttributes(target, node);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List getChildren(ZipEntry node) throws CoreException {
		return childrenOf(node);
	}

	@Override
	public boolean isContainer(ZipEntry node) {
		return isDirectoryEntry(node);
	}

	@Override
	public String getDisplayName(ZipEntry node) {
		return getEntryName(node);
	}

}
