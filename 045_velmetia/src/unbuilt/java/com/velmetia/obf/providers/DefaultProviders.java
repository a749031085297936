/*
 * Supplies one lazily created ExtensionBase that holds a ProfileExtension and a DefaultExtensions
 * descriptor, in that order; because the constructor is private, getInstance is the only way to
 * obtain it.
 */
package com.velmetia.obf.providers;

import com.velmetia.obf.extensions.DefaultExtensions;
import com.velmetia.obf.extensions.ExtensionBase;
import com.velmetia.obf.extensions.ExtensionDescriptor;
import com.velmetia.obf.extensions.ProfileExtension;

public class DefaultProviders extends ExtensionBase
{
    private static ExtensionBase instance;

    private DefaultProviders()
    {
       super(new ExtensionDescriptor[] { new ProfileExtension(),
             new DefaultExtensions() });
    }
    
    public static ExtensionBase getInstance()
    {
        if (instance == null)
        {
            instance = new DefaultProviders();
        }
        return instance;
    }
}
