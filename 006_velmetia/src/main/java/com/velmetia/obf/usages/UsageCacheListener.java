package com.velmetia.obf.usages;

import com.velmetia.obf.targetlanguage.CodeLocation;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.uml2.uml.Element;

/**
 * Implementations listen to a transaction and perform updates of not yet opened files
 **/
public interface UsageCacheListener {

    /**
     * removes the usages for files that have been deleted
     * or for modified files
     */
    public void removeFiles(Collection<IFile> collection);

    /**
     * Adds usage entries to our map
     */
    public void addUsages(Map<Element, List<CodeLocation>> locations);

    /**
     * Set the usage cache to active /inactive
     */
    public void setEnabled(boolean enabled);

    /**
     * @return the enable state of the usage cache
     */
    public boolean isEnabled();

    /**
     * @return a map with usages per file for the given element
     */
    public Map<IFile, List<CodeLocation>> getUsages(Element object);
}
