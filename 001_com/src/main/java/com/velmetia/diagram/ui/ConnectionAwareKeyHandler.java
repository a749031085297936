/*
 * Keyboard navigation for a GEF graphical viewer. Pressing ',' or ';' on a ShadowedEditPart steps
 * through that node's connections. Arrow keys move focus to the nearest sibling or connection in
 * that direction, using a strategy from NavigationStrategyRegistry. The cycled node and its
 * connection list persist between key presses and are dropped once focus leaves both the node and
 * its connections.
 */
package com.velmetia.diagram.ui;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.parts.GraphicalViewerKeyHandler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;

import com.velmetia.diagram.ui.NavigationStrategyRegistry.NavigationStrategy;
import com.velmetia.diagrams.editparts.ShadowedEditPart;

public class ConnectionAwareKeyHandler extends GraphicalViewerKeyHandler
{

    // Node whose connections are being cycled through
    private ShadowedEditPart nodeOwner;

    /**
     * Connections of nodeOwner, source connections first and then target connections, built on the
     * first cycle key and reused while focus stays within them.
     */
    private final List<EditPart> connectionCycle = new ArrayList<EditPart>();

    public ConnectionAwareKeyHandler(GraphicalViewer viewer)
    {
        super(viewer);
    }

    @Override
    public boolean keyPressed(KeyEvent event)
    {
        // isConnectionCycleKey runs on every key press and also clears stale cycle state, so it
        // has to come before the other checks.
        if (isConnectionCycleKey(event))
        {
            cycleConnections(event);
            return true;
        }
        else if (event.character == ' ')
        {
            processSelect(event);
            return true;
        }
        else if (event.character == '/' || event.character == '|' || event.character == '\\' || event.character == 28 || event.character == '?')
        {
            // These characters are consumed without action, so the superclass never receives them.
            return true;
        }

        // With ALT held, arrow keys skip directional navigation. When no target exists in a
        // direction, the key also falls through to the superclass.
        if ((event.stateMask & SWT.ALT) == 0)
        {
            switch (event.keyCode)
            {
            case SWT.ARROW_LEFT:
                if (navigateDirection(event, PositionConstants.LEFT))
                    return true;
                break;
            case SWT.ARROW_RIGHT:
                if (navigateDirection(event, PositionConstants.RIGHT))
                    return true;
                break;
            case SWT.ARROW_UP:
                if (navigateDirection(event, PositionConstants.NORTH))
                    return true;
                break;
            case SWT.ARROW_DOWN:
                if (navigateDirection(event, PositionConstants.SOUTH))
                    return true;
                break;
            }
        }
        return super.keyPressed(event);
    }

    /**
     * Accepts ',' or ';' only while focus is on a node or on a connection already in the current
     * cycle. Otherwise the cycle is cleared, so the next cycle key starts fresh from the focused
     * node.
     */
    private boolean isConnectionCycleKey(KeyEvent event)
    {
        boolean accept = event.character == ',' || event.character == ';';
        if (getFocusEditPart() instanceof ShadowedEditPart)
        {
            // Same node - FINE
            return accept;
        }
        else if (getFocusEditPart() instanceof ConnectionEditPart && null != nodeOwner && connectionCycle.contains(getFocusEditPart()))
        {
            // One of the node connections - FINE
            return accept;
        }
        // Otherwise reset the cycle state
        nodeOwner = null;
        connectionCycle.clear();

        return false;
    }

    private void cycleConnections(KeyEvent event)
    {
        GraphicalEditPart gep = getFocusEditPart();
        ShadowedEditPart sowner = nodeOwner;
        // No cycle exists yet, so focus is expected to be a node here, since isConnectionCycleKey
        // lets the key through only for a node or a recorded connection.
        if (sowner == null)
        {
            if (gep instanceof ShadowedEditPart)
            {
                sowner = (ShadowedEditPart) gep;
            }
            else
            {
                throw new RuntimeException();
            }
        }
        else
        {
            // Focus moved to another node, so the old list is discarded and rebuilt below.
            if (gep instanceof ShadowedEditPart && sowner != gep)
            {
                // reset, recalculate
                sowner = (ShadowedEditPart) gep;
                this.nodeOwner = sowner;
                connectionCycle.clear();
            }
        }

        if (nodeOwner == null || connectionCycle.isEmpty())
        {
            // Recalculate the connection cycle for the owner
            this.nodeOwner = sowner;
            connectionCycle.clear();
            connectionCycle.addAll(sowner.getSourceConnections());
            connectionCycle.addAll(sowner.getTargetConnections());
        }

        // ALT reverses the stepping direction.
        boolean forward = (event.stateMask & SWT.ALT) == 0;

        // With the node focused, indexOf gives -1, which is treated as 0. With three connections,
        // forward lands on index 1, and backward gives -1, which is wrapped to (-1 + 3) % 3 = 2.
        int index = connectionCycle.indexOf(gep);
        if (index < 0)
            index = 0;

        if (forward)
        {
            index++;
        }
        else
        {
            index--;
        }

        int size = connectionCycle.size();
        // A node without connections has nothing to cycle through
        if (size == 0)
            return;
        index = (index + size) % size;

        navigateTo(connectionCycle.get(index), event);
    }

    /**
     * The focused figure's anchor is made absolute to match the candidate anchors. Returns false
     * when nothing is found, so the key reaches the superclass.
     */
    private boolean navigateDirection(KeyEvent event, int direction)
    {
        List siblings = getNavigationSiblings();
        GraphicalEditPart actualSelection = getFocusEditPart();
        NavigationStrategy strategy = NavigationStrategyRegistry.getInstance().findStrategy(getFocusEditPart());
        IFigure targetFigure = actualSelection.getFigure();

        Point actualPosition = strategy.getAnchorPoint(targetFigure, direction, true);
        targetFigure.translateToAbsolute(actualPosition);
        GraphicalEditPart next = strategy.findNext(siblings, actualPosition, direction, actualSelection);
        if (next != null)
        {
            navigateTo(next, event);
            return true;
        }
        return false;
    }

    /**
     * Collects the children of the focused part's parent plus their connections, using the source
     * node's parent when a connection is focused. The LinkedHashSet drops a connection seen as one
     * sibling's source and another's target.
     */
    protected List getNavigationSiblings()
    {
        GraphicalEditPart focusPart = getFocusEditPart();
        EditPart viewPart;
        if (focusPart instanceof ConnectionEditPart)
            viewPart = ((ConnectionEditPart) focusPart).getSource().getParent();
        else
            viewPart = focusPart.getParent();

        if (viewPart instanceof GraphicalEditPart)
        {
            Set<EditPart> sibling = new LinkedHashSet<EditPart>();
            List children = viewPart.getChildren();
            sibling.addAll(children);
            for (Object object : children)
            {
                if (object instanceof GraphicalEditPart)
                {
                    GraphicalEditPart gafParent = (GraphicalEditPart) object;
                    sibling.addAll(gafParent.getSourceConnections());
                    sibling.addAll(gafParent.getTargetConnections());
                }
            }
            return new ArrayList(sibling);
        }
        else
        {
            return viewPart.getChildren();
        }
    }
}
