package com.velmetia.obf.replacetype;

import com.velmetia.obf.quickfix.ActionDescriptor;
import com.velmetia.obf.quickfix.ImageMarkerResolution;

public class ReplaceTypeActionDescriptor extends ActionDescriptor {
    /**
     * Names the resolution class this descriptor provides.
     */
    @Override
    public Class<? extends ImageMarkerResolution> getActionClass() {
        return ReplaceTypeAction.class;
    }
}
