package com.velmetia.obf.layoutjob.probe;

import com.velmetia.obf.bendpoint.AnchorMoveRequest;
import com.velmetia.obf.bendpoint.ConnectionEnd;
import com.velmetia.obf.bendpoint.RelativeBendpointRequest;
import com.velmetia.obf.bendpoint.RequestTypes;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.BendpointConnectionRouter;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.RelativeBendpoint;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editpolicies.AbstractEditPolicy;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.ui.parts.GraphicalEditor;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * The open diagram that the probe lays out, behind the class diagram editor's licence check: an
 * editor part of the probe's own, in a window of its own, whose classes and associations answer
 * the layout's requests with commands that move them and store their routes, as the diagram's edit
 * policies do. Connections are drawn through their bendpoints.
 */
final class HostEditor extends GraphicalEditor {

	/** A class: its bounds in the diagram. */
	static final class Cls {
		final Rectangle bounds = new Rectangle(0, 0, 80, 40);
		final List<Link> out = new ArrayList<>(), in = new ArrayList<>();
	}

	/** An association: its ends' places relative to their classes and its bendpoints. */
	static final class Link {
		Point sourceEnd, targetEnd;
		final List<Dimension[]> bends = new ArrayList<>();
	}

	final List<Cls> classes = new ArrayList<>();

	private HostEditor() {
		setEditDomain(new DefaultEditDomain(this));
	}

	static HostEditor open(int count, int[][] links) {
		HostEditor editor = new HostEditor();
		for (int i = 0; i < count; i++)
			editor.classes.add(new Cls());
		for (int[] l : links) {
			Link link = new Link();
			editor.classes.get(l[0]).out.add(link);
			editor.classes.get(l[1]).in.add(link);
		}
		IWorkbenchWindow window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		Shell shell = new Shell(window.getShell());
		shell.setLayout(new FillLayout());
		shell.setSize(900, 700);
		editor.setSite((IEditorSite) Proxy.newProxyInstance(HostEditor.class.getClassLoader(), new Class<?>[] { IEditorSite.class },
				(proxy, method, args) -> switch (method.getName()) {
				case "getShell" -> shell;
				case "getWorkbenchWindow" -> window;
				case "getPage" -> window.getActivePage();
				case "getId" -> "probe";
				case "getService" -> window.getService((Class<?>) args[0]);
				case "hashCode" -> System.identityHashCode(proxy);
				case "equals" -> proxy == args[0];
				default -> method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				}));
		editor.createPartControl(shell);
		shell.open();
		return editor;
	}

	GraphicalViewer viewer() {
		return getGraphicalViewer();
	}

	AbstractGraphicalEditPart part(int i) {
		return (AbstractGraphicalEditPart) getGraphicalViewer().getEditPartRegistry().get(classes.get(i));
	}

	@Override
	protected void configureGraphicalViewer() {
		super.configureGraphicalViewer();
		GraphicalViewer viewer = getGraphicalViewer();
		viewer.setRootEditPart(new ScalableFreeformRootEditPart());
		((ConnectionLayer) ((ScalableFreeformRootEditPart) viewer.getRootEditPart()).getLayer(LayerConstants.CONNECTION_LAYER))
				.setConnectionRouter(new BendpointConnectionRouter());
		viewer.setEditPartFactory((context, model) -> {
			EditPart part = model instanceof Cls ? new ClassPart() : model instanceof Link ? new LinkPart() : new DiagramPart();
			part.setModel(model);
			return part;
		});
	}

	@Override
	protected void initializeGraphicalViewer() {
		getGraphicalViewer().setContents(this);
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	/** A command that changes the model and then redraws its part. */
	private static Command change(EditPart part, Runnable change) {
		return new Command() {
			@Override
			public void execute() {
				change.run();
				part.refresh();
				if (part instanceof AbstractGraphicalEditPart graphical) {
					for (Object c : graphical.getSourceConnections())
						((EditPart) c).refresh();
					for (Object c : graphical.getTargetConnections())
						((EditPart) c).refresh();
				}
			}
		};
	}

	private static final class DiagramPart extends AbstractGraphicalEditPart {
		@Override
		protected IFigure createFigure() {
			FreeformLayer layer = new FreeformLayer();
			layer.setLayoutManager(new FreeformLayout());
			return layer;
		}

		@Override
		protected void createEditPolicies() {
			installEditPolicy(EditPolicy.LAYOUT_ROLE, new XYLayoutEditPolicy() {
				@Override
				protected Command createChangeConstraintCommand(EditPart child, Object constraint) {
					return change(child, () -> ((Cls) child.getModel()).bounds.setBounds((Rectangle) constraint));
				}

				@Override
				protected Command getCreateCommand(CreateRequest request) {
					return null;
				}
			});
		}

		@Override
		protected List<?> getModelChildren() {
			return ((HostEditor) getModel()).classes;
		}
	}

	private static final class ClassPart extends AbstractGraphicalEditPart implements NodeEditPart {
		@Override
		protected IFigure createFigure() {
			return new Figure();
		}

		@Override
		protected void refreshVisuals() {
			((AbstractGraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(), ((Cls) getModel()).bounds.getCopy());
		}

		@Override
		protected void createEditPolicies() {
			// an association's end, moved to a place on this class
			installEditPolicy("anchors", new AbstractEditPolicy() {
				@Override
				public Command getCommand(Request request) {
					if (!(request instanceof AnchorMoveRequest))
						return null;
					AnchorMoveRequest move = (AnchorMoveRequest) request;
					Link link = (Link) move.getConnectionEditPart().getModel();
					Point at = move.getLocation().getCopy();
					return change(move.getConnectionEditPart(), () -> {
						if (move.getTerminal() == ConnectionEnd.SOURCE)
							link.sourceEnd = at;
						else
							link.targetEnd = at;
					});
				}
			});
		}

		@Override
		protected List<?> getModelSourceConnections() {
			return ((Cls) getModel()).out;
		}

		@Override
		protected List<?> getModelTargetConnections() {
			return ((Cls) getModel()).in;
		}

		@Override
		public org.eclipse.draw2d.ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection) {
			return new End(getFigure(), ((Link) connection.getModel()).sourceEnd);
		}

		@Override
		public org.eclipse.draw2d.ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection) {
			return new End(getFigure(), ((Link) connection.getModel()).targetEnd);
		}

		@Override
		public org.eclipse.draw2d.ConnectionAnchor getSourceConnectionAnchor(Request request) {
			return null;
		}

		@Override
		public org.eclipse.draw2d.ConnectionAnchor getTargetConnectionAnchor(Request request) {
			return null;
		}
	}

	/** An association's end at its place on the class, or at the class's centre where it has none. */
	private static final class End extends AbstractConnectionAnchor {
		private final Point at;

		End(IFigure owner, Point at) {
			super(owner);
			this.at = at;
		}

		@Override
		public Point getLocation(Point reference) {
			Rectangle b = getOwner().getBounds();
			return at == null ? b.getCenter() : b.getTopLeft().getTranslated(at);
		}
	}

	private static final class LinkPart extends AbstractConnectionEditPart {
		@Override
		protected IFigure createFigure() {
			return new PolylineConnection();
		}

		@Override
		protected void createEditPolicies() {
			installEditPolicy(EditPolicy.CONNECTION_BENDPOINTS_ROLE, new AbstractEditPolicy() {
				@Override
				public Command getCommand(Request request) {
					Link link = (Link) getHost().getModel();
					if (RequestTypes.REMOVE_ALL_BENDS.equals(request.getType()))
						return change(getHost(), link.bends::clear);
					if (request instanceof RelativeBendpointRequest bend) {
						Dimension[] dims = { bend.getFirstRelativeDimension(), bend.getSecondRelativeDimension() };
						return change(getHost(), () -> link.bends.add(dims));
					}
					return null;
				}
			});
		}

		@Override
		protected void refreshVisuals() {
			// the anchors follow the ends' places
			refreshSourceAnchor();
			refreshTargetAnchor();
			List<RelativeBendpoint> constraint = new ArrayList<>();
			for (Dimension[] d : ((Link) getModel()).bends) {
				RelativeBendpoint bendpoint = new RelativeBendpoint(getConnectionFigure());
				bendpoint.setRelativeDimensions(d[0], d[1]);
				constraint.add(bendpoint);
			}
			getConnectionFigure().setRoutingConstraint(constraint);
		}
	}
}
