package com.velmetia.obf.roundtrip;

import com.velmetia.licensing.LicenseScope;
import com.velmetia.uml.messages.UmlLabPlugin;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Interface;

/** Filter for Round-Trip-Engineering elements, gated by the license. */
public class RoundTripFilter implements IFilter {

  /**
   * Checks the current license for the round-trip feature and the element type.
   * 
   * @param anElement
   *          The element to be tested (its {@link org.eclipse.uml2.uml.Element} adapter is tested first).
   * @return True if the feature is licensed and the element is a class, interface or package.
   */
  public boolean select(Object anElement) {
    UmlLabPlugin licenseService = UmlLabPlugin.getInstance();
    // The license is checked first, so without the round-trip feature the filter rejects every
    // element.
    if (!licenseService.getSharedState().isLicensed(LicenseScope.FORWARD_ENGINEERING_XPAND)) {
      return false;
    }

    // The Element adapter is tried first. If it is not a class, interface or package, the object
    // itself is tested.
    if (anElement instanceof IAdaptable) {
      Object adapter = ((IAdaptable) anElement).getAdapter(Element.class);
      if (isModelElement(adapter)) {
        return true;
      }
    }

    return isModelElement(anElement);
  }

  private boolean isModelElement(Object anElement) {
    // The UML Class is fully qualified because Class alone would mean java.lang.Class.
    if (anElement instanceof org.eclipse.uml2.uml.Class) {
      return true;
    }

    if (anElement instanceof Interface) {
      return true;
    }

    if (anElement instanceof org.eclipse.uml2.uml.Package) {
      return true;
    }

    return false;
  }
}
