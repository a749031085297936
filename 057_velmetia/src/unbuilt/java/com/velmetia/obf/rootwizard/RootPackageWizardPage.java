/*
 * Wizard page where the user picks a root package from a searchable list and ticks two checkboxes
 * that ask for the package's owned types and nested packages to be added to the diagram. The list
 * is built by an inner loader that walks the model's current root package through collectPackages.
 * Showing the page reloads the list and preselects the current root. Selection changes and
 * checkbox toggles make the wizard container refresh its buttons, which re-reads isPageComplete.
 * Callers read the choice through getSelectedPackage and the two isAdd methods.
 */
package com.velmetia.obf.rootwizard;

import com.velmetia.obf.labels.ElementLabelProvider;
import com.velmetia.obf.model.AdapterFactoryProvider;
import com.velmetia.diagrams.dialogs.SearchableViewer;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.uml2.uml.Package;

class RootPackageWizardPage extends WizardPage {

	private final RootPackageModel model;

	private SearchableViewer<Package> packageViewer;
	private Button ownedTypesButton;
	private Button nestedPackagesButton;

	/**
	 * The viewer calls this loader when its input is set, so each reload in setVisible recomputes
	 * the list from the model's root at that moment.
	 */
	private final class PackageListProvider extends SearchableViewer.CollectionLoader<Package> {

		@Override
		public Collection<Package> loadCollection() {
			return collectPackages(model.getRootPackage());
		}
	}

	public RootPackageWizardPage(String name, RootPackageModel model) {
		super(name);
		this.model = model;
		setTitle("Select root package");
		setMessage("The root package is the default package for newly created classes. You can choose from the list of packages available in the underlying model.");
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, false));

		packageViewer = new SearchableViewer<Package>(container, "Existing packages", null, new ElementLabelProvider(),
				new SearchableViewer.CollectionProvider<Package>(new PackageListProvider()));
		packageViewer.setHint("Enter package name prefix or pattern (*, ?, or camel case)");
		packageViewer.getViewer().addSelectionChangedListener(new ISelectionChangedListener() {
			// The preselection made in setVisible is also a change, so the owned-types box is
			// ticked once, on the first selection, and later changes leave it alone.
			private boolean firstChange = true;

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				if (firstChange) {
					ownedTypesButton.setSelection(true);
				}
				firstChange = false;
				getWizard().getContainer().updateButtons();
			}
		});

		ownedTypesButton = createCheckbox(container, "Add owned types of the selected package to the diagram");
		nestedPackagesButton = createCheckbox(container, "Add nested packages of the selected package to the diagram");

		setControl(container);
	}

	private Button createCheckbox(Composite parent, String text) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				getWizard().getContainer().updateButtons();
			}
		});
		return button;
	}

	@Override
	public boolean isPageComplete() {
		// Example: with both boxes unticked the page is complete even with nothing selected, and
		// ticking either box then requires a selected package.
		if (!ownedTypesButton.getSelection() && !nestedPackagesButton.getSelection()) {
			return true;
		}
		return !packageViewer.getViewer().getSelection().isEmpty();
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			StructuredViewer viewer = packageViewer.getViewer();
			// Reload the package input collection.
			viewer.setInput(SearchableViewer.ContentSource.EMPTY_INPUT);

			// Set current root package initial selection.
			if (viewer.getSelection().isEmpty()) {
				Package rootPackage = model.getRootPackage();
				if (rootPackage != null) {
					viewer.setSelection(new StructuredSelection(rootPackage));
				}
			}
		}
		super.setVisible(visible);
	}

	public Package getSelectedPackage() {
		ISelection selection = packageViewer.getViewer().getSelection();
		// Gives null when nothing is selected or the first selected element is not a Package.
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			IStructuredSelection structured = (IStructuredSelection) selection;
			if (structured.getFirstElement() instanceof Package) {
				return (Package) structured.getFirstElement();
			}
		}
		return null;
	}

	public boolean isAddOwnedTypes() {
		// The null and disposal checks give false before createControl has run or after the
		// widgets are gone, instead of failing.
		return ownedTypesButton != null && !ownedTypesButton.isDisposed() && ownedTypesButton.getSelection();
	}

	public boolean isAddNestedPackages() {
		return nestedPackagesButton != null && !nestedPackagesButton.isDisposed() && nestedPackagesButton.getSelection();
	}

	private static Collection<Package> collectPackages(Package rootPackage) {
		if (rootPackage == null) {
			// A missing root gives an empty list rather than a list holding null.
			return Collections.emptySet();
		}
		rootPackage = AdapterFactoryProvider.unwrap(rootPackage);
		// Insertion order keeps the root first, followed by packages in the iterator's traversal
		// order, and duplicates are dropped.
		Set<Package> packages = new LinkedHashSet<Package>(20);
		packages.add(rootPackage);
		TreeIterator<EObject> iterator = rootPackage.eAllContents();
		while (iterator.hasNext()) {
			EObject object = iterator.next();
			if (object instanceof Package) {
				packages.add((Package) object);
			} else {
				// Skips the whole subtree of any non-package element. For example, a package
				// nested in a class under the root is not listed, so only chains of packages
				// reachable from the root appear.
				iterator.prune();
			}
		}
		return packages;
	}
}
