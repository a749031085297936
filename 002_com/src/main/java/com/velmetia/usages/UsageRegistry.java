/*
 * Store of usages keyed by UML element and grouped by file: usages are registered per element,
 * dropped per file and read back per element, with an enabled flag.
 */
package com.velmetia.usages;

import com.velmetia.language.Usage;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.uml2.uml.Element;

public interface UsageRegistry {

    public void registerUsages(Map<Element, List<Usage>> usages);

    public void removeFiles(Collection<IFile> modifiedFiles);

    public void setEnabled(boolean enabled);

    public boolean isEnabled();

    public Map<IFile, List<Usage>> getUsages(Element element);

}
