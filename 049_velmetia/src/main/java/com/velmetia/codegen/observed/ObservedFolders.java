package com.velmetia.codegen.observed;

import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.obf.uml.ElementUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;

/**
 * Container which manages the observed folders as well as the {@link ElementRange}s created when
 * generating code from the model.
 * <p>
 * Observed folders are persisted per UML Package.
 * </p>
 */
public class ObservedFolders {

  /**
   * Property key for the observedFolders property in a UML package's profile.
   */
  public static final String OBSERVED_FOLDERS = "observedFolders";

  /**
   * Old namespace for the observedFolders property.
   * <p>
   * It is still passed when reading the property in {@link #getObservedFolders(Element)} and
   * {@link #setObservedFolders(Element, List)}; new values are always written to the current
   * namespace.
   * </p>
   */
  @Deprecated
  private static final String LEGACY_NAMESPACE =
      "http://www.vendor.example/umllab/codegen/observedFolders";

  /**
   * Holds one ChangeIndex per model resource.
   */
  private final ChangeCache cache = new ChangeCache();

  public void saveChanges(IFile forFile, List<ElementRange> elementRanges) {
    // The resource comes from the first range whose element is a UML Element; if no range has one,
    // the ranges are dropped.
    Resource resource = resourceOf(elementRanges);
    if (resource != null) {
      cacheFor(resource).putChanges(forFile, elementRanges);
    }
  }

  public ElementRange findChange(IFile orResource, int position, Package in) {
    Resource resource = in.eResource();
    // A package outside any resource has no index, so no range is found.
    if (resource == null) {
      return null;
    }
    return cacheFor(resource).findChangeAt(orResource, position);
  }

  public Element findElement(IFile orResource, int position, Package in) {
    ElementRange range = findChange(orResource, position, in);
    if (range != null) {
      Object element = range.getElement();
      // Ranges whose element is not a UML Element yield null, the same as no match.
      if (element instanceof Element) {
        return (Element) element;
      }
    }
    return null;
  }

  private Resource resourceOf(List<ElementRange> changes) {
    for (ElementRange range : changes) {
      Object element = range.getElement();
      if (element instanceof Element) {
        return ((Element) element).eResource();
      }
    }
    return null;
  }

  private ChangeIndex cacheFor(Resource resource) {
    // The cast requires the cache to hold a ChangeIndex for this resource.
    return this.cache.lookup(resource, ChangeIndex.class).getValue();
  }

  /**
   * Retrieves a list of the observed folders which are stored at the package of the supplied
   * element.
   *
   * @param element
   *          a UML element
   * @return A list of path names.
   */
  public static List<String> getObservedFolders(Element element) {
    final Package pack = ElementUtil.getPackage(element);
    if (pack == null) {
      return Collections.emptyList();
    }
    String propValue =
        UmlLabUtil.findAnnotation(pack, false, "http://ns.vendor.example/umllab/codegen",
            LEGACY_NAMESPACE, OBSERVED_FOLDERS);
    // A missing or empty property means no observed folders.
    if (propValue == null || propValue.length() == 0) {
      return Collections.emptyList();
    }
    // Paths are comma separated, so a path containing a comma cannot round-trip; trailing empty
    // entries are dropped by split.
    String[] parts = propValue.split(",");
    // Fixed-size list backed by the array; callers that modify it copy it first.
    return Arrays.asList(parts);
  }

  /**
   * Adds a project or folder to be observed by the code generator.
   * <p>
   * The folders are not stored in memory, but rather as a property of the UML Package.
   * </p>
   *
   * @param folderPath
   *          the Eclipse folder's workspace path
   * @param element
   *          an element of the UML Package storing the folders
   * @throws IllegalArgumentException
   *           if the supplied folder is null.
   */
  public static void addObservedFolder(String folderPath, Element element) {
    if (folderPath == null) {
      throw new IllegalArgumentException();
    }

    final Package pack = ElementUtil.getPackage(element);
    if (pack == null) {
      return;
    }
    // Copied because the list from getObservedFolders cannot grow.
    List<String> observedFolders = new ArrayList<>(getObservedFolders(pack));
    // Duplicates are not stored, and the property is only written when the list changes.
    if (!observedFolders.contains(folderPath)) {
      observedFolders.add(folderPath);
      setObservedFolders(pack, observedFolders);
    }
  }

  /**
   * Removes a folder from the observed folders.
   *
   * @param folderPath
   *          the path string of an Eclipse folder; {@code null} is ignored.
   * @param element
   *          an element of the UML Package storing the folders
   */
  public static void removeObservedFolder(String folderPath, Element element) {
    if (folderPath == null) {
      return;
    }

    final Package pack = ElementUtil.getPackage(element);
    if (pack == null) {
      return;
    }
    List<String> observedFolders = getObservedFolders(pack);
    if (observedFolders == null || observedFolders.isEmpty()) {
      return;
    }
    if (observedFolders.contains(folderPath)) {
      List<String> modified = new ArrayList<>(observedFolders);
      // Removes only the first occurrence.
      modified.remove(folderPath);
      setObservedFolders(pack, modified);
    }
  }

  public static Collection<IFile> getObservedFiles(Package pack) throws CoreException {
    List<String> list = getObservedFolders(pack);
    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    // Containers already entered; keeps a folder nested in another observed folder or project from
    // being walked twice and its files listed twice.
    final Set<IResource> visited = new HashSet<>();
    final ArrayList<IFile> files = new ArrayList<>();
    IResourceVisitor visitor = new IResourceVisitor() {

      @Override
      public boolean visit(IResource resource) throws CoreException {
        switch (resource.getType()) {
        case IResource.FILE:
          files.add((IFile) resource);
          // Files have no children, so there is nothing to recurse into.
          return false;
        case IResource.FOLDER:
        case IResource.PROJECT:
          if (visited.add(resource)) {
            return true; // recurse into child resources
          }
          // fall through
        default:
          return false;
        }
      }

    };
    for (String path : list) {
      IPath folderPath = new Path(path);
      final IContainer container;
      // One segment, e.g. "P", names a project; more, e.g. "P/src", name a folder.
      if (folderPath.segmentCount() > 1) {
        container = root.getFolder(folderPath);
      } else {
        container = root.getProject(path);
      }
      // Inaccessible containers, such as missing or closed ones, are skipped instead of failing.
      if (!visited.contains(container) && container.isAccessible()) {
        container.accept(visitor);
      }
    }
    // No files yields the shared empty list; otherwise an unmodifiable view is returned.
    if (files.isEmpty()) {
      return Collections.emptyList();
    }
    files.trimToSize();
    return Collections.unmodifiableCollection(files);
  }

  private static void setObservedFolders(Element element, List<String> folders) {
    String propValue = null;
    // A null or empty list writes null; otherwise entries are joined with commas, e.g. ["P",
    // "P/src"] becomes "P,P/src".
    if (folders != null && !folders.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      Iterator<String> it = folders.iterator();
      while (it.hasNext()) {
        sb.append(it.next());
        if (it.hasNext()) {
          sb.append(",");
        }
      }
      propValue = sb.toString();
    }

    UmlLabUtil.findAnnotation(element, false, "http://ns.vendor.example/umllab/codegen",
        LEGACY_NAMESPACE, OBSERVED_FOLDERS);

    // Always use the new NS for updates
    UmlLabUtil.setAnnotation(element, propValue, "http://ns.vendor.example/umllab/codegen",
        OBSERVED_FOLDERS);
  }

}
