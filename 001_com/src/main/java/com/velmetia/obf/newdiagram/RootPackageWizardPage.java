/*
 * Wizard page where the user picks a root package from the model and decides whether to add that
 * package's owned types and nested packages to a diagram. The searchable tree gets its packages
 * lazily from an inner loader, which walks the model from the package the supplier returns.
 * Changes to the tree selection and clicks on either checkbox both make the wizard container
 * re-check its buttons through isPageComplete. After the page has been shown, callers read the
 * choices through the three public getters.
 */
package com.velmetia.obf.newdiagram;

import com.velmetia.diagrams.dialogs.SearchableViewer;
import com.velmetia.obf.labelprovider.ElementLabelProvider;
import com.velmetia.emf.util.UmlLabUtil;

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
	/** Lazy collector of packages */
	private final class PackageCollectionProvider extends SearchableViewer.CollectionLoader<Package> {
		@Override
		public Collection<Package> loadCollection() {
			// Returns an empty set when the supplier has no model package yet, so the tree is
			// empty rather than failing.
			return collectPackages(rootSupplier.getModelPackage());
		}
	}

	private final ModelPackageSupplier rootSupplier;
	private SearchableViewer<org.eclipse.uml2.uml.Package> packageTree;
	private Button ownedTypesButton;
	private Button nestedPackagesButton;

	public RootPackageWizardPage(final String pageName, final ModelPackageSupplier rootSupplier) {
		super(pageName);
		this.rootSupplier = rootSupplier;
		setTitle("Select root package");
		setMessage("The root package is the default package for newly created classes. You can choose from the list of packages available in the underlying model.");
	}

	@Override
	public void createControl(final Composite parent) {
		final Composite composite = new Composite(parent,SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		packageTree=new SearchableViewer<org.eclipse.uml2.uml.Package>(composite, "Existing packages", null, new ElementLabelProvider(), new SearchableViewer.CollectionProvider<Package>(new PackageCollectionProvider()));
		packageTree.setHint("Enter package name prefix or pattern (*, ?, or camel case)");
		packageTree.getViewer().addSelectionChangedListener(new ISelectionChangedListener() {
			// Only the first selection change ticks the owned-types box; later changes leave the
			// user's choice alone. JFace selection events also fire for programmatic selection, so
			// the default selection made in setVisible counts as that first change.
			private boolean firstSelection=true;
			@Override
			public void selectionChanged(final SelectionChangedEvent event) {
				if (firstSelection) {
					// The field is read when the event fires, not at registration, so the buttons
					// created below already exist by then.
					ownedTypesButton.setSelection(true);
				}
				firstSelection=false;
				getWizard().getContainer().updateButtons();
			}
		});
		ownedTypesButton=createButton(composite,"Add owned types of the selected package to the diagram");
		nestedPackagesButton=createButton(composite,"Add nested packages of the selected package to the diagram");
		setControl(composite);
	}

	/**
	 * Each checkbox re-triggers the completeness check so Finish/Next follow its state.
	 */
	private Button createButton(final Composite composite,final String text) {
		Button result=new Button(composite,SWT.CHECK);
		result.setText(text);
		result.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				getWizard().getContainer().updateButtons();
			}
		});
		return result;
	}

	@Override
	public boolean isPageComplete() {
		// With both boxes unticked no package is needed, so the page is complete even with an
		// empty selection; ticking either box requires a selected package.
		if(!ownedTypesButton.getSelection() && !nestedPackagesButton.getSelection()) return true;
		return !packageTree.getViewer().getSelection().isEmpty();
	}

	@Override
	public void setVisible(final boolean visible) {
		if(visible) {
			StructuredViewer viewer=packageTree.getViewer();
			viewer.setInput(SearchableViewer.ContentSource.EMPTY_INPUT);
			// The model package is preselected only when nothing is selected yet.
			if(viewer.getSelection().isEmpty()) {
				Package p=rootSupplier.getModelPackage();
				if(p!=null) {
					viewer.setSelection(new StructuredSelection(p));
				}
			}
		}
		super.setVisible(visible);
	}

	public org.eclipse.uml2.uml.Package getSelectedPackage() {
		final ISelection selection=packageTree.getViewer().getSelection();
		// Yields null when nothing is selected or the first element is not a UML package.
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			final IStructuredSelection structured=(IStructuredSelection)selection;
			if (structured.getFirstElement() instanceof org.eclipse.uml2.uml.Package) {
				return (org.eclipse.uml2.uml.Package)structured.getFirstElement();
			}
		}
		return null;
	}

	public boolean isOwnedTypesSelected() {
		// Returns false before createControl has run or after the widgets are disposed.
		if(ownedTypesButton!=null && !ownedTypesButton.isDisposed()) {
			return ownedTypesButton.getSelection();
		}
		return false;
	}

	public boolean isNestedPackagesSelected() {
		if(nestedPackagesButton!=null && !nestedPackagesButton.isDisposed()) {
			return nestedPackagesButton.getSelection();
		}
		return false;
	}


	private static Collection<Package> collectPackages(final Package root) {
		if(root==null) return Collections.emptySet();
		// Walks from the root package of the supplied package's resource, not from the supplied
		// package itself, so packages above it and beside it are listed too.
		final Package pkg=UmlLabUtil.getRootPackage(root.eResource());
		// The linked set keeps the traversal order for display and adds each package only once.
		final Set<Package> set=new LinkedHashSet<Package>(20);
		set.add(pkg);
		// only descend into packages; other elements are pruned with their subtrees
		for (final TreeIterator<EObject> iterator = pkg.eAllContents(); iterator.hasNext();) {
			final EObject object=iterator.next();
			if (object instanceof Package) {
				set.add((Package)object);
			} else {
				iterator.prune();
			}
		}
		return set;
	}
}
