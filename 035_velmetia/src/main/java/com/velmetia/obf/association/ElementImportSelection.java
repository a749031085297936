/*
 * Lets the user choose which elements a namespace imports. The source, ImportedElementSelection,
 * puts the namespace's existing ElementImport objects in its available set and other model
 * elements in its selected set. createCommands turns the dialog's removed entries into
 * RemoveElementImportCommands and its added entries into CreateElementImportCommands, after
 * whatever the superclass queues. The label provider shows each ElementImport as the element it
 * imports, so both lists display model elements.
 */
package com.velmetia.obf.association;

import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.obf.umlcommands.CreateElementImportCommand;
import com.velmetia.obf.delete.RemoveElementImportCommand;
import com.velmetia.commands.CommandOperation;
import com.velmetia.uml.dialog.ElementSelectionDialog;
import com.velmetia.uml.dialog.ElementSelectionDialog.ElementSource;
import com.velmetia.diagrams.filter.ControlledViewerFilter;
import com.velmetia.obf.viewers.ElementLabelProvider;
import com.velmetia.obf.viewers.ObjectLabelProvider;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.PackageableElement;

/**
 * Dialog to configure the element imports of a namespace.
 */
public class ElementImportSelection extends ElementSelectionDialog<Element> {

	private final Namespace namespace;

	/** constructor */
	public ElementImportSelection(Namespace namespace, Shell shell) {
		super(namespace, shell);
		this.namespace = namespace;
		// Called only after namespace is set, because createSource and createLabelProvider,
		// overridden below, read that field.
		init();
	}

	@Override
	public List<UmlCommand.UmlCommandArguments> createCommands() {
		List<UmlCommand.UmlCommandArguments> result = super.createCommands();

		// remove any imported elements that are no longer chosen (the selection model's available
		// set is the imported one, so the dialog's removed elements are those)
		Set<Object> imported = new LinkedHashSet<Object>();
		// Copying into a LinkedHashSet drops duplicates and keeps the dialog's order.
		imported.addAll(getRemovedElements());
		for (Object nextImported : imported) {
			// Entries that are not ElementImports are skipped silently.
			if (!(nextImported instanceof ElementImport)) continue;
			ElementImport elementImport = (ElementImport)nextImported;

			RemoveElementImportCommand command = new RemoveElementImportCommand(
					elementImport);
			result.add(new CommandOperation.Parameters(command));
		}

		// import the candidate elements (the dialog's added elements)
		Set<?> elements = getAddedElements();
		for (Object nextElement : elements) {
			// Only PackageableElements get a CreateElementImportCommand; other added entries are
			// skipped.
			if (!(nextElement instanceof PackageableElement)) continue;
			PackageableElement template = (PackageableElement)nextElement;
			CreateElementImportCommand command = new CreateElementImportCommand(
					namespace, template);
			result.add(new CommandOperation.Parameters(command));
		}

		return result;
	}

	/**
	 * @return the referenced elements, with imports resolved to their imported
	 *         elements, without the available ones
	 */
	protected Set<Element> computeImportedElements() {
		Set<Element> result = new LinkedHashSet<Element>();

		Collection<?> items = getRemovedElements();
		for (Object nextItem : items) {
			// Each removed entry must be an Element, or the cast throws ClassCastException.
			Element element = (Element)nextItem;

			if (element instanceof ElementImport) {
				ElementImport imported = (ElementImport)element;
				Element target = imported.getImportedElement();
				result.add(target);
			} else {
				result.add(element);
			}
		}

		// Example: removed {import of X, Y} and available {import of Y} resolve to {X, Y} minus
		// {Y}, leaving {X}.
		Set<Element> newElements = getSource().getAvailable();
		for (Element newElement : newElements) {
			if (newElement instanceof ElementImport) {
				ElementImport imported = (ElementImport)newElement;
				Element target = imported.getImportedElement();
				result.remove(target);
			} else {
				result.remove(newElement);
			}
		}
		return result;
	}
	@Override
	protected ElementSource<Element> createSource() {
		return new ImportedElementSelection(namespace);
	}

	@Override
	protected String getAddTooltip() {
		return "Import selected element";
	}

	@Override
	protected String getAddAllTooltip() {
		return "Import all elements";
	}

	@Override
	protected String getRemoveTooltip() {
		return "Remove import of selected element";
	}

	@Override
	protected String getRemoveAllTooltip() {
		return "Remove imports of all elements";
	}

	@Override
	protected String getAvailableLabel() {
		return "Available Elements";
	}

	@Override
	protected String getSelectedLabel() {
		return "Imported Elements";
	}

	@Override
	protected ObjectLabelProvider createLabelProvider() {
		return new ElementLabelProvider(namespace) {
			@Override
			protected Element toElement(Object element) {
				// An ElementImport is labelled as its imported element; anything else falls back
				// to the default conversion.
				return        (element instanceof ElementImport)?
						((ElementImport)element).getImportedElement():
							super.toElement(element);
			}

		};
	}

	/** No filter controls below the lists. */
	@Override
	protected ControlledViewerFilter createContributor() {
		return null;
	}


	@Override
	protected String getDialogTitle() {
		return "Configure Element Imports";
	}

	@Override
	protected String getDialogMessage() {
		return "Choose elements to import into the selected namespace";
	}


}
