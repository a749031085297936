/*
 * Properties tab for a UML association that shows and edits the name, type and to-many flag of its
 * first two member ends. setInput takes the first selected association, attaches each end to its
 * name field and scopes type content assist to the association's nearest package. refresh then
 * copies the ends into the sourceEnd and targetEnd fields and into the widgets. Edits become
 * command arguments passed to executeCommandFor, and a tab or escape traversal refreshes again,
 * putting the model's values back into the fields.
 */
package com.velmetia.obf.propertysections;

import com.velmetia.obf.contentassist.ContentAssistUtil;
import com.velmetia.obf.contentassist.ElementProposalProvider;
import com.velmetia.umllab.operation.SetTypeCommand;
import com.velmetia.obf.proposals.ElementProposalAdapter;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.util.ClassifierUtil;
import com.velmetia.umllab.operation.SetFeatureOperation;
import com.velmetia.umllab.operation.SetMultiplicityCommand;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.properties.ElementPropertySection;
import com.velmetia.properties.InputChangeListener;

import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.LiteralUnlimitedNatural;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;

public class AssociationPropertySection extends ElementPropertySection<Association> {
	
	/**
	 * First selected association, set in setInput; null makes refresh disable both ends.
	 */
	protected Association association;
	
	/**
	 * First member end, read from the association on each refresh; the source type field and the
	 * source to-many box act on it.
	 */
	protected Property sourceEnd;
	
	/**
	 * Second member end, assigned by refresh only when the association has exactly two ends.
	 */
	protected Property targetEnd;
	
	private Text sourceNameText;

	private Text targetNameText;
	
	protected Text targetTypeText;
	
	protected Text sourceTypeText;
	
	private Text targetTypeDisplay;
	
	private Text sourceTypeDisplay;
	
	private Button sourceToMany;
	
	private Button targetToMany;
	
	private ElementProposalAdapter targetProposals;
	
	private ElementProposalAdapter sourceProposals;
	
	/**
	 * Single error marker shared by both type fields: a failed lookup in either field disposes the
	 * one shown before, so at most one is visible.
	 */
	private ControlDecoration decoration;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		// The form composite holds the label and the panel; the panel's left edge sits at an
		// offset of 85 so that it starts beside the label.
		Composite composite = getWidgetFactory().createFlatFormComposite(parent);
		
		CLabel targetLabel = getWidgetFactory().createCLabel(composite, Messages.AssociationPropertySection_0 + ":");
		FormData typeLabelData = new FormData();
		typeLabelData.top = new FormAttachment(0, 6);
		typeLabelData.left = new FormAttachment(0, 0);
		targetLabel.setLayoutData(typeLabelData);

		// Panel holding the name, type and multiplicity fields of both ends
		Composite propertyPanel = getWidgetFactory().createComposite(composite);

		FormData data = new FormData();
		data.top = new FormAttachment(0, 6);
		data.left = new FormAttachment(0, 85);
		propertyPanel.setLayoutData(data);
		
		GridLayout layout = new GridLayout();
		// Six columns take the twelve widgets below in creation order, giving two rows: target
		// type, link label, source name, source label, source type, source to-many, then source
		// display, second link label, target name, second source label, target display, target
		// to-many.
		layout.numColumns = 6;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		
		propertyPanel.setLayout(layout);
		
		targetTypeText = getWidgetFactory().createText(propertyPanel, "");
		GridData gd = new GridData();
		gd.widthHint = 90;
		targetTypeText.setLayoutData(gd);
		InputChangeListener inputListener = new InputChangeListener() {
			public void handleInputChanged() {
				String newTypeName = targetTypeText.getText();
				// Text equal to what refresh shows for the current type, including the <null>
				// placeholder for an untyped end, counts as unchanged and issues no command.
				if (newTypeName.equals(targetEnd.getType() == null ? "<null>" : targetEnd.getType().getName())) {
					return;
				}
				// A name matched by the content-assist adapter wins; otherwise the shared registry
				// is searched, in the association's nearest package only.
				Object proposedType = targetProposals.getProposal(newTypeName);
				if (proposedType == null) {
					ScopeRequest ns = ScopeRequest.forPackage(ClassifierUtil.getNearestPackage(association));
					proposedType = DiagramUtils.getSharedRegistry().findType(
							newTypeName, new ScopeRequest[] { ns });
				}
				// A command is created only for a found type on a set association. Otherwise the
				// field gets an error decoration, which a tab or escape traversal or a later found
				// type removes.
				if (decoration != null) {
					decoration.dispose();
				}
				if (proposedType != null && association != null) {
					executeCommandFor(new SetTypeCommand.Arguments(targetEnd, (Type) proposedType));
				} else {
					decoration = new ControlDecoration(targetTypeText, SWT.LEFT | SWT.TOP);
					decoration.show();
					decoration.showHoverText(Messages.AssociationPropertySection_1 + newTypeName + "\".");
				}
			}
			
			public void handleInputReset() {
			}
		};
		// The same listener is registered for both selection and focus events, and tab or escape
		// is handled separately by the traverse listener.
		targetTypeText.addSelectionListener(inputListener);
		targetTypeText.addFocusListener(inputListener);
		targetTypeText.addTraverseListener(new TraverseRefreshListener(targetTypeText));
		
		Label linkLabel = getWidgetFactory().createLabel(propertyPanel, Messages.AssociationPropertySection_3);
		linkLabel.setLayoutData(new GridData());
		
		sourceNameText = getWidgetFactory().createText(propertyPanel, "");
		gd = new GridData();
		gd.widthHint = 80;
		sourceNameText.setLayoutData(gd);
		InputChangeListener nameListener = new InputChangeListener() {
			public void handleInputChanged() {				
				// The end comes from the widget data set in setInput, not from the sourceEnd
				// field, so a name edit does not depend on refresh; with no data, nothing happens.
				Property sourceEnd = (Property) sourceNameText.getData();
				if (sourceEnd != null) {
					String newName = sourceNameText.getText();
					// A null model name compares as empty text, so leaving the field empty for an
					// unnamed end issues no command.
					if (newName.equals(sourceEnd.getName() == null ? "" : sourceEnd.getName())) {
						return;
					}
					// The operation sets the NAMED_ELEMENT__NAME feature of the end to the field's
					// text.
					executeCommandFor(new SetFeatureOperation.Data(EditorMessages.NamedElementPropertySection_0, sourceEnd, UMLPackage.Literals.NAMED_ELEMENT__NAME, sourceNameText.getText()));
				}
			}
			public void handleInputReset() {}
		};
		sourceNameText.addSelectionListener(nameListener);
		sourceNameText.addFocusListener(nameListener);
		sourceNameText.addTraverseListener(new TraverseRefreshListener(sourceNameText));

		// Source:
		Label sourceLabel = getWidgetFactory().createLabel(propertyPanel, Messages.AssociationPropertySection_4);
		sourceLabel.setLayoutData(new GridData());
		sourceTypeText = getWidgetFactory().createText(propertyPanel, Messages.AssociationPropertySection_5);
		gd = new GridData();
		gd.widthHint = 90;
		sourceTypeText.setLayoutData(gd);
		inputListener = new InputChangeListener() {
			public void handleInputChanged() {
				String newTypeName = sourceTypeText.getText();
				// Same unchanged check as in the target type field, here against the source end's
				// current type name or <null>.
				if (newTypeName.equals(sourceEnd.getType() == null ? "<null>" : sourceEnd.getType().getName())) {
					return;
				}
				// The lookup order and outcome match the target type field, but the error marker
				// is placed on the source type text.
				Object proposedType = null;
				proposedType = sourceProposals.getProposal(newTypeName);
				if (proposedType == null) {
					ScopeRequest ns = ScopeRequest.forPackage(ClassifierUtil.getNearestPackage(association));
					proposedType = DiagramUtils.getSharedRegistry().findType(
							newTypeName, new ScopeRequest[] { ns });
				}
				if (decoration != null) {
					decoration.dispose();
				}
				if (proposedType != null && association != null) {
					executeCommandFor(new SetTypeCommand.Arguments(sourceEnd, (Type) proposedType));
				} else {
					decoration = new ControlDecoration(sourceTypeText, SWT.LEFT | SWT.TOP);
					decoration.show();
					decoration.showHoverText(Messages.AssociationPropertySection_6 + newTypeName + "\".");
				}
			}
			
			public void handleInputReset() {
			}
		};
		sourceTypeText.addSelectionListener(inputListener);
		sourceTypeText.addFocusListener(inputListener);
		sourceTypeText.addTraverseListener(new TraverseRefreshListener(sourceTypeText));

		sourceToMany = getWidgetFactory().createButton(propertyPanel, "to-many", SWT.CHECK | SWT.LEFT);
		gd = new GridData();
		sourceToMany.setLayoutData(gd);
		sourceToMany.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// Only the last argument depends on the box: checked gives
				// LiteralUnlimitedNatural.UNLIMITED, unchecked gives 1; the middle argument is
				// passed as null.
				executeCommandFor(new SetMultiplicityCommand.Arguments(sourceEnd, null, (sourceToMany.getSelection() ? LiteralUnlimitedNatural.UNLIMITED : 1)));
			}
		});
		
		sourceTypeDisplay = getWidgetFactory().createText(propertyPanel, "");
		gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		sourceTypeDisplay.setLayoutData(gd);
		// Created disabled, so it only displays the type name that refresh writes to it.
		sourceTypeDisplay.setEnabled(false);

		Label linkLabel2 = getWidgetFactory().createLabel(propertyPanel, Messages.AssociationPropertySection_8);
		linkLabel2.setLayoutData(new GridData());
		
		targetNameText = getWidgetFactory().createText(propertyPanel, "");
		gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		targetNameText.setLayoutData(gd);
		nameListener = new InputChangeListener() {
			public void handleInputChanged() {				
				// As with the source name field, the end comes from the widget data set in
				// setInput.
				Property targetEnd = (Property) targetNameText.getData();
				if (targetEnd != null) {
					String newName = targetNameText.getText();
					if (newName.equals(targetEnd.getName() == null ? "" : targetEnd.getName())) {
						return;
					}
					executeCommandFor(new SetFeatureOperation.Data(EditorMessages.NamedElementPropertySection_0, targetEnd, UMLPackage.Literals.NAMED_ELEMENT__NAME, newName));
				}
			}
			public void handleInputReset() {}
		};
		targetNameText.addSelectionListener(nameListener);
		targetNameText.addFocusListener(nameListener);
		targetNameText.addTraverseListener(new TraverseRefreshListener(targetNameText));
		
		Label sourceLabel2 = getWidgetFactory().createLabel(propertyPanel, Messages.AssociationPropertySection_9);
		sourceLabel2.setLayoutData(new GridData());
		targetTypeDisplay = getWidgetFactory().createText(propertyPanel, "");
		gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		targetTypeDisplay.setLayoutData(gd);
		targetTypeDisplay.setEnabled(false);

		targetToMany = getWidgetFactory().createButton(propertyPanel, "to-many", SWT.CHECK | SWT.LEFT);
		gd = new GridData();
		targetToMany.setLayoutData(gd);
		targetToMany.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// Mirrors the source box: checked passes UNLIMITED for the target end, unchecked
				// passes 1.
				executeCommandFor(new SetMultiplicityCommand.Arguments(targetEnd, null, (targetToMany.getSelection() ? LiteralUnlimitedNatural.UNLIMITED : 1)));
			}
		});
		
		// Lays out the panel and sizes it to its children once all twelve widgets exist.
		propertyPanel.layout();
		propertyPanel.pack();
	}

	/**
	 * Takes the first selected association, binds its member ends to the name fields and points
	 * type content assist at the association's nearest package.
	 */
	@Override
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		loadElements(selection, Association.class, Element.class);
		// loadElements must yield at least one association; only the first one is edited, even
		// when several are selected.
		Assert.isTrue(!elements.isEmpty());
		association = elements.get(0);
		List<Property> memberEnds = association.getMemberEnds();
		// An end is stored as widget data only when it exists and is non-null; the name listeners
		// read it from there.
		if (memberEnds.size() > 0 && memberEnds.get(0) != null) {
			sourceNameText.setData(memberEnds.get(0));
		}
		if (memberEnds.size() > 1 && memberEnds.get(1) != null) {
			targetNameText.setData(memberEnds.get(1));
		}
		ScopeRequest scope = ScopeRequest.forPackage(ClassifierUtil
				.getNearestPackage(association));
		// Adapters are created on the first input and reused. On later inputs each provider
		// only gets the new association's package as its scope.
		if (targetProposals == null) {
			targetProposals = ContentAssistUtil.createDefaultAdapter(targetTypeText, scope);
			ElementProposalProvider proposalProvider = (ElementProposalProvider)targetProposals.getProposalProvider();
			proposalProvider.putFactory(Integer.valueOf(0), new ContentAssistUtil.NamedElementProposalFactory(false));
		} else {
			IContentProposalProvider proposalProvider = targetProposals.getProposalProvider();
			// The instanceof check guards the rescoping; a provider of another kind keeps its
			// earlier scope.
			if (proposalProvider instanceof ElementProposalProvider) {
				((ElementProposalProvider)proposalProvider).setItems(new ScopeRequest[] { scope} );
			}
		}
		if (sourceProposals == null) {
			sourceProposals = ContentAssistUtil.createDefaultAdapter(sourceTypeText, scope);
			ElementProposalProvider proposalProvider = (ElementProposalProvider)sourceProposals.getProposalProvider();
			proposalProvider.putFactory(Integer.valueOf(0), new ContentAssistUtil.NamedElementProposalFactory(false));
		} else {
			IContentProposalProvider proposalProvider = sourceProposals.getProposalProvider();
			if (proposalProvider instanceof ElementProposalProvider) {
				((ElementProposalProvider)proposalProvider).setItems(new ScopeRequest[] { scope} );
			}
		}
	}
	
	/**
	 * Re-enables every editable field, then fills the fields from the model or disables an end
	 * that can't be shown. It also sets sourceEnd and targetEnd, which the type fields and to-many
	 * boxes use.
	 */
	@SuppressWarnings("synthetic-access")
	@Override
	public void refresh() {
		super.refresh();
		sourceNameText.setEnabled(true);
		targetNameText.setEnabled(true);
		targetTypeText.setEnabled(true);
		sourceTypeText.setEnabled(true);
		sourceToMany.setEnabled(true);
		targetToMany.setEnabled(true);
		if (association == null) {
			disableEnd(1);
			disableEnd(2);
			return;
		}
		List<Property> memberEnds = association.getMemberEnds();
		// With no ends, both sides show <null> and stay disabled.
		if (memberEnds == null || memberEnds.isEmpty()) {
			disableEnd(1);
			disableEnd(2);
			return;
		}

		sourceEnd = memberEnds.get(0);
		if (sourceEnd != null) {
			sourceNameText.setText(sourceEnd.getName() == null ? "" : sourceEnd.getName());
			Type type = sourceEnd.getType();
			String typeName = (type == null) ? "<null>" : type.getName();
			sourceTypeText.setText(typeName);
			sourceTypeDisplay.setText(typeName);
			// Only an upper bound of exactly 1 clears the box; unlimited or any other bound, such
			// as 5, checks it.
			sourceToMany.setSelection(sourceEnd.getUpper() == 1 ? false : true);
		} else {
			disableEnd(1);
		}
		// The target side is filled only when there are exactly two ends: with one end, or with
		// three or more, it is disabled and targetEnd keeps its earlier value.
		if (memberEnds.size() == 2) {
			targetEnd = memberEnds.get(1);
			if (targetEnd != null) {
				targetNameText.setText(targetEnd.getName() == null ? "" : targetEnd.getName());
				Type targetType = targetEnd.getType();
				String targetTypeName = (targetType == null) ? "<null>" : targetType.getName();
				targetTypeText.setText(targetTypeName);
				targetTypeDisplay.setText(targetTypeName);
				targetToMany.setSelection(targetEnd.getUpper() == 1 ? false : true);
			} else {
				disableEnd(2);
			}
		} else {
			disableEnd(2);
		}
	}
	
	// 1 stands for the first member end, any other value for the second
	private void disableEnd(int end) {
		// The name and type fields show <null> and their three editors are disabled; the display
		// fields are left unchanged.
		if (end == 1) {
			sourceNameText.setText("<null>");
			sourceNameText.setEnabled(false);
			sourceTypeText.setText("<null>");
			sourceTypeText.setEnabled(false);
			sourceToMany.setEnabled(false);
		} else {
			targetNameText.setText("<null>");
			targetNameText.setEnabled(false);
			targetTypeText.setText("<null>");
			targetTypeText.setEnabled(false);
			targetToMany.setEnabled(false);
		}
	}
	
	// Refreshes the section and removes the error decoration on escape or tab traversal
	private final class TraverseRefreshListener implements TraverseListener {
		private Text text;

		private TraverseRefreshListener(Text text) {
			this.text = text;
		}

		/**
		 * refresh rewrites every field from the model, so unapplied text in any field is dropped;
		 * the caret is then placed after the last character. Other traversal kinds, such as
		 * return, fall through to the default case and do nothing.
		 */
		public void keyTraversed(TraverseEvent e) {
			switch (e.detail) {
			case SWT.TRAVERSE_ESCAPE:
			case SWT.TRAVERSE_TAB_PREVIOUS:
			case SWT.TRAVERSE_TAB_NEXT:
				refresh();
				if (decoration != null) {
					decoration.dispose();
				}
				text.setSelection(text.getCharCount());
				break;
			default: /* ignore */
			}
		}
	}

}
