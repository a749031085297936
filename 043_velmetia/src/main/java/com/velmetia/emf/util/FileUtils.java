/*
 * Static helpers for local files and their Eclipse workspace counterparts: recursive deletion,
 * channel-based copying, and mapping between an IFile and a java.io.File in either direction.
 */
package com.velmetia.emf.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class FileUtils {
	/**
	 * Returns true for a path that does not exist. Otherwise the result is that of deleting the
	 * given file itself, so a directory that still has children after the loop yields false.
	 */
	public static boolean deleteRecursively(File file) {
		if (!file.exists()) {
			return true;
		}

		File canonicalFile;
		try {
			canonicalFile = file.getCanonicalFile();
		} catch (IOException e1) {
			return false;
		}
		// refuse to follow symbolic links or other aliased paths
		if (!canonicalFile.equals(file.getAbsoluteFile())) {
			return false;
		}

		File[] listFiles = canonicalFile.listFiles();
		if (listFiles != null) {
			for (File child : listFiles) {
				// Each child is first deleted directly. Only a directory whose plain delete fails,
				// such as a non-empty one, is descended into, and the result of the recursive call
				// is not checked.
				if (!child.delete() && child.isDirectory()) {
					deleteRecursively(child);
				}
			}
		}

		return file.delete();
	}

	public static void copyFile(File file, File newFile) throws IOException {
		FileChannel source = new FileInputStream(file).getChannel();
		FileChannel destination = null;
		destination = new FileOutputStream(newFile).getChannel();
		try {
			long size = source.size();
			long position = 0;
			while (position < size) {
				// transferTo may move fewer bytes than requested, so the position advances by the
				// returned count until the whole size is copied.
				position += source.transferTo(position, size - position, destination);
			}
		}
		finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}
	}

	public static File getFileLocation(IFile file) {
		IPath location = file.getLocation();
		if (location == null) {
			// Without a location of its own, the path is rebuilt under the workspace root; for
			// example, root /ws and full path /proj/a.txt give /ws/proj/a.txt. The result is null
			// when the root has no location either.
			location = file.getWorkspace().getRoot().getLocation();
			if (location != null) {
				File files = location.toFile();
				return new File(files, file.getFullPath().toOSString());
			}
			return null;
		}
		else {
			return location.toFile();
		}
	}

	public static IFile[] findFilesForFile(File file) {
		String path = file.getAbsolutePath();
		return ResourcesPlugin.getWorkspace().getRoot().findFilesForLocation(new Path(path));
	}
}
