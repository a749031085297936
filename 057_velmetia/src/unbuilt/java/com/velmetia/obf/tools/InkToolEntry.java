/*
 * Palette entry for InkTool that uses one message as both label and description and one icon for
 * both sizes; createTool builds the tool directly.
 */
package com.velmetia.obf.tools;

import org.eclipse.gef.Tool;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.jface.resource.ImageDescriptor;

import com.velmetia.diagrams.editor.EditorMessages;

public class InkToolEntry extends ToolEntry
{
    public InkToolEntry(ImageDescriptor icon)
    {
        super(EditorMessages.InkTool_0, EditorMessages.InkTool_0, icon, icon, InkTool.class);
    }

    @Override
    public Tool createTool()
    {
        return new InkTool();
    }
}
