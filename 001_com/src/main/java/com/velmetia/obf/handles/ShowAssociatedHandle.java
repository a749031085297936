/*
 * Tooltip handle with fixed index 2 whose icon sits in tentacle slot 3 by default. The second
 * constructor's gap argument is passed on as the slot number.
 */
package com.velmetia.obf.handles;

import com.velmetia.diagram.locators.TentacleLocator;

import org.eclipse.gef.GraphicalEditPart;

public class ShowAssociatedHandle extends DefaultHandle{
    private static final int INDEX = 2;
    public ShowAssociatedHandle(GraphicalEditPart owner) {
        this(owner, 3);
    }
    public ShowAssociatedHandle(GraphicalEditPart owner, int gap) {
        super(owner, "productDesign/ExplorativeBrowsingTentaclesAssociated.gif", "Show associated");
        setLocator(new TentacleLocator(owner.getFigure(), gap));
    }
    @Override
    public int getIndex() {
        return INDEX;
    }

}
