package com.velmetia.obf.mylyn.tester;

import com.velmetia.obf.focus.FocusDiagramUtil;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.ui.IEditorPart;

/**
 * Contributes the following properties to the property tester:<p/>
 *
 * <UL>
 *   <LI><code>contextDiagram</code> (boolean) -- if the given editor is for a context diagram</LI>
 *   <LI><code>focused</code> (boolean) -- if the given editor diagram is currently focused</LI>
 *   <LI><code>extendFocus</code> (boolean) -- if the given editor diagram is using the Extend
 *       Focus rather than the strict Focus setting</LI>
 * </UL>
 */
public class EditorPartTester extends PropertyTester {
    /**
     * Receivers that are not editor parts fail every property.
     */
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        if (!(receiver instanceof IEditorPart)) {
            return false;
        }

        IEditorPart part = (IEditorPart) receiver;

        // A missing or non-Boolean expected value is treated as false, so the test then passes
        // when the property is false. Strings are not parsed here.
        boolean expected = expectedValue instanceof Boolean ? ((Boolean)expectedValue) : false;

        if ("contextDiagram".equals(property)) {
            return FocusDiagramUtil.isContextDiagram(part) == expected;
        } else if ("focused".equals(property)) {
            return FocusDiagramUtil.isFocused(part) == expected;
        } else if ("extendFocus".equals(property)) {
            return FocusDiagramUtil.isExtendFocus(part) == expected;
        }

        return false;
    }
}
