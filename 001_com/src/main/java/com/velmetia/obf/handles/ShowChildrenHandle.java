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
        // Tentacle slot 1 places this handle first, one icon width right of the reference point.
        setLocator(new TentacleLocator(owner.getFigure(), 1));
    }
    @Override
    public int getIndex() {
        return INDEX;
    }

}
