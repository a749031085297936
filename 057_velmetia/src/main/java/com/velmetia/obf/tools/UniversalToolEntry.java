/*
 * Palette entry whose tool is built from the tool class given at construction. The short
 * constructor uses the fixed text "UniversalTool" as both label and description, and one icon for
 * both sizes.
 */
package com.velmetia.obf.tools;

import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Palette entry for the universal tool.
 */
public class UniversalToolEntry extends ToolEntry
{
    public UniversalToolEntry(String label, String shortDesc, ImageDescriptor iconSmall, ImageDescriptor iconLarge, Class<?> toolClass)
    {
        super(label, shortDesc, iconSmall, iconLarge, toolClass);
    }
    
    public UniversalToolEntry(ImageDescriptor icon, Class<?> toolClass)
    {
        super("UniversalTool", "UniversalTool", icon, icon, toolClass);
    }
    
    @Override
    public Tool createTool()
    {
        // Delegates to ToolEntry, which instantiates the configured tool class and applies the
        // entry's tool properties.
        return super.createTool();
    }
}
