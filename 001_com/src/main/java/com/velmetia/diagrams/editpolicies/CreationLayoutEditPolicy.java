package com.velmetia.diagrams.editpolicies;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.command.CommandFactory;
import com.velmetia.command.SelectVisualElementCommand;
import com.velmetia.command.SetBoundsCommand;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.editparts.AbstractCommentableEditPart;
import com.velmetia.diagrams.editparts.CommentEditPart;
import com.velmetia.editor.commands.CreateRectangleCommand;
import com.velmetia.editor.commands.ElementCommand;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;
import com.velmetia.obf.request.DropRequest2;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.diagram.ui.ElementKind;

/**
 * EditPolicy that manages the layout of {@link DiagramObject}s by first
 * creating the object (using
 * {@link #createNewObjectCommand(Object, DiagramEditor)}) and then setting its
 * constraint before returning the resulting Command.
 */
public abstract class CreationLayoutEditPolicy extends XYLayoutEditPolicy {

    /**
     * Whether a move of children is in progress, in which case only the
     * location of a child is changed.
     */
    protected boolean movingChildren = false;

    /**
     * Single-arg Constructor. Simply sets the internal layout object.
     * 
     * @param layout
     *                the select layout object for this policy. Cannot be
     *                <code>null</code>.
     */
    public CreationLayoutEditPolicy(final XYLayout layout) {
        super();
        // Fail at construction, not later when the layout is first used.
        if (layout == null) {
            throw new NullPointerException("Constructor parameter \"layout\" must not be null."); //$NON-NLS-1$
        }
        setXyLayout(layout);
    }

    /**
     * Obtains a command to create the requested element with
     * {@link #createNewObjectCommand(Object, DiagramEditor)}. If there is one,
     * its constraint is set from the request and a command selecting the new
     * element is attached.
     * 
     * @param request
     *                the create request.
     * @return A command that will create an element contained by the host's
     *         model using the constraint from the request.
     */
    @Override
    protected final Command getCreateCommand(final CreateRequest request) {
        // The cast assumes the XY layout produces Rectangle constraints. This is computed even
        // when no command results.
        final Rectangle constraint = (Rectangle) getConstraintFor(request);

        final DiagramEditor editor = DiagramUtils.getEditorOf(getHost());

        // A null command for an unsupported type makes this method return null, and GEF treats
        // that as creation not being possible.
        ElementCommand command = createNewObjectCommand(request.getNewObjectType(), editor);

        if (command != null) {
            command.setConstraint(constraint);
            // Selection runs as a follow-up, so the new element is selected only after it has been
            // created.
            command.addListener(new SelectVisualElementCommand(editor));
        }

        return command;
    }

    /**
     * Only ElementKind.RECTANGLE is handled here. Subclasses extend this by overriding, and should
     * return null for types they do not create.
     */
    protected ElementCommand<?> createNewObjectCommand(Object requestedObjectType, final DiagramEditor editor) {
        if (requestedObjectType == ElementKind.RECTANGLE) {
            return new CreateRectangleCommand(editor);
        }
        return null;
    }

    /**
     * {@inheritDoc}. Overridden to handle the figure used when reshaping a
     * {@link Shape}.
     */
    @Override
    protected IFigure getSizeOnDropFeedback() {
        // The cast assumes the base feedback figure is a Shape.
        return GhostShapeFactory.getInstance().makeGhostShape((Shape) super.getSizeOnDropFeedback());
    }

    /**
     * Creates a {@link ResizableHandlePolicy} for every child.
     * 
     * @param child
     *                The child EditPart for which an EditPolicy is needed.
     * @return The EditPolicy to be installed on the child.
     */
    @Override
    protected EditPolicy createChildEditPolicy(final EditPart child) {
        // Every call returns a new policy instance, so children never share one.
        return new ResizableHandlePolicy();
    }

    /**
     * Handles drop requests with {@link #createDropCommand(DropRequest2)}.
     */
    @Override
    public Command getCommand(final Request request) {
        // Any request of type "dropRequest" is assumed to be a DropRequest2, and the cast fails
        // otherwise. The string must match the one in getTargetEditPart.
        if (request.getType().equals("dropRequest")) { //$NON-NLS-1$
            return createDropCommand((DropRequest2) request);
        } else {
            return super.getCommand(request);
        }
    }

    /**
     * Creates a command to drop an element from the palette by chaining the
     * commands of all drop handlers.
     * 
     * @param request
     *                the drop request.
     * @return the chained command, or <code>null</code> if there are no drop
     *         handlers.
     */
    protected Command createDropCommand(final DropRequest2 request) {
        // Stays null when no drop handlers are registered. While it is still null, the next
        // handler's command takes its place, so leading null results are skipped.
        Command retVal = null;
        final DiagramEditor editor = DiagramUtils.getEditorOf(getHost());
        for (CommandFactory dropHandler : DiagramsEditorPlugin.getDefault().getDropHandlers()) {
            final Command command = dropHandler.createCommand(request, editor);
            if (retVal == null) {
                retVal = command;
            } else {
                retVal = retVal.chain(command);
            }
        }
        return retVal;
    }

    /**
     * Determines the Editpart that understands the requested transaction. Drop
     * requests are handled by the host.
     * 
     * @param request
     *                The Request for which to get the target.
     */
    @Override
    public EditPart getTargetEditPart(final Request request) {
        EditPart retVal = null;
        if (request.getType().equals("dropRequest")) { //$NON-NLS-1$
            // Drop requests always target the host, never the child under the pointer.
            retVal = getHost();
        } else {
            retVal = super.getTargetEditPart(request);
        }
        return retVal;
    }

    /**
     * Computes the new constraint of a child from the transformed bounds of its
     * figure, keeping the current size for pure moves and enforcing the minimum
     * size for resizes.
     */
    @Override
    protected Object getConstraintFor(final ChangeBoundsRequest request, final GraphicalEditPart child) {

        final IFigure childFigure;

        // Commentable parts are measured by their inner figure, not by their outer figure.
        if (child instanceof AbstractCommentableEditPart) {
            final AbstractCommentableEditPart cp = (AbstractCommentableEditPart) child;
            childFigure = cp.getContentFigure();
        } else {
            childFigure = child.getFigure();
        }

        // PrecisionRectangle keeps fractional values through zoom translation. origRect keeps the
        // untransformed bounds, which the minimum size clamping below uses as its anchor.
        Rectangle rect = new PrecisionRectangle(childFigure.getBounds());
        final Rectangle origRect = rect.getCopy();
        // Convert to absolute coordinates, apply the request's move and resize, convert back, then
        // subtract the layout origin to get layout coordinates.
        childFigure.translateToAbsolute(rect);
        rect = request.getTransformedRectangle(rect);
        childFigure.translateToRelative(rect);
        rect.translate(getLayoutOrigin().getNegated());

        if ((request.getSizeDelta().width == 0) && (request.getSizeDelta().height == 0)) {
            /*
             * The request expresses a change in location with no corresponding
             * change in dimension. In that case, the current size of the child
             * (as represented by it's current constraint) is preserved.
             */
            final Rectangle currentConstraint = getCurrentConstraintFor(child);
            // With no Rectangle constraint available, the transformed size is kept.
            if (currentConstraint != null) {
                rect.setSize(currentConstraint.width, currentConstraint.height);
            }
        } else { // (There was an actual change in size...)

            final Dimension minimumSize = getMinimumSizeFor(child);

            if (rect.width < minimumSize.width) {
                rect.width = minimumSize.width;
                // The clamp keeps the original right edge fixed when the left edge is dragged.
                // Example: x=100, width=80 (right 180), minimum width 50. Dragging the left edge
                // to x=150, width 30 gives width 50 and x=130. When the right edge is dragged, x
                // stays 100 and the figure grows rightward.
                if (rect.x > origRect.right() - minimumSize.width) {
                    rect.x = origRect.right() - minimumSize.width;
                }
            }

            if (rect.height < minimumSize.height) {
                rect.height = minimumSize.height;
                // Same rule for the height: the original bottom edge stays fixed when the top edge
                // is dragged.
                if (rect.y > origRect.bottom() - minimumSize.height) {
                    rect.y = origRect.bottom() - minimumSize.height;
                }
            }
        }

        return getConstraintFor(rect);
    }

    /**
     * Enforces a minimum size of 40x30 on {@link CommentEditPart}s and creates
     * a command setting the location (while moving children) or the bounds.
     * 
     * @param child
     *                the child {@link EditPart} for which the constraint was
     *                computed.
     * @param constraint
     *                the {@link EditPart child}'s constraint to be set.
     * @return the Command to create to proceed.
     */
    @Override
    protected Command createChangeConstraintCommand(final EditPart child, final Object constraint) {
        if ((constraint instanceof Rectangle) && (child instanceof CommentEditPart)) {
            final Rectangle r = (Rectangle) constraint;
            // The constraint object is changed in place. For example, 25x50 becomes 40x50.
            r.setSize(r.width < 40 ? 40 : r.width, r.height < 30 ? 30 : r.height);
        }

        final DiagramEditor editor = DiagramUtils.getEditorOf(getHost());
        final SetBoundsCommand setBoundsCommand = new SetBoundsCommand((DiagramObject) child.getModel(), editor);

        // Moves write only the location, so the stored size is not rewritten by a move.
        if (movingChildren) {
            setBoundsCommand.setLocation(((Rectangle) constraint).getLocation());
        } else {
            setBoundsCommand.setBounds((Rectangle) constraint);
        }
        return setBoundsCommand;
    }

    /**
     * {@inheritDoc}. Overridden to mark that children are being moved, so that
     * the move does not alter the size attributes.
     */
    @Override
    protected Command getMoveChildrenCommand(final Request request) {
        // The flag is read by createChangeConstraintCommand, which runs inside the super call. The
        // finally block clears it even if that call throws.
        movingChildren = true;
        try {
            return super.getMoveChildrenCommand(request);
        } finally {
            movingChildren = false;
        }
    }

    /**
     * Returns the constraint of the child's figure in its parent's layout
     * manager, if that constraint is a {@link Rectangle}.
     * 
     * @param child
     *                The {@link GraphicalEditPart} whose current
     *                {@link Rectangle constraint} is being requested.
     * @return The rectangle representing the current constraint, or
     *         <code>null</code>.
     */
    protected Rectangle getCurrentConstraintFor(final GraphicalEditPart child) {
        final IFigure childFigure = child.getFigure();
        // Assumes the child figure has a parent. Returns null when there is no layout manager or
        // the constraint is not a Rectangle.
        final LayoutManager parentFigureLayoutManager = childFigure.getParent().getLayoutManager();
        if (parentFigureLayoutManager != null) {
            final Object constraint = parentFigureLayoutManager.getConstraint(childFigure);
            if (constraint instanceof Rectangle) {
                return (Rectangle) constraint;
            }
        }
        return null;
    }

}
