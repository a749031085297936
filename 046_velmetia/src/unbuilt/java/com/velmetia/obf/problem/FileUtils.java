/*
 * Offers file-system helpers: a recursive delete that refuses roots whose path resolves elsewhere,
 * a channel-based file copy, and conversions between Eclipse workspace IFile handles and
 * java.io.File locations.
 */
package com.velmetia.obf.problem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class FileUtils {

    public static boolean deleteRecursively(File root) {
        // A missing root counts as success, so deleting the same path twice returns true both
        // times.
        if(!root.exists()) {
            return true;
        }
        File canonical;
        try {
            canonical = root.getCanonicalFile();
        } catch (IOException e) {
            return false;
        }
        // The canonical form differs from the absolute one when the path runs through a symbolic
        // link or holds "." or ".." segments; such roots are refused with false.
        if(!canonical.equals(root.getAbsoluteFile())) {
            // skip deleting links
            return false;
        }
        File[] files = canonical.listFiles();

        if(files != null) {
            for(final File file : files) {
                // Each child is deleted directly first, and only a directory that failed to delete
                // is recursed into.
                if(!file.delete()) {
                    if(file.isDirectory()) {
                        deleteRecursively(file);
                    }
                }
            }
        }
        // The result reflects only whether the root itself went away, which fails while any child
        // remains.
        return root.delete();
    }

    public static void copyFile(File sourceFile, File destFile) throws IOException {
        FileChannel source = null;
        FileChannel dest = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            dest = new FileOutputStream(destFile).getChannel();
            long size = source.size();
            long position = 0;
            while(position < size) {
                // transferTo may move fewer bytes than asked, so the loop continues from the new
                // position; for a 10 MB file that first moves 8 MB, the next call asks for the
                // remaining 2 MB.
                position += source.transferTo(position, size - position, dest);
            }
        } finally {
            if(source != null) {
                source.close();
            }
            if(dest != null) {
                dest.close();
            }
        }
    }

    public static File getFileLocation(IFile fileHandle) {
        final IPath location = fileHandle.getLocation();
        // Without a resolved location, the file path is rebuilt from the workspace root plus the
        // full path, e.g. root /ws and /proj/a.txt give /ws/proj/a.txt.
        if(location == null) {
            IPath wsLocation = fileHandle.getWorkspace().getRoot().getLocation();
            if(wsLocation != null) {
                File fsRoot = wsLocation.toFile();
                return new File(fsRoot, fileHandle.getFullPath().toOSString());
            } else {
                // no active workspace at all
                return null;
            }
        } else {
            return location.toFile();
        }
    }

    public static IFile[] findWorkspaceFiles(File absolutePath) {
        String pathString = absolutePath.getAbsolutePath(); 
        IWorkspaceRoot rootHandle = ResourcesPlugin.getWorkspace().getRoot();
        IPath path = new Path(pathString);
        return rootHandle.findFilesForLocation(path);
    }

}
