package com.velmetia.classdiagram.decoration;

import com.velmetia.obf.figures.NameLabelFigure;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

import org.eclipse.gef.GraphicalEditPart;

/**
 * Basic label figure with a default name.
 * 
 */
public class DefaultNamedLabelFigure extends NameLabelFigure
{

    /**
     * Constructs new instace with default name.
     * 
     * @param owner
     *            the owner of the new figure.
     */
    public DefaultNamedLabelFigure(GraphicalEditPart owner)
    {
    	// A null name falls back to "noName".
    	this(owner, null);
    }
	
    public DefaultNamedLabelFigure(GraphicalEditPart owner, String defaultName)
    {
        super(owner);

        if (defaultName  == null)
        {
            getNameLabel().setText("noName");
        }
        else
        {
            getNameLabel().setText(defaultName);
        }

        // The font is always taken from the plugin font registry under this key.
        getNameLabel().setFont(DiagramsEditorPlugin.getDefault().getFontRegistry().get("fontArialBold9"));
    }

}
