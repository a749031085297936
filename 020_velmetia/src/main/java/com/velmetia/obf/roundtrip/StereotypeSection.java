/*
 * Property-sheet section for choosing the code-style stereotype of the selected UML elements. A
 * table lists the stereotypes of every profile applied to each element's owning package plus the
 * other available profiles. Stereotypes whose profile is applied everywhere are sorted first.
 * Picking a row replaces the elements' styled stereotypes with the chosen one and applies its
 * profile where needed; choosing the remove radio only unapplies them. Both actions run as one
 * batch and then refresh. refresh redraws with listeners detached, so setting the table selection
 * from the model does not trigger an apply.
 */
package com.velmetia.obf.roundtrip;

import com.velmetia.codegen.ui.editors.CodegenUiPlugin;
import com.velmetia.codegen.ui.editors.Messages;
import com.velmetia.codegen.ui.editors.StereotypeCache;
import com.velmetia.command.ApplyProfileOperation;
import com.velmetia.command.ApplyStereotypeOperation;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.logging.StatusLog;
import com.velmetia.properties.ElementPropertySection;
import com.velmetia.umllab.operation.UmlCommand;
import com.velmetia.umllab.operation.UnapplyStereotypeCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.ui.provider.TransactionalAdapterFactoryLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;

public class StereotypeSection extends ElementPropertySection<Element> {

	/**
	 * Label provider for the table. Each cell shows the stereotype's display name, plus a
	 * qualifier-styled suffix when its profile is not applied to the owning package of some
	 * selected element. Icons come from an EMF adapter-factory label provider.
	 */
	private class StereotypeLabelProvider extends StyledCellLabelProvider implements ILabelProvider {

		private ILabelProvider labelDelegate;
		private ComposedAdapterFactory adapterFactory;
		{
        	// Built in the instance initializer, so the delegate and its adapter factory exist
        	// before the viewer asks for any label; both are released in dispose.
        	TransactionalEditingDomain editingDomain = TransactionUtils.getEditingDomain();
			adapterFactory = new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE);
			labelDelegate = new TransactionalAdapterFactoryLabelProvider(editingDomain, adapterFactory);
		}

		@Override
		public void update(ViewerCell cell) {
			// Every cell gets the styled label, also cells that already have text.
			Element item = (Element) cell.getElement();
			StyledString label = new StyledString();
			if (item instanceof Stereotype) {
				Stereotype stereotype = (Stereotype) item;
				Profile profile = stereotype.getProfile();

				label.append(StereotypeCache.getDisplayName(stereotype).toString());
				for (Element element : elements) {
					Package rootPackage = getOwningPackage(element);
					// One package lacking the profile is enough to add the suffix. For example,
					// with packages P1 having the profile and P2 not, the suffix appears and the
					// loop stops. Elements without an owning package are ignored.
					if (rootPackage != null && !rootPackage.isProfileApplied(profile)) {
						label.append(" - " + Messages.CodestylePropertySection_2, StyledString.QUALIFIER_STYLER);
						break;
					}
				}
			} else {
				label.append(item.toString());
			}
			cell.setText(label.toString());
			cell.setStyleRanges(label.getStyleRanges());
			cell.setImage(getImage(item));
		}

		@Override
		public void dispose() {
			labelDelegate.dispose();
			adapterFactory.dispose();
			super.dispose();
		}

		@Override
		public Image getImage(Object element) {
			return labelDelegate.getImage(element);
		}

		/**
		 * Plain-text form without the suffix, for callers using the ILabelProvider interface.
		 */
		public String getText(Object element) {
			if (element instanceof Stereotype) {
				return StereotypeCache.getDisplayName((Stereotype) element).toString();
			}
			return element.toString();
		}

	}

	private class ProfileContentProvider implements IStructuredContentProvider {

	    public void dispose() {
	    }

	    /**
	     * Expects the elements list given in setInput. For each element with an owning package it
	     * adds the stereotypes of all applied profiles, then those of available profiles not yet
	     * applied. The LinkedHashSet drops duplicates across elements and keeps first-seen order.
	     * Elements without a package are logged and skipped.
	     */
	    public Object[] getElements(Object inputElement) {
	        Set<Object> entries = null;
	        
	        if (inputElement instanceof Collection<?>) {
	            entries = new LinkedHashSet<Object>();
	            StereotypeCache stereotypeCache = CodegenUiPlugin.getDefault().getStereotypeCache();
	            for (Object object : (Collection<?>) inputElement) {
					if (object instanceof Element) {
						Package rootPackage = getOwningPackage((Element)object);
						if (rootPackage == null) {
							StatusLog.getCurrent().log(new Status(IStatus.ERROR, "com.velmetia.codegen.ui", "Element <" + object + "> has no model!"));
							continue;
						}
		                for (Object profileIt : rootPackage.getAllAppliedProfiles()) {
		                	Profile profile = (Profile) profileIt;
		                	entries.addAll(stereotypeCache.getStereotypes(profile));
		                }
		                // also offer the stereotypes of available profiles that are not applied yet
		                EList<Profile> availableProfiles = com.velmetia.uml.messages.UmlLabPlugin.getInstance().getManagerService().getProfiles();
		                // Removing the applied profiles keeps their stereotypes from being looked
		                // up a second time.
		                availableProfiles.removeAll(rootPackage.getAllAppliedProfiles());
		                for (Object profileIt : availableProfiles) {
		                	Profile profile = (Profile) profileIt;
		                	entries.addAll(stereotypeCache.getStereotypes(profile));
		                }
					}
            	}
            }

			// Non-collection input leaves entries null, so null is returned.
			return entries != null ? entries.toArray() : null;
	    }

	    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	    }

	}

	/**
	 * Splits stereotypes into two groups: those whose profile is applied to the owning package of
	 * every selected element (category 0) come before the rest (category 1). ViewerSorter then
	 * orders each group by label text.
	 */
	private class CategorySorter extends ViewerSorter {

		@Override
		public int category(Object element) {
			if (element instanceof Stereotype) {
				Profile profile = ((Stereotype) element).getProfile();
				boolean allProfilesApplied = true;

				for (Element input : elements) {
					Package rootPackage = getOwningPackage(input);
					// An element without an owning package does not count against the profile.
					if (rootPackage != null && !rootPackage.isProfileApplied(profile)) {
						allProfilesApplied = false;
						break;
					}
				}

				return allProfilesApplied ? CATEGORY_APPLIED : CATEGORY_MISSING;
			} else {
				return super.category(element);
			}
		}

		private static final int CATEGORY_APPLIED = 0;

		private static final int CATEGORY_MISSING = 1;

	}

    /**
     * This method determines the root package that should be associated with a
     * given element.
     * <p />
     * In most cases this is the root package of the model. If this fails, the
     * nearest package is searched instead.
     * 
     * @param element
     *            the element whose package should be determined
     * @return the package for the element
     */
	static Package getOwningPackage(Element element) {
		Package rootPackage = element == null ? null : UmlLabUtil.getPackageOf(element);
		if (rootPackage == null) {
			rootPackage = element.getNearestPackage();
			if (rootPackage != null)
				rootPackage = UmlLabUtil.getPackageOf(rootPackage);
		}
		return rootPackage;
	}

	/**
	 * Radio for removing the code style; its listener unapplies the styled stereotypes when it
	 * becomes selected.
	 */
	private Button removeButton;

	/**
	 * Shows the code style in effect, which may be inherited from an owner, or the fallback
	 * message.
	 */
	private Label stereotypeLabel;

	private Button applyButton;

	private TableViewer stereotypeViewer;

	/**
	 * Kept in fields so removeListeners detaches the same instances that addListeners attaches.
	 */
	private ISelectionChangedListener selectionListener;

	private SelectionAdapter buttonListener;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Group stereotypeGroup = getWidgetFactory().createGroup(parent, Messages.CodestylePropertySection_4);
		stereotypeGroup.setLayout(new GridLayout(2, false));

		// The remove radio and the label share the first grid row; the apply radio spans both
		// columns on the next row, and the table fills the rest.
		removeButton = getWidgetFactory().createButton(stereotypeGroup, Messages.CodestylePropertySection_6, SWT.RADIO);
		stereotypeLabel = getWidgetFactory().createLabel(stereotypeGroup, "");

		applyButton = getWidgetFactory().createButton(stereotypeGroup, Messages.CodestylePropertySection_8, SWT.RADIO);
		applyButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));

		// SWT.SINGLE allows one stereotype at a time, and the listener reads only the first
		// selected element.
		Table aTable = getWidgetFactory().createTable(stereotypeGroup, SWT.FULL_SELECTION | SWT.SINGLE);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		data.heightHint = 100;
		aTable.setLayoutData(data);
		stereotypeViewer = new TableViewer(aTable);
		stereotypeViewer.setContentProvider(new ProfileContentProvider());
		stereotypeViewer.setLabelProvider(new StereotypeLabelProvider());
		stereotypeViewer.setSorter(new CategorySorter());

		// Marks the apply radio, then applies the selected stereotype. A row that is not a
		// Stereotype changes only the radio.
		selectionListener = new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				applyButton.setSelection(true);
				Object firstElement = ((IStructuredSelection) stereotypeViewer.getSelection()).getFirstElement();
				if (firstElement instanceof Stereotype) {
					applyStereotype((Stereotype) firstElement);
				}
			}
		};
		stereotypeViewer.addPostSelectionChangedListener(selectionListener);
		buttonListener = new SelectionAdapter() {
			// Radio buttons also fire when they are deselected, so the state is checked to act
			// only when remove becomes selected.
			public void widgetSelected(SelectionEvent e) {
				if (removeButton.getSelection())
					removeStereotypes();
			}
		};
		removeButton.addSelectionListener(buttonListener);
	}

	/**
	 * Asks the tabbed property page for the remaining vertical space, which the filling table
	 * layout can use.
	 */
	public boolean shouldUseExtraSpace() {
	    return true;
	}
	
    @Override
    public void refresh() {
        super.refresh();
        removeListeners();
        updateWidgets();
        addListeners();
    }

    /**
     * Updates the widgets with information from the model.
     * <p />
     * The method must be called with listeners disabled.
     */
	private void updateWidgets() {
		// Everything is reset first, so no state from a previous selection remains visible.
		stereotypeViewer.refresh();
		// initially nothing is selected
		removeButton.setSelection(false);
		applyButton.setSelection(false);
		stereotypeViewer.setSelection(null);
		stereotypeLabel.setText("");

		if (elements.size() > 0) {
            // Directly applied styled stereotypes decide the radios and the table selection. The
            // effective styles, which fall back to an owner's, decide the label.
            List<Stereotype> appliedStereotypes = collectStereotypes(false);
            Stereotype[] appliedStereotypeRef = new Stereotype[1];
            boolean hasApplied = findCommonStereotype(appliedStereotypes, appliedStereotypeRef);

            List<Stereotype> codestyleStereotypes = collectStereotypes(true);
            Stereotype[] codestyleStereotypeRef = new Stereotype[1];
			boolean hasCodestyle = findCommonStereotype(codestyleStereotypes, codestyleStereotypeRef);
            
            // For example, both elements styled A: apply is checked and A selected. Both unstyled
            // but sharing an inherited style B: hasApplied holds with null, so remove is checked
            // and the label shows B. Elements styled A and B: hasApplied is false and nothing is
            // checked.
            if (hasApplied) {
    			if (appliedStereotypeRef[0] != null) {
    				applyButton.setSelection(true);
    				stereotypeViewer.setSelection(new StructuredSelection(appliedStereotypeRef[0]), true);
    			} else if (hasCodestyle) {
    				removeButton.setSelection(true);
    			}
            }

			if (hasCodestyle) {
                if (codestyleStereotypeRef[0] != null) {
					String label = StereotypeCache.getDisplayName(codestyleStereotypeRef[0]).toString();
					stereotypeLabel.setText(label);
				} else {
					// A common null means none of the elements has any code style in effect.
					stereotypeLabel.setText(Messages.CodestylePropertySection_9);
				}
            }
		}
        // Relayout so the label is resized to its new text.
        stereotypeLabel.getParent().layout();
	}
	
	/**
	 * Compares by identity. It needs a non-empty list, and the caller guarantees this by checking
	 * elements.size() > 0. Example: [A, A] gives true with A stored; [null, null] gives true
	 * with null stored; [A, B] gives false and leaves the array untouched.
	 */
	private boolean findCommonStereotype(List<Stereotype> stereotypes, Stereotype[] stereotypeRef) {
        Stereotype common = stereotypes.get(0);
        for (int i = 1; i < stereotypes.size(); i++) {
            if (!(common == stereotypes.get(i)))
                return false;
        }
	    stereotypeRef[0] = common;
	    return true;
	}

	private List<Stereotype> collectStereotypes(boolean codestyle) {
	    List<Stereotype> stereotypes = new ArrayList<Stereotype>();
        for (Element element : elements) {
        	// The code style in effect is the element's own styled stereotype, else its nearest owner's.
        	Stereotype appliedStereotype = UmlLabUtil.getInstance().findStereotype(element);
        	// Without codestyle the list holds only direct styles, with null where an element has
        	// none. Its size always equals elements.size().
        	if (codestyle && appliedStereotype == null) {
        		appliedStereotype = UmlLabUtil.getInstance().findOwnerStereotype(element);
        	}
        	stereotypes.add(appliedStereotype);
        }
        return stereotypes;
    }

    /**
     * Disables all listeners.
     */
	protected void removeListeners() {
	    // Called before updateWidgets, whose setSelection calls would otherwise reach
	    // selectionListener and apply a stereotype.
	    stereotypeViewer.removePostSelectionChangedListener(selectionListener);
	    removeButton.removeSelectionListener(buttonListener);
	}

    /**
     * Enables all listeners.
     */
	protected void addListeners() {
	    stereotypeViewer.addPostSelectionChangedListener(selectionListener);
	    removeButton.addSelectionListener(buttonListener);
	}		

	/**
	 * First removes every removable stereotype. Then, for each element with an owning package, it applies the profile
	 * when the profile is not directly applied to the owning package, and applies the stereotype.
	 * All of this runs as one labelled batch.
	 */
	private void applyStereotype(Stereotype stereotype) {
		Profile profile = stereotype.getProfile();
		
		// Starting from the removal list makes the new stereotype replace any existing styled one.
		// For example, an element styled A, with B picked, gets unapply A, then apply profile if
		// needed, then apply B.
		List<UmlCommand.UmlCommandArguments> commands = createRemovalCommands();
		for (Element element : elements) {
			Package root = getOwningPackage(element);
			if (root == null)
				continue;
			if (!root.getAppliedProfiles().contains(profile)) {
				commands.add(new ApplyProfileOperation.Parameters(root, profile));
			}
			commands.add(new ApplyStereotypeOperation.Parameters(element, stereotype));
		}
		
		executeCommands(commands);
	}

	private void removeStereotypes() {
		List<UmlCommand.UmlCommandArguments> commands = createRemovalCommands();
		executeCommands(commands);
	}

	/**
	 * Builds an unapply command for each styled stereotype on each selected element; stereotypes
	 * that are not styled are left alone.
	 */
	private List<UmlCommand.UmlCommandArguments> createRemovalCommands() {
		List<UmlCommand.UmlCommandArguments> commands = new ArrayList<UmlCommand.UmlCommandArguments>();
		for (Element element : elements) {
			for (Object appliedIt : element.getAppliedStereotypes()) {
				Stereotype applied = (Stereotype) appliedIt;
				if (UmlLabUtil.getInstance().isStyledStereotype(applied)) {
					commands.add(new UnapplyStereotypeCommand.Arguments(element, applied));
				}
			}
		}
		return commands;
	}

	/**
	 * Skips execution when there are no commands, but always refreshes so the widgets match the
	 * model. For example, choosing remove on unstyled elements just redraws.
	 */
	private void executeCommands(List<UmlCommand.UmlCommandArguments> commands) {
		if (commands.size() > 0)
			executeCommands(Messages.CodestylePropertySection_5, commands);
		refresh();
	}
    
    @Override
    public void setInput(IWorkbenchPart part, ISelection selection) {
    	super.setInput(part, selection);
        // elements must be set before the viewer input takes that list.
        loadElements(selection, Element.class, Element.class);
        stereotypeViewer.setInput(elements);
        refresh();
    }

}
