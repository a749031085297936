/*
 * Shows and edits the UML constraints owned by the first selected element in a tabbed property
 * sheet section. setInput loads the selected elements, and refresh rebuilds a list widget from the
 * owned rules of the first element when it is a Namespace. The constraints field is kept in the
 * same order as the list items, so selection indices map straight to model objects. Picking
 * exactly one entry fills a details group (name, severity radios, visual properties) and a body
 * group (language, body, description), whose listeners send each edit as an operation through
 * executeCommandFor. Add and Remove create or delete constraints, and the body text gets OCL
 * content assist scoped to the constraint's classifier context.
 */
package com.velmetia.obf.propertysections;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ocl.helper.ConstraintKind;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.ValueSpecification;

import com.velmetia.obf.adapters.ClassifierAdapterFactory;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.EditConstraintOperation;
import com.velmetia.umllab.operation.EditConstraintOperation.ConstraintField;
import com.velmetia.uml.packages.CreateConstraintOperation;
import com.velmetia.obf.delete.DeleteCommand;
import com.velmetia.obf.association.VisualPropertiesDialog;
import com.velmetia.emf.util.UniqueNames;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.proposals.ContentProposalAdapterFactory;
import com.velmetia.proposals.OclContentProposalProvider;
import com.velmetia.properties.ElementPropertySection;
import com.velmetia.obf.validation.ConstraintUtils;

/**
 * Works on Element selections held in the inherited elements list; only its first entry drives the
 * constraint list and the Add button.
 */
public class ConstraintsPropertySection extends ElementPropertySection<Element> {

	/**
	 * Passed as the language when the description is saved, and used to read it back through
	 * getBodyFor, so the description is looked up as the body paired with this key in the
	 * specification.
	 */
	private static final String LANGUAGE_DESCRIPTION = "Description";

	/**
	 * Accepts an element when it, or an ancestor reached through owners, is a Stereotype or a Type
	 * carrying the uml::Metaclass stereotype. A Type without that stereotype stops the climb and
	 * is rejected, so a class nested in a stereotype is not accepted through its owner.
	 * Non-Element objects are first adapted to Element; a failed adaptation, or one returning the
	 * same object, is rejected so the recursion cannot loop.
	 */
	public static class ElementFilter implements IFilter {
		public boolean select(Object toTest) {
			if (toTest instanceof Element) {
				Element _element = (Element) toTest;
				if (_element instanceof Stereotype)
					return true;
				if (_element instanceof Type) {
					if (((Type) _element)
							.getAppliedStereotype("uml::Metaclass") != null)
						return true;
					return false;
				}
				// A root with no accepted element on its owner chain is rejected; a Property owned
				// by a Stereotype, for example, is accepted after one step up.
				if (_element.getOwner() == null)
					return false;
				return select(_element.getOwner());
			} else {
				Object adapted = ClassifierAdapterFactory.adapt(toTest,
						Element.class);
				if (adapted == toTest || adapted == null) {
					return false;
				}
				return select(adapted);
			}
		}
	}

	/**
	 * Stateless instance shared by isApplicable to decide whether the severity and visual-property
	 * controls may be enabled.
	 */
	private static final IFilter elementFilter = new ElementFilter();

	private List constraintList;
	private Button addButton;
	private Button removeButton;

	private Text nameText;
	private Label nameLabel;
	private Label kindLabel;

	private Button errorKindButton;
	private Button warningKindButton;

	private Button infoKindButton;

	private Button messageButton;

	private Button clearMessageButton;

	private CCombo languageCombo;
	private Text bodyText;
	private Text description;

	/**
	 * Parallel to the items of constraintList: entry i is the constraint shown at list index i.
	 * reloadConstraints fills both together, and the selection and remove handlers rely on that
	 * alignment.
	 */
	private final java.util.List<Constraint> constraints = new ArrayList<Constraint>();

	/**
	 * Constraints currently selected in the list; edit handlers act only on entry 0 and return
	 * early when the list is empty.
	 */
	private final java.util.List<Constraint> selectedConstraints = new ArrayList<Constraint>();

	/**
	 * Set by the Add handler so the next refresh call returns without reloading, keeping the
	 * selection it just made; refresh clears it after one use.
	 */
	private boolean suppressRefresh = false;
	/**
	 * Set by setInput so the first refresh that finds any constraints selects the first one; it
	 * stays set while the list is empty.
	 */
	private boolean selectFirstOnRefresh = false;
	private ContentProposalAdapter bodyProposalAdapter;

	private OclContentProposalProvider oclHelper;

	@Override
	public boolean shouldUseExtraSpace() {
		return true;
	}

	@Override
	public void createControls(Composite parent,
			final TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);

		// Four columns in one row: list section, vertical separator, details group and body group;
		// only the body group grabs spare horizontal space.
		Composite mainComposite = getWidgetFactory().createComposite(parent);
		mainComposite.setLayout(new GridLayout(4, false));

		Composite listComposite = createListSection(mainComposite);
		GridData sep_1_gd = new GridData();
		sep_1_gd.verticalAlignment = SWT.FILL;
		sep_1_gd.grabExcessVerticalSpace = true;
		listComposite.setLayoutData(sep_1_gd);

		Label sep_1 = getWidgetFactory().createSeparator(mainComposite,
				SWT.VERTICAL);
		GridData sep1_gd = new GridData();
		sep1_gd.verticalAlignment = SWT.FILL;
		sep1_gd.grabExcessVerticalSpace = true;
		sep_1.setLayoutData(sep1_gd);

		Composite detailsComposite = createDetailsSection(mainComposite);
		GridData sep_2_gd = new GridData();
		sep_2_gd.verticalAlignment = SWT.FILL;
		sep_2_gd.grabExcessVerticalSpace = true;
		detailsComposite.setLayoutData(sep_2_gd);

		Composite bodyComposite = createBodySection(mainComposite);
		GridData sep_3_gd = new GridData();
		sep_3_gd.horizontalAlignment = SWT.FILL;
		sep_3_gd.verticalAlignment = SWT.FILL;
		sep_3_gd.grabExcessHorizontalSpace = true;
		sep_3_gd.grabExcessVerticalSpace = true;
		bodyComposite.setLayoutData(sep_3_gd);
		// Starts disabled until exactly one constraint is selected. setControlsEnabled uses the
		// proposal adapter built in createBodySection, so this call must come after every section
		// is created.
		setControlsEnabled(false);
	}

	private Composite createListSection(Composite mainComposite) {
		Composite composite = getWidgetFactory().createComposite(mainComposite);
		GridLayout vGridLayout = new GridLayout(2, false);
		vGridLayout.verticalSpacing = 0;
		vGridLayout.horizontalSpacing = 0;
		vGridLayout.marginHeight = 0;
		vGridLayout.marginWidth = 0;
		composite.setLayout(vGridLayout);
		GridData compositGD = new GridData();
		compositGD.verticalAlignment = SWT.FILL;
		compositGD.grabExcessVerticalSpace = true;
		composite.setLayoutData(compositGD);
		Group group = getWidgetFactory().createGroup(composite,
				Messages.ConstraintsPropertySection_0);
		FillLayout vFillLayout = new FillLayout();
		group.setLayout(vFillLayout);
		constraintList = getWidgetFactory().createList(group, SWT.V_SCROLL
				| SWT.MULTI);
		constraintList.setData(new ArrayList<Object>());
		// A multi-selection keeps details disabled; only a single selection enables them.
		// setControlsEnabled(true) blanks the text fields, so updateDetails must run after it to
		// refill them.
		constraintList.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateSelection();
				if (constraintList.getSelection().length == 1) {
					setControlsEnabled(true);
					updateDetails(selectedConstraints.get(0));
				} else
					setControlsEnabled(false);
			}
		});
		GridData listGD = new GridData();
		listGD.widthHint = 150;
		listGD.verticalAlignment = SWT.FILL;
		listGD.grabExcessVerticalSpace = true;
		group.setLayoutData(listGD);

		Composite buttonsComposite = getWidgetFactory().createComposite(
				composite);
		buttonsComposite.setLayout(new GridLayout(1, false));
		GridData buttonsCompositeGD = new GridData();
		buttonsCompositeGD.verticalIndent = 2;
		buttonsCompositeGD.verticalAlignment = SWT.BEGINNING;
		buttonsComposite.setLayoutData(buttonsCompositeGD);
		addButton = getWidgetFactory().createButton(buttonsComposite,
				Messages.ConstraintsPropertySection_1, SWT.PUSH);
		GridData addButtonGD = new GridData();
		addButtonGD.horizontalAlignment = SWT.FILL;
		addButtonGD.verticalAlignment = SWT.BEGINNING;
		addButton.setLayoutData(addButtonGD);
		addButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The new constraint is owned by the first element when it is a Namespace (a
				// Classifier is one), otherwise by the namespace of a NamedElement; any other
				// element type raises UnsupportedOperationException.
				Element constrainedElement = elements.get(0);
				Namespace owner = null;
				String name = Messages.ConstraintsPropertySection_2;
				if (constrainedElement instanceof Classifier) {
					owner = (Namespace) constrainedElement;
				}
				if (constrainedElement instanceof Namespace)
					owner = (Namespace) constrainedElement;
				else if (constrainedElement instanceof NamedElement)
					owner = ((NamedElement) constrainedElement).getNamespace();
				else {
					throw new UnsupportedOperationException(
							String.format(Messages.ConstraintsPropertySection_19,constrainedElement.getClass().getName()));
				}
				// The initial name is replaced by one made unique within the owner namespace.
				name = UniqueNames.uniqueNameInNamespaceWithFlag(owner,
						Messages.ConstraintsPropertySection_3, true);
				CreateConstraintOperation.CreateConstraintRequest ccr = new CreateConstraintOperation.CreateConstraintRequest(
						constrainedElement, owner, name);
				CreateConstraintOperation cmd = (CreateConstraintOperation) OperationExecutor
						.getInstance().createOperation(ccr);
				// Runs the create operation, then reloads the list so the new constraint is
				// present before it is looked up and selected.
				executeCommand(cmd);
				refresh();
				constraintList.deselectAll();
				Constraint result = cmd.getResult();
				constraintList.select(constraintList.indexOf(result.getName()));
				selectedConstraints.clear();
				selectedConstraints.add(result);
				setControlsEnabled(true);
				updateDetails(result);
				// Makes the next refresh call return early, leaving the list and selection as set
				// here.
				suppressRefresh = true;
			}

		});
		removeButton = getWidgetFactory().createButton(buttonsComposite,
				Messages.ConstraintsPropertySection_4, SWT.PUSH);
		GridData removeButtonGD = new GridData();
		removeButtonGD.verticalAlignment = SWT.BEGINNING;
		removeButton.setLayoutData(removeButtonGD);
		removeButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				java.util.List<Constraint> toRemove = new ArrayList<Constraint>();
				// Selection indices map to constraints entries because both follow the same order;
				// every selected constraint is deleted in one command.
				for (int index : constraintList.getSelectionIndices()) {
					toRemove.add(constraints.get(index));
				}
				executeCommandFor(new DeleteCommand.Parameters(toRemove
						.toArray(new Constraint[toRemove.size()])));
				setControlsEnabled(false);
			}
		});
		return composite;
	}

	private Composite createDetailsSection(Composite mainComposite) {
		Group group = getWidgetFactory().createGroup(mainComposite,
				Messages.ConstraintsPropertySection_5);
		GridLayout firstRowLayout = new GridLayout(2, false);

		group.setLayout(firstRowLayout);

		nameLabel = getWidgetFactory().createLabel(group,
				Messages.ConstraintsPropertySection_6);
		nameText = getWidgetFactory().createText(group, "");
		GridData nameGD = new GridData();
		nameGD.horizontalAlignment = SWT.FILL;
		nameText.setLayoutData(nameGD);
		// Pressing Enter always submits the name, even when unchanged; losing focus submits only
		// when the text differs from the model name.
		nameText.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				if (selectedConstraints.isEmpty())
					return;
				EditConstraintOperation.Data ecr = new EditConstraintOperation.Data(
						selectedConstraints.get(0), ConstraintField.NAME,
						nameText.getText());
				executeCommandFor(ecr);

			}

		});
		nameText.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				if (selectedConstraints.isEmpty())
					return;
				if (nameText.getText()
						.equals(selectedConstraints.get(0).getName()))
					return;
				EditConstraintOperation.Data ecr = new EditConstraintOperation.Data(
						selectedConstraints.get(0), ConstraintField.NAME,
						nameText.getText());
				executeCommandFor(ecr);
			}
		});
		kindLabel = getWidgetFactory().createLabel(group,
				Messages.ConstraintsPropertySection_7);
		errorKindButton = getWidgetFactory().createButton(group,
				Messages.ConstraintsPropertySection_8, SWT.RADIO);
		errorKindButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// SWT also tells the radio button that loses its selection; only the selected one edits.
				if (selectedConstraints.isEmpty() || !errorKindButton.getSelection())
					return;
				EditConstraintOperation.Data ecr = new EditConstraintOperation.Data(
						selectedConstraints.get(0), ConstraintField.SEVERITY,
						IStatus.ERROR);
				executeCommandFor(ecr);
			}
		});
		// Empty label fills the first grid column so each radio lines up under the first one in
		// the two-column layout.
		getWidgetFactory().createLabel(group, "");
		warningKindButton = getWidgetFactory().createButton(group,
				Messages.ConstraintsPropertySection_9, SWT.RADIO);
		warningKindButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (selectedConstraints.isEmpty() || !warningKindButton.getSelection())
					return;
				EditConstraintOperation.Data ecr = new EditConstraintOperation.Data(
						selectedConstraints.get(0), ConstraintField.SEVERITY,
						IStatus.WARNING);
				executeCommandFor(ecr);
			}

		});
		getWidgetFactory().createLabel(group, "");
		infoKindButton = getWidgetFactory().createButton(group,
				Messages.ConstraintsPropertySection_10, SWT.RADIO);
		infoKindButton.setToolTipText(Messages.ConstraintsPropertySection_11);
		infoKindButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (selectedConstraints.isEmpty() || !infoKindButton.getSelection())
					return;
				EditConstraintOperation.Data ecr = new EditConstraintOperation.Data(
						selectedConstraints.get(0), ConstraintField.SEVERITY,
						IStatus.INFO);
				executeCommandFor(ecr);
			}
		});

		messageButton = getWidgetFactory().createButton(group,
				Messages.ConstraintsPropertySection_12, SWT.PUSH);
		messageButton.setToolTipText(Messages.ConstraintsPropertySection_13);
		GridData gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalAlignment = SWT.FILL;
		messageButton.setLayoutData(gridData);
		messageButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (selectedConstraints.isEmpty())
					return;
				Constraint constraint = selectedConstraints.get(0);
				VisualPropertiesDialog dialog = new VisualPropertiesDialog(
						getPart().getSite().getShell(),
						ConstraintUtils.getVisualProperties(constraint));
				// Only OK acts: a non-null result style is stored as the constraint's visual
				// properties, and the label changes to the text updateDetails shows when visual
				// properties exist. Any other dialog result leaves everything unchanged.
				int dialogResult = dialog.open();
				switch (dialogResult) {
				case Window.OK:
					if (dialog.getResultStyle() != null) {
						EditConstraintOperation.Data ecr = new EditConstraintOperation.Data(
								constraint, ConstraintField.VISUALPROPERTIES,
								dialog.getResultStyle());
						executeCommandFor(ecr);
					}
					messageButton
							.setText(Messages.ConstraintsPropertySection_20);
					break;
				}
			}

		});

		clearMessageButton = getWidgetFactory().createButton(group,
				Messages.ConstraintsPropertySection_14, SWT.PUSH);
		clearMessageButton.setToolTipText(Messages.ConstraintsPropertySection_15);
		gridData = new GridData();
		gridData.horizontalSpan = 2;
		gridData.horizontalAlignment = SWT.FILL;
		clearMessageButton.setLayoutData(gridData);
		clearMessageButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (selectedConstraints.isEmpty())
					return;
				// Writing null clears the visual properties, and the label goes back to the text
				// shown when none exist.
				EditConstraintOperation.Data ecr = new EditConstraintOperation.Data(
						selectedConstraints.get(0), ConstraintField.VISUALPROPERTIES,
						null);
				executeCommandFor(ecr);
				messageButton.setText(Messages.ConstraintsPropertySection_12);

			}
		});

		return group;
	}

	private Composite createBodySection(Composite mainComposite) {
		Group group = getWidgetFactory().createGroup(mainComposite,
				Messages.ConstraintsPropertySection_16);
		FillLayout vFillLayout = new FillLayout();
		group.setLayout(vFillLayout);
		Composite composite = getWidgetFactory().createComposite(group);
		GridLayout gridLayout = new GridLayout(1, false);
		composite.setLayout(gridLayout);
		Composite composite_1 = getWidgetFactory().createComposite(composite);
		final RowLayout hlayout = new RowLayout(SWT.HORIZONTAL);
		composite_1.setLayout(hlayout);
		getWidgetFactory().createLabel(composite_1,
				Messages.ConstraintsPropertySection_23);
		languageCombo = getWidgetFactory().createCCombo(composite_1);
		languageCombo.setEditable(false);
		// Fixed, non-editable list of body languages; index 0, OCL, is the default.
		languageCombo.setItems(new String[] { "OCL", "java", "csharp" });
		languageCombo.select(0);
		languageCombo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (selectedConstraints.isEmpty())
					return;
				// Switching language only shows the stored body for it, or empty text when none
				// exists; nothing is written until the body text loses focus.
				String body = getBodyFor(selectedConstraints.get(0),
						languageCombo.getText());
				bodyText.setText(body);
			}

		});
		bodyText = getWidgetFactory().createText(composite,
				Messages.ConstraintsPropertySection_18, SWT.MULTI);
		bodyText.setEnabled(true);
		bodyText.setEditable(true);
		bodyText.setTextLimit(2000);
		bodyText.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				if (selectedConstraints.isEmpty())
					return;
				// Skips the write when the text already equals the specification's string value.
				ValueSpecification spec = selectedConstraints.get(0).getSpecification();
				if (spec != null && bodyText.getText().equals(spec.stringValue())) {
					return;
				}
				
				// The combo text is blanked by setControlsEnabled and stays blank when
				// updateDetails finds no OpaqueExpression specification, so such a constraint gets
				// this error dialog instead of a write.
				String language = languageCombo.getText();
				if (language == null || language.length() == 0) {
					MessageDialog dialog = new MessageDialog(getPart()
							.getSite().getShell(),
							Messages.ConstraintsPropertySection_21, null,
							Messages.ConstraintsPropertySection_22,
							MessageDialog.ERROR, new String[] { "OK" },
							0);
					dialog.open();
					return;
				}
				// Sends the body text paired with the language chosen in the combo.
				EditConstraintOperation.Data ecr = new EditConstraintOperation.Data(
						selectedConstraints.get(0), language, bodyText.getText());
				executeCommandFor(ecr);
				
			}
		});
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		bodyText.setLayoutData(gd);

		Label label_3 = getWidgetFactory().createLabel(composite,
				Messages.ConstraintsPropertySection_17 + ":");
		GridData descriptionLabelGD = new GridData();
		descriptionLabelGD.horizontalAlignment = SWT.LEFT;
		label_3.setLayoutData(descriptionLabelGD);
		description = getWidgetFactory().createText(composite, "", SWT.MULTI);
		description.setEnabled(true);
		description.setEditable(true);
		description.setTextLimit(5000);
		GridData descriptionGD = new GridData();
		descriptionGD.horizontalAlignment = SWT.FILL;
		descriptionGD.verticalAlignment = SWT.FILL;
		descriptionGD.grabExcessHorizontalSpace = true;
		descriptionGD.grabExcessVerticalSpace = true;
		description.setLayoutData(descriptionGD);
		description.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				if (selectedConstraints.isEmpty())
					return;
				ValueSpecification spec = selectedConstraints.get(0)
						.getSpecification();
				if (spec != null
						&& description.getText().equals(spec.stringValue())) {
					return;
				}

				// The description travels the same path as a body, keyed by LANGUAGE_DESCRIPTION
				// instead of a combo language.
				EditConstraintOperation.Data ecr = new EditConstraintOperation.Data(
						selectedConstraints.get(0), LANGUAGE_DESCRIPTION, description.getText());
				executeCommandFor(ecr);
			}
		});

		// Proposal provider shared with updateDetails, which sets its constraint kind and
		// classifier context for each constraint shown.
		oclHelper = ContentProposalAdapterFactory.getInstance().createProvider();
		oclHelper.setContentTransformer(new OclContentProposalProvider.ProposalTransformer() {

			// Returns the part of the proposal that is not yet typed before the caret.
			@Override
			public String transform(IContentProposal selectedProposal) {
				// Example: text "self.na" with the caret at 7 and proposal "name": the scan stops
				// at the '.' at index 4, the typed word is "na", and "me" is returned. A proposal
				// that does not start with the typed word is skipped through
				// SkipProposalException.
				int caretPosition = bodyText.getCaretPosition();
				String proposedText = selectedProposal.getContent();
				String preText = bodyText.getText();
				if (caretPosition < preText.length())
					preText = preText.substring(0, caretPosition);
				// With the caret at 0 the loop ends at i = -1, the word is empty and the whole
				// proposal is returned.
				int i = caretPosition;
				while (true) {
					if (i < 0)
						return null;
					i--;
					if (i < 0)
						break;
					char ch = preText.charAt(i);
					if (isSeparator(ch)) {
						break;
					}
				}
				String word = preText.substring(i + 1);
				if (!proposedText.startsWith(word))
					throw new OclContentProposalProvider.SkipProposalException();
				return proposedText.substring(word.length());
			}

			// Characters that end an OCL word: navigation '.', both halves of "->", brackets,
			// whitespace and '+'.
			private boolean isSeparator(char ch) {
				switch (ch) {
				case '.':
				case '>':
				case '<':
				case '{':
				case '}':
				case '[':
				case ']':
				case '(':
				case ')':
				case ' ':
				case '\t':
				case '\r':
				case '\n':
				case '-':
				case '+':
					return true;
				}
				return false;
			}
		});
		// Installed on bodyText; setControlsEnabled switches it on and off together with the other
		// controls.
		bodyProposalAdapter = ContentProposalAdapterFactory.getInstance().installAdapter(
				bodyText, oclHelper);
		return group;
	}

	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		// Reloads the element selection and leaves choosing a constraint to the next refresh
		// through selectFirstOnRefresh.
		loadElements(selection, Element.class, Element.class);
		setControlsEnabled(false);
		selectFirstOnRefresh = true;
	}

	@Override
	public void refresh() {
		int[] prevsel = null;
		// Indices are read before the suppressRefresh check but reused only after a reload.
		prevsel = constraintList.getSelectionIndices();
		if (suppressRefresh) {
			suppressRefresh = false;
			return;
		}
		reloadConstraints();
		// Reapplies old positions, not constraints: after a deletion the same index may point at
		// the next constraint, and indices past the new end are ignored by the SWT List.
		constraintList.setSelection(prevsel);
		if (selectFirstOnRefresh && !constraints.isEmpty()) {
			selectFirstOnRefresh = false;
			setControlsEnabled(true);
			constraintList.select(0);
			selectedConstraints.clear();
			selectedConstraints.add(constraints.get(0));
			updateDetails(constraints.get(0));
			return;
		}
		// Otherwise only selectedConstraints is resynced with the list; details and enablement
		// stay as they were.
		updateSelection();
	}

	/**
	 * Reads only the first element, and only when it is a Namespace; otherwise the list stays
	 * empty. Items show each constraint's label while constraints keeps the objects in the same
	 * order.
	 */
	private void reloadConstraints() {
		constraintList.removeAll();
		constraints.clear();
		if (elements.isEmpty())
			return;
		Element primaryElement = elements.get(0);
		if (!(primaryElement instanceof Namespace))
			return;
		for (Iterator<Constraint> iterator = ((Namespace) primaryElement)
				.getOwnedRules().iterator(); iterator.hasNext();) {
			Constraint element = iterator.next();
			constraintList.add(element.getLabel());
			constraints.add(element);
		}
	}

	private void updateSelection() {
		selectedConstraints.clear();
		int[] indexes = constraintList.getSelectionIndices();
		for (int index : indexes) {
			selectedConstraints.add(constraints.get(index));
		}
	}

	/**
	 * Fills every detail control from one constraint; callers enable controls first because
	 * setControlsEnabled blanks these same fields.
	 */
	private void updateDetails(Constraint constraint) {
		if (constraint == null) {
			setControlsEnabled(false);
			return;
		}
		nameText.setText(constraint.getName() != null ? constraint.getName()
				: "");
		// Kind values map to radio buttons: ERROR and WARNING select their own. Every other
		// value, including one the buttons never write, shows as info.
		switch (ConstraintUtils.getSeverity(constraint)) {
		case IStatus.WARNING:
			errorKindButton.setSelection(false);
			warningKindButton.setSelection(true);
			infoKindButton.setSelection(false);
			break;
		case IStatus.ERROR:
			errorKindButton.setSelection(true);
			warningKindButton.setSelection(false);
			infoKindButton.setSelection(false);
			break;
		default:
			errorKindButton.setSelection(false);
			warningKindButton.setSelection(false);
			infoKindButton.setSelection(true);
		}
		// Only an OpaqueExpression specification sets the combo and body, and the body shown is
		// the OCL one whatever language was picked before. Other specification kinds leave the
		// combo and body as callers left them.
		if (constraint.getSpecification() instanceof OpaqueExpression) {
			OpaqueExpression opEx = (OpaqueExpression) constraint.getSpecification();
			if (opEx.isSetLanguages() && opEx.isSetBodies()) {
				languageCombo.setText("OCL");
				bodyText.setText(ConstraintUtils.getBody(constraint,
						"OCL"));
			} else {
				languageCombo.select(languageCombo
						.indexOf("OCL"));
				bodyText.setText("");
			}
		}
		description.setText(getBodyFor(constraint, LANGUAGE_DESCRIPTION));
		Namespace context = constraint.getContext();
		// Content assist treats every body as an invariant.
		oclHelper.setConstraintKind(ConstraintKind.INVARIANT);
		// Content assist needs a Classifier context. Any other constraint context, such as an
		// operation or a package, leaves it without one, so it offers no proposals.
		if (context instanceof Classifier) {
			oclHelper.setContext((Classifier) context);
		} else {
			oclHelper.setContext(null);
		}
		// The label reflects whether visual properties exist, matching the labels set by the
		// message and clear handlers.
		if (ConstraintUtils.getVisualProperties(constraint) != null) {
			messageButton.setText(Messages.ConstraintsPropertySection_20);
		} else {
			messageButton.setText(Messages.ConstraintsPropertySection_12);
		}

	}

	/**
	 * Enabling or disabling blanks name, language, body and description each time. Severity radios
	 * and visual-property buttons are enabled only when every selected element also passes
	 * ElementFilter.
	 */
	private void setControlsEnabled(boolean enabled) {
		bodyProposalAdapter.setEnabled(enabled);
		boolean applicable = enabled && isApplicable();
		nameText.setText("");
		nameText.setEnabled(enabled);
		nameLabel.setEnabled(enabled);
		setKindControlsEnabled(applicable);
		languageCombo.setText("");
		languageCombo.setEnabled(enabled);
		bodyText.setText("");
		bodyText.setEnabled(enabled);
		description.setText("");
		description.setEnabled(enabled);
	}

	// True only if every selected element is accepted by the element filter.
	private boolean isApplicable() {
		if (null == elements || elements.isEmpty())
			return false;
		for (Element element : elements) {
			if (!elementFilter.select(element))
				return false;
		}
		return true;
	}

	/**
	 * After enabling, updateDetails sets the selection of the three radios from the constraint's
	 * severity.
	 */
	private void setKindControlsEnabled(boolean enabled) {
		kindLabel.setEnabled(enabled);
		errorKindButton.setSelection(enabled);
		errorKindButton.setEnabled(enabled);
		warningKindButton.setSelection(enabled);
		warningKindButton.setEnabled(enabled);
		infoKindButton.setSelection(enabled);
		infoKindButton.setEnabled(enabled);
		messageButton.setEnabled(enabled);
		clearMessageButton.setEnabled(enabled);

	}

	/**
	 * Looks the language up in the expression's languages list and returns the body at the same
	 * position; with languages [OCL, Description] and bodies [b0, b1], Description gives b1.
	 * Returns an empty string when the specification is not an OpaqueExpression, either list is
	 * unset, or the language is absent.
	 */
	private static String getBodyFor(Constraint constraint, String language) {
		if (constraint.getSpecification() instanceof OpaqueExpression) {
			OpaqueExpression opEx = (OpaqueExpression) constraint.getSpecification();
			if (opEx.isSetBodies() && opEx.isSetLanguages()) {
				int index = opEx.getLanguages().indexOf(language);
				if (index != -1) {
					return opEx.getBodies().get(index);
				}
			}
		}
		return "";
	}

}
