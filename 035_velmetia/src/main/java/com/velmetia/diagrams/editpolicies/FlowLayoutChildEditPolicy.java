package com.velmetia.diagrams.editpolicies;

import com.velmetia.diagrams.TextContainer;
import com.velmetia.command.ListenerRegistry;
import com.velmetia.command.SelectVisualElementCommand;
import com.velmetia.command.SetVisibilityCommand;
import com.velmetia.obf.modelcommands.CreateParameterCommand;
import com.velmetia.editor.commands.CreateCommentCommand;
import com.velmetia.obf.diagram.ElementTypeIcons;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagram.ui.ElementKind;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.editparts.OperationEditPart;
import com.velmetia.obf.editparts.ParameterEditPart;
import com.velmetia.diagrams.figures.NameCompartment;
import com.velmetia.editparts.layout.OrientedStackLayout;
import com.velmetia.obf.umlcommands.AddParameterCommand;
import com.velmetia.obf.umlcommands.MoveParameterCommand;
import com.velmetia.uml.diagrams.classifier.Operation2;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutManager;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.FlowLayoutEditPolicy;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;

public class FlowLayoutChildEditPolicy extends FlowLayoutEditPolicy {

	/**
	 * @see org.eclipse.gef.editpolicies.FlowLayoutEditPolicy#getLineFeedback()
	 */
	@Override
	protected Polyline getLineFeedback() {
		Polyline line = super.getLineFeedback();
		// The insertion feedback line is drawn in red.
		line.setForegroundColor( ColorConstants.red );
		return line;
	}

	@Override
	protected EditPolicy createChildEditPolicy( EditPart child ) {
		return new SelectionHandlesEditPolicy();
	}

	@Deprecated
	protected boolean isHorizontal() {
		return isLayoutHorizontal();
	}
	
	protected LayoutManager getHostLayoutManager() {
		IFigure hostFigure = getHostFigure();
		// A NameCompartment lays out its children in its contents figure, so that figure's layout
		// decides the flow direction.
		if( hostFigure instanceof NameCompartment ) {
			hostFigure = ((NameCompartment) hostFigure).getContentsFigure();
		}
		return hostFigure.getLayoutManager();
	}

	protected boolean isLayoutHorizontal() {
		LayoutManager laymgr = getHostLayoutManager();
		// A non-null layout manager must be an OrientedStackLayout. A null manager counts as not
		// horizontal.
		if( laymgr != null && (((OrientedStackLayout) laymgr).isHorizontal()) )
			return true;
		return false;
	}

	/**
	 * Creates a diagram node next to the host or a parameter at the insertion
	 * position, depending on the requested object type.
	 */
	@Override
	protected Command getCreateCommand( CreateRequest request ) {
		// A null or unknown object type returns this compound command empty, not null.
		CompoundCommand result = new CompoundCommand();
		DiagramEditor domain = DiagramUtils.getEditorOf( getHost() );
		Object model = getHost().getModel();
		Object objType = request.getNewObjectType();
		if( objType != null ) {
			CreateParameterCommand cmd = null;
			if( objType == ElementKind.COMMENT ) {
				// The host model must be a TextContainer. It is hidden before the new comment is
				// added.
				TextContainer parent = (TextContainer) getHost().getModel();
				SetVisibilityCommand hide = new SetVisibilityCommand( domain, parent, false );
				result.add( hide );
				// place the new node to the right of the host figure
				Rectangle bounds = new Rectangle( getHostFigure().getBounds().getTopRight(), new Dimension( 150, 80 ) ); 
				// The box is moved 10 right and up by half its width, not its height. Example:
				// host top-right (200, 40) gives a 150x80 box at (210, -35).
				bounds.translate( 10, -bounds.width / 2 );
				CreateCommentCommand create = new CreateCommentCommand( domain, parent );
				create.setConstraint( bounds );
				// The comment's target is then hidden and the new comment selected.
				create.addListener( new SetVisibilityCommand( domain, false ) );
				create.addListener( new SelectVisualElementCommand( domain ) );
				result.add( create );
			}
			else if( objType == ElementTypeIcons.parameterIcon && model instanceof Operation2 ) {
				Operation2 ownerModel = (Operation2) model;
				EditPart reference = getInsertionReference( request );
				// The new parameter goes before the reference part: a reference at position 2 gives
				// index 2. When the reference is not among the children, -1 is passed unchanged.
				int index = getHost().getChildren().indexOf(reference);
				cmd = new CreateParameterCommand( domain, ownerModel, index );
				result.add( cmd );
			}
			// cmd is set only in the parameter branch, so only a new parameter is selected here.
			if( cmd != null && cmd instanceof ListenerRegistry ) {
				((ListenerRegistry) cmd).addListener( new SelectVisualElementCommand( domain ) );
			}
		}
		return result;
	}

	@Override
	protected Command createAddCommand( EditPart child, EditPart after ) {
		AddParameterCommand cmd = null;
		if( child instanceof ParameterEditPart ) {
			ParameterEditPart part = (ParameterEditPart) child;
			DiagramEditor domain = DiagramUtils.getEditorOf( part );
			Operation owner = (Operation) DiagramUtils.getModelElementOf( getHost() );
			Parameter gen = (Parameter) DiagramUtils.getModelElementOf( part );
			// With no 'after' part, the parameter is added without an index. Otherwise the index
			// is the position of 'after' among its siblings: 'after' at position 1 gives index 1.
			if( after == null ) {
				cmd = new AddParameterCommand( domain, owner, gen );
			} else {
				int index = after.getParent().getChildren().indexOf( after );
				cmd = new AddParameterCommand( domain, owner, gen, Integer.valueOf( index ) );
			}
		}
		return cmd;
	}

	@Override
	protected Command createMoveChildCommand( EditPart child, EditPart after ) {
		if( child instanceof ParameterEditPart ) {
			// A non-parameter 'after' part is passed as null. The host must be an
			// OperationEditPart.
			return new MoveParameterCommand( DiagramUtils.getEditorOf( getHost() ), (OperationEditPart) getHost(), (ParameterEditPart) child, after != null && after instanceof ParameterEditPart ? (ParameterEditPart) after : null );
		}
		return null;
	}

}
