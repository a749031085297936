/*
 * Switches a comment note between its normal size and the height its content needs. The switch
 * state lives in the comment's properties under the commentExpandState key. When its flag is true,
 * execute runs the expand path, which saves the current size, resizes, clears the flag and
 * attaches an ExpandAdapter to the style. The next run takes the collapse path, which removes that
 * adapter, restores the saved size and sets the flag again. Each resize goes through a
 * SetConstraintCommand on the viewer's command stack.
 */
package com.velmetia.diagrams.commands;

import com.velmetia.command.EditorCommand;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.Diagram;
import com.velmetia.diagrams.TextElement;
import com.velmetia.diagrams.util.Sized;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.diagrams.editor.DiagramEditor;
import com.velmetia.comments.CommentEditPart;
import com.velmetia.diagrams.editparts.ElementPart;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.figures.CommentNoteFigure;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.editor.EditorMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;

public class ToggleCommentExpandCommand extends EditorCommand {

	private final CommentEditPart viewer;

	/**
	 * Watches the comment's style while the note is expanded. On a change to feature 11 it drops
	 * the stored state from the object's visual attribute properties, disposes it, resets the
	 * label and detaches itself, so it acts on that feature once.
	 */
	private static final class ExpandAdapter extends AdapterImpl {
		private CommentNoteFigure label;
		private DiagramObject diagram;
		private final VisualStyle view;

		private ExpandAdapter(DiagramObject diagram, VisualStyle view, CommentNoteFigure label) {
			this.view = view;
			this.diagram = diagram;
			this.label = label;
		}

		@Override
		public void notifyChanged(Notification notification) {
			// feature id 11 of the style; the stored expand state is dropped
			if (notification.getFeatureID(VisualStyle.class) == 11) {
				Collection<Object> collection = diagram.getVisualAttributeProperties().values();
				Diagram state =
						(Diagram) diagram.getVisualAttributeProperties().get("commentExpandState");
				if (state != null) {
					// Removing through the values view deletes the map entry that holds this
					// state.
					collection.remove(state);
					state.dispose();

					label.getLabel().setText(EditorMessages.ToggleCommentExpandCommand_0);
					label.getLabel().setVisible(false);
				}
				view.eAdapters().remove(this);
			}
		}
	}

	public ToggleCommentExpandCommand(DiagramEditor editor, CommentEditPart viewer) {
		super(EditorMessages.ToggleCommentExpandCommand_1, editor);
		this.viewer = viewer;
	}

	@Override
	public void execute() {
		TextElement modelItem = (TextElement) viewer.getModel();
		CommentNoteFigure figure = (CommentNoteFigure) viewer.getFigure();
		Diagram state = getExpandState(modelItem);

		if (state.isExpanded()) {
			expand(modelItem, figure, state);
		} else {
			collapse(modelItem, figure, state);
		}
	}

	/**
	 * On first use, creates the state with the flag set and no saved size, so the first toggle
	 * expands.
	 */
	private Diagram getExpandState(TextElement modelItem) {
		Diagram expandState =
				(Diagram) modelItem.getProperties().get("commentExpandState");
		if (expandState == null) {
			expandState = DiagramsFactory.eINSTANCE.createExpandState();
			expandState.setExpanded(true);
			expandState.setSize(null);
			modelItem.getProperties().put("commentExpandState", expandState);
		}
		return expandState;
	}

	private void expand(TextElement modelItem, CommentNoteFigure figure, Diagram expandState) {
		int height = viewer.getRequiredHeight();

		// A required height of -1 means no resize is possible: only the label is hidden and the
		// flag stays set, so the next run tries to expand again.
		if (height != -1) {
			VisualStyle style = modelItem.getStyle();
			expandState.setSize(style.getArrowPattern());

			resizeComment(modelItem, figure, height);

			figure.getLabel().setText(EditorMessages.ToggleCommentExpandCommand_2);
			expandState.setExpanded(false);

			addAdapter(modelItem, style, figure);
		} else {
			figure.getLabel().setVisible(false);
		}
	}

	private void collapse(TextElement modelItem, CommentNoteFigure figure, Diagram expandState) {
		removeAdapters(modelItem.getStyle());

		Sized size = expandState.getSize();
		// Without a saved size the error is logged and the current size is reused, so the note
		// keeps its height instead of failing.
		if (size == null) {
			UmlLabLogger.getInstance().log(EditorMessages.ToggleCommentExpandCommand_3,
					new IllegalStateException(), new Object[0]);
			size = modelItem.getStyle().getArrowPattern();
		}

		resizeComment(modelItem, figure, size.getHeight());

		expandState.setSize(null);
		expandState.setExpanded(true);

		figure.getLabel().setText(EditorMessages.ToggleCommentExpandCommand_0);
		figure.getLabel().setVisible(false);

		figure.scheduleExpandTimer();
		figure.refreshFigure();
	}

	private void resizeComment(TextElement modelItem, CommentNoteFigure figure, double height) {
		int width = figure.getBounds().width;

		SetConstraintCommand command =
				new SetConstraintCommand(modelItem, DiagramUtils.getChildModel(viewer));
		// The location is copied so the command does not share the figure's point; the width stays
		// as it is and only the height changes.
		command.setLocation(figure.getBounds().getLocation().getCopy());
		Sized size = UtilFactory.eINSTANCE.createSized();
		size.setWidth(width);
		size.setHeight(height);
		command.setSizeModel(size);
		viewer.getViewer().getEditDomain().getCommandStack().execute(command);
		viewer.setPendingPart(ElementPart.NONE);
	}

	public static void addAdapter(TextElement modelItem, VisualStyle style,
			CommentNoteFigure figure) {
		List<Adapter> eAdapters = style.eAdapters();
		boolean found = false;
		for (Adapter adapter : eAdapters) {
			if (adapter instanceof ExpandAdapter) {
				found = true;
			}
		}
		// At most one ExpandAdapter is kept per style, so repeated expands do not stack listeners.
		if (found == false) {
			eAdapters.add(new ExpandAdapter(modelItem, style, figure));
		}
	}

	private static void removeAdapters(VisualStyle style) {
		List<Adapter> eAdapters = style.eAdapters();
		List<ExpandAdapter> remAdapters = new ArrayList<ExpandAdapter>();
		// Adapters are collected first and removed afterwards, because removing from the list
		// while iterating over it would break the iteration.
		for (Adapter adapter : eAdapters) {
			if (adapter instanceof ExpandAdapter) {
				remAdapters.add((ExpandAdapter) adapter);
			}
		}
		for (ExpandAdapter adapter : remAdapters) {
			eAdapters.remove(adapter);
		}
	}

}
