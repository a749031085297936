package com.velmetia.classdiagram.decoration;

import com.velmetia.obf.basefigure.LabelFigure;
import com.velmetia.obf.plugin.Activator;

import org.eclipse.gef.GraphicalEditPart;

/**
 * Basic label figure with a default name.
 * 
 */
public class DefaultNamedLabelFigure extends LabelFigure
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
        getNameLabel().setFont(Activator.getDefault().getFontRegistry().get("fontArialBold9"));
    }

}
