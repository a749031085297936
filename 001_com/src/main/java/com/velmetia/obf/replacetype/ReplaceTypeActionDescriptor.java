/*
 * Links the quick-fix framework to ReplaceTypeAction by returning that class from
 * getQuickFixClass.
 */
package com.velmetia.obf.replacetype;

import com.velmetia.obf.identifierfix.ElementQuickFix;
import com.velmetia.obf.identifierfix.ElementQuickFixFactory;

public class ReplaceTypeActionDescriptor extends ElementQuickFixFactory {
    @Override
    public Class<? extends ElementQuickFix> getQuickFixClass() {
        return ReplaceTypeAction.class;
    }
}
