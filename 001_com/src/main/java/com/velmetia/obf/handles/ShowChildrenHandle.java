package com.velmetia.obf.handles;

import com.velmetia.diagram.locators.TentacleLocator;

import org.eclipse.gef.GraphicalEditPart;

public class ShowChildrenHandle extends DefaultHandle{
    private static final int INDEX = 0;
    public ShowChildrenHandle(GraphicalEditPart owner) {
        this(owner, 1);
    }
    public ShowChildrenHandle(GraphicalEditPart owner, int gap) {
        super(owner, "productDesign/ExplorativeBrowsingTentaclesChildren.gif", "Show children");
        // The tentacle slot given by gap places this handle; slot 1 puts it first, one icon width right of the reference point.
        setLocator(new TentacleLocator(owner.getFigure(), gap));
    }
    @Override
    public int getIndex() {
        return INDEX;
    }

}
