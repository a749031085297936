/*
 * Handles the UML-to-source direction of the link bridge. UML elements other than packages, and
 * stereotyped EObjects, are accepted. Each linked SOURCE range maps to the Java members inside it,
 * or else to the element near its midpoint as a parent; a file with no compilation unit maps to
 * its FileModel. collectElementsInRange bisects the range, probing offsets through elementNear.
 * When more than one element results, collectElements keeps all of them only if one is interesting
 * in the Mylyn context.
 */
package com.velmetia.mylyn.bridge;

import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.LinkRange;
import com.velmetia.mylyn.linking.LinkTaskGroup;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.util.AdapterUtil;

import java.util.Collection;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.ISourceReference;
import org.eclipse.jdt.core.ITypeRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.mylyn.context.core.AbstractContextStructureBridge;
import org.eclipse.mylyn.context.core.IInteractionContextManager;
import org.eclipse.mylyn.context.core.IInteractionElement;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.util.UMLUtil;

public class UmlSourceBridge extends AbstractBridge {

  @Override
  public String getBridgeId() {
    return "uml2src";
  }

  @Override
  protected Object resolveElement(Object obj) {
    if ((obj instanceof Element)) {
      // UML packages are refused even though they are Elements; an EObject that is not a UML
      // Element is accepted only if UMLUtil finds a stereotype for it.
      return !(obj instanceof Package) ? obj : null;
    }
    if ((obj instanceof EObject)) {
      EObject eobj = (EObject) obj;
      Stereotype steri = UMLUtil.getStereotype(eobj);
      if (steri != null) {
        return obj;
      }
    }
    return null;
  }

  @Override
  protected Collection<Object> collectElements(Object obj, Set<Object> children, Set<Object> parents, LinkTaskGroup context) {
    Collection<Object> elems = super.collectElements(obj, children, parents, context);

    // Zero or one result needs no pruning.
    if (elems.size() > 1) {
      IInteractionContextManager contextManager =
          org.eclipse.mylyn.context.core.ContextCore.getContextManager();
      boolean isInteresting = false;
      for (Object elem : elems) {
        AbstractContextStructureBridge structureBridge =
            org.eclipse.mylyn.context.core.ContextCore.getStructureBridge(elem);
        if (structureBridge != null) {
          String elemHandle = structureBridge.getHandleIdentifier(elem);
          IInteractionElement interactionElement = contextManager.getElement(elemHandle);

          // One interesting result keeps the whole set; an element without a structure bridge or a
          // context entry cannot count.
          if ((interactionElement != null) && (interactionElement.getInterest().isInteresting())) {
            isInteresting = true;
            break;
          }
        }
      }
      // Without any interesting candidate only the first one is kept
      if (!isInteresting) {
        // elems is one of the sets passed in, so it is pruned in place; with the ordered sets from
        // getRelatedObjects, first means first inserted.
        Object firstElement = elems.iterator().next();
        elems.clear();
        elems.add(firstElement);
      }
    }

    return elems;
  }

  @Override
  protected void collectFromDescriptor(LinkEnd descriptor, Set<Object> children, Set<Object> parents, LinkTaskGroup context) {
    switch (descriptor.getType()) {
      case SOURCE:
        if ((descriptor instanceof LinkRange)) {
          LinkRange sourceLocation = (LinkRange) descriptor;

          // A null compilation unit means the file is not Java source, so it is mapped through its
          // FileModel adapter instead.
          ICompilationUnit compUnit = JavaCore.createCompilationUnitFrom(sourceLocation.getFile());
          if (compUnit != null) {
            int offsetStart = sourceLocation.getStart();
            int offsetEnd = sourceLocation.getEnd();

            IJavaElement parent = null;
            try {
              // Members found inside the range settle this end, so no parent is added for it.
              boolean foundContained = collectElementsInRange(compUnit, offsetStart, offsetEnd, children);
              if (foundContained) {
                return;
              }

              int offsetMidpoint = (offsetStart + offsetEnd) / 2;
              // The fallback probe starts at the midpoint with a radius of half the range,
              // uncapped; for a range from 100 to 140 it tries 120, then 121 and 119, and so on
              // out to 140 and 100.
              parent = elementNear(compUnit, offsetMidpoint, offsetMidpoint - offsetStart);
            }
            catch (JavaModelException ignored) {}

            // A model exception or no nearby element falls back to the unit's primary element, or
            // to the unit itself.
            if (parent == null) {
              parent = compUnit.getPrimaryElement();
              if (parent == null) {
                parent = compUnit;
              }
            }

            parents.add(parent);
          } else {
            FileModel mappedElement =
                AdapterUtil.getAdapter(sourceLocation.getFile(), FileModel.class);
            if (mappedElement != null) {
              children.add(mappedElement);
            }
          }
        }
    }
  }

  /**
   * Only members and type roots become children; other source references, such as import
   * declarations, still count as contained but add no child.
   */
  private boolean isMemberOrTypeRoot(IJavaElement javaElement) {
    return ((javaElement instanceof IMember)) || ((javaElement instanceof ITypeRoot));
  }

  // Recursively collects members whose source range lies within the given offsets
  private boolean collectElementsInRange(ICompilationUnit compUnit, int offsetStart, int offsetEnd, Set<Object> children) throws JavaModelException {
    // A range of three characters or fewer ends the recursion with nothing found, which also
    // bounds the splitting.
    if (offsetEnd - offsetStart <= 3) {
      return false;
    }
    int offsetMidpoint = (offsetStart + offsetEnd) / 2;
    // The tolerance is half the range, capped at 5; for a range from 100 to 140 the midpoint is
    // 120 and the tolerance is 5.
    int offsetContext = Math.min(offsetMidpoint - offsetStart, 5);

    IJavaElement javaElement = elementNear(compUnit, offsetMidpoint, offsetContext);
    boolean foundContained;
    if ((javaElement != null) && ((javaElement instanceof ISourceReference))) {
      ISourceRange sourceRange = ((ISourceReference) javaElement).getSourceRange();
      int offsetStartElement = sourceRange.getOffset();
      int offsetEndElement = offsetStartElement + sourceRange.getLength();

      int elementStartDiff = offsetStartElement - offsetStart;
      int elementMidpointDiff = offsetEndElement - offsetEnd;

      // The element qualifies when it starts less than the tolerance before the range and ends
      // less than the tolerance after it; an element from 98 to 130 in a range from 100 to 140
      // gives diffs of -2 and -10, so it is added and the tail from 130 to 140 is searched.
      if (elementStartDiff > -offsetContext) {
        foundContained = false;
        if (elementMidpointDiff < offsetContext) {
          foundContained = true;

          if (isMemberOrTypeRoot(javaElement)) {
            children.add(javaElement);
          }
        }
        // An element starting the tolerance or more inside the range leaves a gap before it, which
        // is searched from offsetStart up to just before the element.
        if (elementStartDiff >= offsetContext) {
          foundContained |= collectElementsInRange(compUnit, offsetStart, offsetStartElement - 1, children);
        }
      } else {
        // An element starting at least the tolerance before the range does not qualify, so the
        // left half is searched instead.
        foundContained = collectElementsInRange(compUnit, offsetStart, offsetMidpoint - 1, children);
      }

      // An element ending before the range end leaves the tail after it to search. One ending
      // the tolerance or more past the end hands over the right half.
      if (elementMidpointDiff < offsetContext) {
        if (elementMidpointDiff < 0) {
          foundContained |= collectElementsInRange(compUnit, offsetEndElement, offsetEnd, children);
        }
      } else {
        foundContained |= collectElementsInRange(compUnit, offsetMidpoint + 1, offsetEnd, children);
      }
    } else {
      // With no source element near the midpoint, both halves are searched and the midpoint itself
      // is skipped.
      foundContained = collectElementsInRange(compUnit, offsetStart, offsetMidpoint - 1, children);
      foundContained |= collectElementsInRange(compUnit, offsetMidpoint + 1, offsetEnd, children);
    }
    return foundContained;
  }

  // Looks for an element at the offset, widening the search up to offsetContext in both directions
  private IJavaElement elementNear(ICompilationUnit compUnit, int offsetStart, int offsetContext) throws org.eclipse.jdt.core.JavaModelException {
    // Probes the offset, then +1 and -1, then +2 and -2, out to offsetContext, so the higher
    // offset wins at equal distance; a context of zero or less tries only the offset itself.
    IJavaElement javaElement = compUnit.getElementAt(offsetStart);
    if (javaElement == null) {
      int i = 1;
      while ((i <= offsetContext) && (javaElement == null)) {
        javaElement = compUnit.getElementAt(offsetStart + i);
        if (javaElement == null) {
          javaElement = compUnit.getElementAt(offsetStart - i);
        }
        i++;
      }
    }
    return javaElement;
  }
}
