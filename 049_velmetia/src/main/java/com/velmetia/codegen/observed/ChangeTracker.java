/*
 * Hands the element ranges generated for each file to the change store and the generation
 * registry, either at once or batched. In immediate mode, track registers the ranges' qualified
 * names against their resource and commits them straight away. Otherwise track only queues the
 * ranges per file, and flushPending later registers the names, refreshes and registers links in
 * the linking facade, and commits every queued file.
 */
package com.velmetia.codegen.observed;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import com.velmetia.obf.store.ChangeStore;
import com.velmetia.obf.store.StoreHolder;
import com.velmetia.obf.files.FileUtil;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.linking.LinkingPlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.NamedElement;

public class ChangeTracker {

  /**
   * When true, every track call commits at once and the pending map stays empty, so flushPending
   * finds nothing to do.
   */
  private final boolean immediate;

  /**
   * Insertion-ordered, so flushPending commits files in the order they were tracked; tracking the
   * same file again replaces its earlier stack.
   */
  private final Map<IFile, Stack<ElementRange>> pendingByFile = new LinkedHashMap<>();

  public ChangeTracker(boolean immediate) {
    this.immediate = immediate;
  }

  public void track(IFile file, Stack<ElementRange> elementRanges) {
    if (this.immediate) {
      final Set<String> names = new LinkedHashSet<>();
      collectNames(elementRanges, names);

      ChangeStore cstore = StoreHolder.getInstance().getChangeStore();
      // The resource is taken from the first range whose element is an EObject with a resource; it
      // is null if no element has one.
      final Resource res = findResource(elementRanges);
      // register the observed FQNs
      cstore.addQualifiedNames(res, names);
      commit(file, elementRanges);
    } else {
      this.pendingByFile.put(file, elementRanges);
    }
  }

  private Resource findResource(Collection<ElementRange> ranges) {
    for (ElementRange range : ranges) {
      Object element = range.getElement();
      if (element instanceof EObject) {
        Resource res = ((EObject) element).eResource();
        if (res != null) {
          return res;
        }
      }
    }
    return null;
  }

  /**
   * Only NamedElement ranges with a non-null qualified name contribute; the set drops duplicates
   * and keeps first-seen order.
   */
  private void collectNames(Stack<ElementRange> elementRanges, Set<String> names) {
    for (ElementRange range : elementRanges) {
      Object element = range.getElement();
      if (element instanceof NamedElement) {
        String qname = ((NamedElement) element).getQualifiedName();
        if (qname != null) {
          names.add(qname);
        }
      }
    }
  }

  /**
   * The change store gets the ranges under the file's store key; the generation registry files
   * them under the resource of their first UML element.
   */
  private void commit(IFile key, Stack<ElementRange> elementRanges) {
    ChangeStore cstore = StoreHolder.getInstance().getChangeStore();
    final ObservedFolders genReg = CodegenPlugin.getDefault().getGenerationRegistry();
    cstore.putRanges(FileUtil.toStoreKey(key), elementRanges);
    genReg.saveChanges(key, elementRanges);
  }

  public void flushPending() {
    {
      final Set<String> names = new LinkedHashSet<>();
      // Names from all pending files are merged first, so each resource below receives the full
      // set, not only the names from its own file.
      for (Stack<ElementRange> changes : this.pendingByFile.values()) {
        collectNames(changes, names);
      }

      final ChangeStore cstore = StoreHolder.getInstance().getChangeStore();
      for (Stack<ElementRange> changes : this.pendingByFile.values()) {

        final Resource resource = findResource(changes);
        // register all observed FQNs for this resource
        cstore.addQualifiedNames(resource, names);
        // and drop their links to the code ranges of the previous generation before the new ranges are linked
        LinkingPlugin.getInstance().getFacade().refreshLinks(resource, names);
      }
    }
    for (Map.Entry<IFile, Stack<ElementRange>> pendingEntry : this.pendingByFile.entrySet()) {
      commit(pendingEntry.getKey(), pendingEntry.getValue());
      // the linking's range collection handler links the file's ranges to their elements
      LinkingPlugin.getInstance().getFacade().registerCollection(FileUtil.toStoreKey(pendingEntry.getKey()), pendingEntry.getValue());
    }
  }

  /**
   * flushPending does not empty the pending map; only this does, so without it a later flush
   * commits the same files again.
   */
  public void clear() {
    this.pendingByFile.clear();
  }
}
