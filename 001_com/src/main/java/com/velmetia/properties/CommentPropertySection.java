/*
 * Shows the comments owned by the first selected UML element in a list and lets the user add,
 * delete, re-annotate and edit them. The list widget and the comments field are parallel: refresh
 * fills both from the element's owned comments in the same order, so a list index picks the
 * matching comment. The list's selection listener copies the chosen comments into
 * selectedComments, which the annotate button and the body editor then act on. Every change goes
 * through the inherited command execution methods rather than touching the model directly.
 */
package com.velmetia.properties;

import com.velmetia.umllab.operation.CompositeOperation;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.commands.CreateComment;
import com.velmetia.obf.delete.DeleteCommand;
import com.velmetia.obf.commands.CommentEditCommand;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.diagrams.editor.EditorMessages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.ui.celleditor.FeatureEditorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.Comment;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;

/**
 * Section for displaying and editing the owned comments of a UML element and the elements they annotate. Comments are
 * listed in their order in {@link Element#getOwnedComments}.
 * 
 */
public class CommentPropertySection extends ElementPropertySection<Element> {

	/**
	 * Each item is a display label only; the comment behind an item is found at the same index in
	 * comments.
	 */
	private List commentList;
	private Button addButton;
	private Button deleteButton;
	private Button annotateButton;

	private Text bodyText;
	/**
	 * Rebuilt on each refresh, index for index with the items of commentList.
	 */
	private ArrayList<Comment> comments = new ArrayList<Comment>();
	/**
	 * Filled by the list selection listener and by the add button; the annotate button and the
	 * body editor use only its first entry.
	 */
	private ArrayList<Comment> selectedComments = new ArrayList<Comment>();
	/**
	 * Set right after a comment is added so that the next refresh returns at once and clears the
	 * flag, keeping the list and selection the add button just set up.
	 */
	private boolean skipRefresh;

	/**
	 * Expand as much as possible.
	 */
	public boolean shouldUseExtraSpace() {
		return true;
	}

	/**
	 * Two columns: the list and its buttons on the left, the body text on the right.
	 */
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite contents = getWidgetFactory().createComposite(parent);
		contents.setLayout(new GridLayout(2, false));
		
		// the list of comments
		createCommentList(contents);
		
		// the edit area
		createBodyText(contents);
		
		// initial state
		setButtonsEnabled(false);
	}
	
	/**
	 * Creates the list of comments; drawn on the left.
	 */
	private Composite createCommentList(Composite parent) {
		
		// the filter composite
		Composite composite = getWidgetFactory().createComposite(parent);
		GridLayout layout = new GridLayout(2, false);
		// Zero spacing and margins let the list group and the button column sit flush against each
		// other.
		layout.verticalSpacing = layout.horizontalSpacing = layout.marginHeight = layout.marginWidth = 0;
		composite.setLayout(layout);
		GridData gData = new GridData();
		gData.verticalAlignment = SWT.FILL;
		gData.grabExcessVerticalSpace = true;
		composite.setLayoutData(gData);
		
		// the comment list
		Group group = getWidgetFactory().createGroup(composite, EditorMessages.CommentPropertySection_0);
		group.setLayout(new FillLayout());
		commentList = getWidgetFactory().createList(group, SWT.NONE | SWT.MULTI | SWT.V_SCROLL);
		commentList.setData(new ArrayList());
		commentList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected (SelectionEvent se) {
				// Rebuilt from scratch so it mirrors exactly the indices now selected.
				selectedComments.clear();

				for (int selectedIndex : commentList.getSelectionIndices()) {
					selectedComments.add(comments.get(selectedIndex));
				}
				
				// One selected comment enables everything and shows its body; none disables
				// everything.
				switch (commentList.getSelection().length) {
				case (0):
					setButtonsEnabled(false);
					break;
					
				case (1):
					setButtonsEnabled(true);
					showCommentBody(selectedComments.get(0));
					break;
					
				default:
					// order of these is important
					setButtonsEnabled(false);
					// Placed after setButtonsEnabled(false), which disables delete too; the other
					// order would leave delete disabled for a multiple selection.
					deleteButton.setEnabled(true);
					break;
				}
			}
		});
		GridData gData1 = new GridData();
		gData1.widthHint = 180;
		gData1.verticalAlignment = SWT.FILL;
		gData1.grabExcessVerticalSpace = true;
		group.setLayoutData(gData1);
		
		// the buttons part
		Composite buttons = getWidgetFactory().createComposite(composite);
		buttons.setLayout(new GridLayout(1, false));
		GridData gData2 = new GridData();
		gData2.verticalIndent = 2;
		gData2.verticalAlignment = SWT.BEGINNING;
		buttons.setLayoutData(gData2);
		addButton = getWidgetFactory().createButton(buttons, EditorMessages.CommentPropertySection_1, SWT.PUSH);
		GridData gData3 = new GridData();
		gData3.horizontalAlignment = SWT.FILL;
		gData3.verticalAlignment = SWT.BEGINNING;
		addButton.setLayoutData(gData3);
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				// New comments go to the first selected element, the same one refresh lists.
				Element element = elements.get(0);
				CreateComment.Parameters parameters = new CreateComment.Parameters(element, ""); //$NON-NLS-1$
				CreateComment command = new CreateComment(parameters);
				executeCommand(command);
				// Reloads the list so it holds an entry for the new comment before that entry is
				// selected.
				refresh();
				
				commentList.deselectAll();
				Comment newComment = command.getResult();
				// Selects the last entry; with an empty list there is nothing to select.
				if (commentList.getItemCount() > 0) {
					commentList.select(commentList.getItemCount() - 1);
				}
				selectedComments.clear();
				selectedComments.add(newComment);
				setButtonsEnabled(true);
				showCommentBody(newComment);
				
				skipRefresh = true;
			}
		});
		deleteButton = getWidgetFactory().createButton(buttons, EditorMessages.CommentPropertySection_2, SWT.PUSH);
		GridData gData4 = new GridData();
		gData4.horizontalAlignment = SWT.FILL;
		gData4.verticalAlignment = SWT.BEGINNING;
		deleteButton.setLayoutData(gData4);
		deleteButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				// One delete request per selected comment; for example, selecting entries 0 and 2
				// gives two requests combined into one composite operation.
				java.util.List<UmlCommandArguments> operations = new ArrayList<UmlCommandArguments>();
				for (int selectedIndex : commentList.getSelectionIndices()) {
					Comment comment = comments.get(selectedIndex);
					operations.add(new DeleteCommand.Parameters(new EObject[] { comment }));
				}
				// An empty selection creates no operation, and a null operation is not run.
				if (!operations.isEmpty()) {
					UmlCommand operation = OperationExecutor.getInstance().createOperation(
							new CompositeOperation.Data(EditorMessages.CommentPropertySection_4, operations));
					if (operation != null) {
						executeCommand(operation);
					}
				}				
				// Clears and disables the body editor, since the deleted comments can no longer be
				// edited.
				setButtonsEnabled(false);
			}
		});
		annotateButton = getWidgetFactory().createButton(buttons, EditorMessages.CommentPropertySection_5, SWT.PUSH);
		GridData gData5 = new GridData();
		gData5.verticalAlignment = SWT.BEGINNING;
		annotateButton.setLayoutData(gData5);
		annotateButton.setToolTipText(EditorMessages.CommentPropertySection_6);
		annotateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				Comment comment = selectedComments.get(0);
				// Candidates come from the whole model: every element owned by the root container,
				// if that root is a Package; otherwise the dialog offers nothing new.
				EObject root = EcoreUtil.getRootContainer(comment);
				java.util.List<EObject> allElements = root instanceof Package ? new ArrayList<EObject>(((Package) root).allOwnedElements()) : Collections.<EObject>emptyList();
				EList<Element> annotatedElements = comment.getAnnotatedElements();
				// Elements the comment already annotates are taken out of the choices, since the
				// dialog lists them on its own side.
				allElements.removeAll(annotatedElements);
				// the served dialog (EMF 2.3) offers each choice once, as the unique flag asked
				FeatureEditorDialog dialog = new FeatureEditorDialog(
						getPart().getSite().getShell(),
						new UmlLabelProvider(), 
						comment, null, annotatedElements, EditorMessages.CommentPropertySection_7, allElements, false, false);
				// On cancel the annotations stay as they were.
				if (dialog.open() == Window.OK) {
					@SuppressWarnings("unchecked")
					java.util.List<Element> newAnnotatedElements = (java.util.List<Element>) dialog.getResult();
					// The dialog result replaces the whole set of annotated elements, not just the
					// additions.
					CommentEditCommand.CommentEditParams change = new CommentEditCommand.CommentEditParams(comment, newAnnotatedElements.toArray(new Element[newAnnotatedElements.size()]));
					executeCommandFor(change);
				}
				
			}
		});
		return composite;
	}
	
	/**
	 * Multi-line text area on the right; dynamically enabled and disabled according to comment(s) selection.
	 */
	private Composite createBodyText(Composite parent) {
		GridData gData = new GridData();
		Group group = getWidgetFactory().createGroup(parent, EditorMessages.CommentPropertySection_8);
		group.setLayout(new FillLayout());
		gData.horizontalAlignment = SWT.FILL;
		gData.verticalAlignment = SWT.FILL;
		gData.grabExcessHorizontalSpace = true;
		gData.grabExcessVerticalSpace = true;
		group.setLayoutData(gData);
		
		bodyText = getWidgetFactory().createText(group, "",  //$NON-NLS-1$
				SWT.WRAP | SWT.MULTI);
		bodyText.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent fe) {
				// The edited body is saved when the text field loses focus, on the first selected
				// comment only.
				Comment comment = selectedComments.get(0);
				CommentEditCommand.CommentEditParams change = new CommentEditCommand.CommentEditParams(comment, bodyText.getText());
				executeCommandFor(change);
			}
		});

		return group;
	}

	/**
	 * Utility to set buttons and text area enabled and disabled.
	 * 
	 * @param enable
	 */
	private void setButtonsEnabled(boolean enable) {
		deleteButton.setEnabled(enable);
		annotateButton.setEnabled(enable);
		// The text is cleared even when enabling, so callers that enable must then call
		// showCommentBody to show a body.
		bodyText.setText(""); //$NON-NLS-1$
		bodyText.setEnabled(enable);
	}
	
	/**
	 * Overridden to set the input currently being edited.
	 * 
	 * @see org.eclipse.ui.views.properties.tabbed.AbstractPropertySection#setInput(org.eclipse.ui.IWorkbenchPart,
	 *      org.eclipse.jface.viewers.ISelection).
	 */
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		loadElements(selection, Element.class, Element.class);
		// Any earlier selection in the list no longer refers to the new input, so the buttons and
		// the editor start disabled.
		setButtonsEnabled(false);
	}

	/**
	 * Pulls the comments of the first element into the list; each is shown by its body, cut to 25 characters.
	 */
	public void refresh() {
		// The skip lasts for one call only, because the flag is reset before returning.
		if (skipRefresh) {
			skipRefresh = false;
			return;
		}
		
		super.refresh();
		
		comments.clear();
		commentList.removeAll();
		if (!elements.isEmpty()) {
			// Only the first element's comments are listed, even when several elements are
			// selected.
			for (Iterator<Comment> it = elements.get(0).getOwnedComments().iterator(); it.hasNext();) {
				Comment comment = it.next();
				comments.add(comment);
				String body = comment.getBody();
				if (null != body && body.length() != 0) {
					// Labels are cut to 25 characters: a 30 character body shows its first 25
					// characters followed by "..." inside quotes, while a 25 character body is
					// shown whole in quotes.
					int l = 25;
					if (body.length() <= l) {
						commentList.add("\"" + body + "\"");	 //$NON-NLS-1$//$NON-NLS-2$
					} else {
						commentList.add("\"" + body.substring(0, l) + "...\""); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} else {
					// A null or empty body gets a fixed message in place of a quoted label.
					String noBody = EditorMessages.CommentPropertySection_9;
					commentList.add(noBody);
				}
			}
		}
	}

	private void showCommentBody(Comment comment) {
		// A null body is shown as empty text.
		if (comment != null) {
			String body = comment.getBody();
			bodyText.setText(body != null ? body : ""); //$NON-NLS-1$
		} else {
			// A missing comment is logged with a NullPointerException for its stack trace, and the
			// controls are disabled instead of the error being thrown.
			UmlLabLogger.getInstance().log(EditorMessages.CommentPropertySection_10, new NullPointerException());
			setButtonsEnabled(false);
		}
	}
}
