package com.velmetia.obf.importing;

import java.io.InputStream;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * A content provider for objects which know what a tree of arbitrary contents looks like.
 */
public interface TreeContentProvider<T> {
    /**
     * May return null for elements without children, as ZipTreeProvider does for files;
     * TreeImporter only asks folders.
     */
    public List<T> getChildren(T element) throws CoreException;
    /**
     * TreeImporter splits this path into segments and drops as many leading segments as the root
     * path has.
     */
    public String getFullPath(T element);
    public boolean isFolder(T element);
    public InputStream getContents(T element) throws CoreException;
    public String getName(T element);
    /** Copies all relevant attributes (e.g. timestamp) from the source element to the target element. */
    public void copyAttributes(IFile targetFile, T sourceElement) throws CoreException;
}
