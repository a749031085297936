package com.velmetia.obf.handles;

import com.velmetia.diagram.locators.TentacleLocator;

import org.eclipse.gef.GraphicalEditPart;

public class ShowParentsHandle extends DefaultHandle{
    private static final int INDEX = 1;
    public ShowParentsHandle(GraphicalEditPart owner) {
        this(owner, 2);
    }

    public ShowParentsHandle(GraphicalEditPart owner, int gap) {
        super(owner, "productDesign/ExplorativeBrowsingTentaclesParents.gif", "Show parents");
        // The default tentacle slot 2 places this handle one icon width plus a 7-pixel gap beyond slot 1.
        setLocator(new TentacleLocator(owner.getFigure(), gap));
    }
    @Override
    public int getIndex() {
        return INDEX;
    }

}
