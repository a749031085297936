/*
 * Decides whether a selected object gets the roundtrip property sections. It requires the
 * FORWARD_ENGINEERING_XPAND license scope, and the object must either be a UML Element or adapt to
 * one.
 */
package com.velmetia.obf.roundtrip;

import com.velmetia.licensing.LicenseScope;
import com.velmetia.uml.messages.UmlLabPlugin;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.uml2.uml.Element;

public class RoundtripFilter implements IFilter {

    public boolean select(Object toTest) {
        if (!UmlLabPlugin.getInstance().getSharedState().isLicensed(LicenseScope.FORWARD_ENGINEERING_XPAND))
            return false;

        if (toTest instanceof IAdaptable) {
            Object element = ((IAdaptable) toTest).getAdapter(Element.class);
            return element != null;
        } else if (toTest instanceof Element) {
            return true;
        }
        return false;
    }

}
