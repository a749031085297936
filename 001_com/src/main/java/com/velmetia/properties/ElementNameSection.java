package com.velmetia.properties;

import com.velmetia.umllab.operation.UmlCommand.UmlCommandArguments;
import com.velmetia.obf.contentassist.ContentAssistUtil;
import com.velmetia.obf.contentassist.ElementProposalProvider;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.proposals.ElementProposalAdapter;
import com.velmetia.obf.scope.ScopeRequest;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.uml.messages.UmlLabMessages;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.diagrams.editor.EditorMessages;
import com.velmetia.obf.ui.UiHelper;
import com.velmetia.obf.util.ClassifierUtil;

import java.util.List;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Type;

/**
 * Edits the type of each selected element through one text field. The field shows the qualified
 * name of the type shared by all selected elements, or is empty when their types differ.
 */
public abstract class ElementNameSection<T extends Element> extends TextPropertySection {

	/**
	 * Created on the first setInput that finds an owning package, then only rescoped on later
	 * inputs. It stays null while no package has been found.
	 */
	ElementProposalAdapter contentAssistant;

	/**
	 * Simple section with one free-form edit field.
	 */
	protected ElementNameSection(String category) {
		super(category);
	}

	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		UiHelper.createContentAssistDecoration(text);
	}

	protected InputChangeListener createHandler() {
		return new TextEditHandler() {
			/**
			 * Shows the decoration while the text does not resolve to a known type.
			 */
			public void onOtherKey() {
				// Runs on every other key so the decoration follows the text as it is typed. The
				// lookup is scoped to the package of the selection.
				Type type = DiagramUtils.getSharedRegistry().resolveType(text.getText(), contentAssistant,
						new ScopeRequest[] { createPackageContext() });
				if (type == null) {
					String description = String.format(EditorMessages.DecorationAwareDirectEditManager_3,
							EditorMessages.DirectEditTypeLabel_3, text.getText());
					getDecoration().setDescriptionText(description);
					getDecoration().show();
				} else {
					getDecoration().hide();
				}
			}
		};
	}

	private ControlDecoration decoration;

	/**
	 * Lazily creates the decoration that reports an unknown type on the text field.
	 */
	final ControlDecoration getDecoration() {
		if (null == decoration) {
			decoration = UiHelper.createInformationDecoration(text);
		}
		return decoration;
	}

	/**
	 * Create a command to edit the selection, provided text has changed from the original. Looks up an existing type
	 * by the text; if none is found, a command is created from the text itself.
	 * 
	 * @return the command, or null if nothing is to be changed
	 */
	protected UmlCommandArguments createEditCommand(T element) {
		String text = this.text.getText();
		String qualifiedNameOf = getQualifiedNameOf(elements);
		// Unchanged text against an existing type gives no command, so a refresh does not issue an
		// empty edit. The comparison uses the name shared by all selected elements, not just this
		// element.
		if (getType(element) != null && text.equals(qualifiedNameOf)) {
			return null;
		}
		Type type = null;
		if (text != null && text.length() != 0) {
			ScopeRequest context = createPackageContext();
			type = DiagramUtils.getSharedRegistry().resolveType(text, contentAssistant, new ScopeRequest[] { context });
		} else if (elements.size() > 1) {
			return null; // don't allow rename all to empty name
		}
		return type != null ? createCommandForType(element, type) : createCommandFromText(element, this.text.getText());
	}

	final ScopeRequest createPackageContext() {
		return ScopeRequest.forPackage(findOwningPackage(elements));
	}

	/**
	 * Create a command that presumes an existing type for a given element.
	 */
	protected abstract UmlCommandArguments createCommandForType(T element, Type type);

	/**
	 * Create a command that presumes a new type.
	 */
	protected abstract UmlCommandArguments createCommandFromText(T element, String name);

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.views.properties.tabbed.ISection#setInput(org.eclipse.ui.IWorkbenchPart,
	 * org.eclipse.jface.viewers.ISelection)
	 */
	public void setInput(IWorkbenchPart part, ISelection selection) {
		super.setInput(part, selection);
		// The selection is adapted to Element and then kept only where it is an instance of the
		// subclass element type.
		loadElements(selection, getElementClass(), Element.class);

		Package owner = findOwningPackage(elements);
		if (null != owner) {
			// The first call creates the assistant and registers the named element factory under
			// key 0. Later calls only point the proposals at the new owner package.
			if (null == contentAssistant) {
				contentAssistant = createContentAssistant(owner);
				((ElementProposalProvider) contentAssistant.getProposalProvider()).putFactory(
						Integer.valueOf(0), new ContentAssistUtil.NamedElementProposalFactory(false));
			} else {
				((ElementProposalProvider) contentAssistant.getProposalProvider())
						.setItems(ScopeRequest.forPackage(owner));
			}
		} else {
			// With no package there is no content assistant. A fresh exception is passed so the
			// log carries a stack trace.
			UmlLabLogger.getInstance().log(UmlLabMessages.NoContentAssistAvailable, new RuntimeException());
		}
	}

	/**
	 * Creates the content assistant for the text field, scoped to the given package.
	 */
	protected ElementProposalAdapter createContentAssistant(Package owner) {
		return ContentAssistUtil.createDefaultAdapter(text, ScopeRequest.forPackage(owner));
	}

	protected abstract Class<T> getElementClass();

	public void doRefresh() {
		String qualifiedNameOf = getQualifiedNameOf(elements);
		text.setText(qualifiedNameOf);
		text.setSelection(qualifiedNameOf.length());
		// After a refresh the text matches the stored type, so any unknown-type decoration is
		// hidden.
		getDecoration().hide();
	}

	/**
	 * The nearest package of the first element that has one wins. An empty list gives null.
	 */
	private Package findOwningPackage(List<? extends Element> elements) {
		for (Element element : elements) {
			Package package_ = ClassifierUtil.getNearestPackage(element);
			if (package_ != null) {
				return package_;
			}
		}
		return null;
	}

	/**
	 * Creates a fully-qualified display name for selection element, or if compound selection give either one common
	 * type name, or the empty string.
	 */
	public String getQualifiedNameOf(List<T> elements) {
		// The type of the first element must be shared by all elements. For example, types (A, A)
		// give A's name, and (A, B), (A, null) or (null, A) give "".
		Type common = elements.isEmpty() ? null : getType(elements.get(0));
		for (T element : elements) {
			if (common != null && !common.equals(getType(element))) {
				common = null;
				break;
			}
		}
		return common == null ? "" : common.getQualifiedName() != null ? common.getQualifiedName() : ""; //$NON-NLS-1$//$NON-NLS-2$
	}

	protected abstract Type getType(T element);

	protected UmlCommandArguments createCommand(Object element) {
		// Unchecked cast; callers must pass an element of type T.
		return createEditCommand((T) element);
	}
}
