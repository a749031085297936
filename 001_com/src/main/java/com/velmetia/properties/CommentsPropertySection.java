/*
 * Shows a stereotype property area next to a drawn list of UML comments. createControls builds a
 * two-column grid: a group hosting a StereotypeSectionManager on the left and a draw2d canvas on
 * the right. setInput passes the loaded selection to the manager and refreshes. refresh lets the
 * manager update first, then asks it for the stereotype the selection shares, and redraws the
 * comments only when that stereotype has changed. The static populateComments clears any target
 * figure, then fills it with an element's own comments plus one panel for each directly owned
 * element that has comments.
 */
package com.velmetia.properties;

import com.velmetia.obf.figures.CommentItem;
import com.velmetia.obf.figures.CommentPanel;
import com.velmetia.obf.figures.SeparatorLine;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Stereotype;

public class CommentsPropertySection
		extends ElementPropertySection<EObject> {

	/**
	 * Root draw2d figure of the canvas, laid out as one column; populateComments replaces all its
	 * children on each change.
	 */
	private IFigure commentFigure;

	private StereotypeSectionManager sectionManager;
	/**
	 * Stereotype whose comments are currently drawn; it is compared by identity to skip needless
	 * redraws, and it is null while nothing is drawn.
	 */
	private Stereotype currentStereotype;

	@Override
	public void createControls(final Composite parent, final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		final TabbedPropertySheetWidgetFactory widgetFactory = getWidgetFactory();
		final Composite innerParent = widgetFactory.createComposite(parent);
		innerParent.setLayout(new FillLayout());

		final Composite composite = getWidgetFactory().createComposite(innerParent);
		final GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);

		final Group group = widgetFactory.createGroup(composite, "");
		group.setLayout(new FillLayout());

		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The manager builds its own composite inside this group, so the group must exist before
		// the manager is created.
		this.sectionManager = new StereotypeSectionManager(group,
				widgetFactory);

		final Canvas canvas = new Canvas(composite, SWT.NONE);
		canvas.setBackground(composite.getBackground());
		canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		this.commentFigure = new Figure();
		this.commentFigure.setLayoutManager(new org.eclipse.draw2d.GridLayout(1, false));
		// The lightweight system draws the figure tree onto the SWT canvas.
		final LightweightSystem lws = new LightweightSystem(canvas);
		lws.setContents(this.commentFigure);
	}

	@Override
	public boolean shouldUseExtraSpace() {
		return true;
	}

	@Override
	public void setInput(final IWorkbenchPart part, final ISelection selection) {
		super.setInput(part, selection);
		loadElements(selection, EObject.class, EObject.class);
		// loadElements fills this.elements from the selection, so it must run before the manager
		// receives them.
		this.sectionManager.setInput(this.elements, part, getUndoContext());
		refresh();
	}

	@Override
	public void aboutToBeShown() {
		// Runs each time the section is shown and replaces the site's menu, tool bar and status
		// line contributions with those of the manager's property sheet.
		this.sectionManager.setActionBars(this.tabbedPage.getSite().getActionBars());
	}

	@Override
	public void refresh() {
		super.refresh();
		this.sectionManager.refresh();
		updateStereotype();
	}

	private void updateStereotype() {
		final Stereotype newStereotype = this.sectionManager.getCommonStereotype();

		// A change from a stereotype to null also goes through here, and populateComments then
		// only clears the figure.
		if (this.currentStereotype != newStereotype) {
			populateComments(newStereotype, this.commentFigure, true);
		}

		this.currentStereotype = newStereotype;
	}

	public static void populateComments(final Element element, final IFigure target,
			final boolean allowRecursive) {
		// Children are copied to an array first, so removing them does not alter the list being
		// walked.
		for (final Object next : target.getChildren().toArray()) {
			target.remove((IFigure) next);
		}

		if (element == null) {
			return;
		}

		for (final Comment nextComment : element.getOwnedComments()) {
			final CommentItem commentItem = new CommentItem();
			commentItem.setCommentText(nextComment.getBody());

			target.add(commentItem, new org.eclipse.draw2d.GridData(SWT.FILL, SWT.BEGINNING,
					true, false));
		}

		if (allowRecursive) {
			// Ensures a single separator is drawn, and only when at least one owned element has
			// comments.
			boolean first = true;

			// Only directly owned elements are visited; there is no deeper recursion.
			for (final Element nextElement : element.getOwnedElements()) {
				if (nextElement.getOwnedComments().isEmpty()) {
					continue;
				}

				final CommentPanel nextPanel = new CommentPanel();

				if (nextElement instanceof NamedElement) {
					nextPanel.setDescription(((NamedElement) nextElement).getName());
				} else {
					nextPanel.setDescription(nextElement.toString());
				}

				for (final Comment nextComment : nextElement.getOwnedComments()) {
					nextPanel.addComment(nextComment.getBody());
				}

				if (first) {
					target.add(new SeparatorLine(1, ColorConstants.lightGray),
							new org.eclipse.draw2d.GridData(SWT.FILL, SWT.BEGINNING,
									true, false));

					first = false;
				}

				target.add(nextPanel, new org.eclipse.draw2d.GridData(SWT.FILL, SWT.BEGINNING,
						true, false));
			}
		}
	}

	@Override
	public void dispose() {
		super.dispose();

		// Guards against dispose running before createControls has created the manager.
		if (this.sectionManager != null) {
			this.sectionManager.dispose();
		}
	}
}
