/*
 * Shows two filterable lists for the package being edited: profiles applied to it and registry
 * profiles not yet applied. The Add and Remove buttons, and double-clicks in either list, build
 * one compound command of apply or unapply steps and run it through the command registry. After
 * that the section refreshes both lists and the button states. Every lookup takes the package from
 * the first entry of the inherited packages list. A profile that is in getAllAppliedProfiles but
 * not in getAppliedProfiles is treated as locked: it is labelled, and it is never unapplied.
 * createControls must run before setInput, refresh or aboutToBeShown, because it creates the
 * viewers, the buttons and the page reference they use.
 */
package com.velmetia.obf.association2;

import com.velmetia.obf.commands.ApplyProfileCommand;
import com.velmetia.obf.commands.Command;
import com.velmetia.obf.commands.CommandRegistry;
import com.velmetia.obf.commands.CompoundCommand2;
import com.velmetia.umllab.operation.UnapplyProfileCommand;
import com.velmetia.obf.association.LabelProviderWrapper;
import com.velmetia.obf.labels.LabelProvider2;
import com.velmetia.diagram.editorutil.Messages;
import com.velmetia.umllab.profile.ProfileRegistry;
import com.velmetia.properties.ElementPropertySection;
import com.velmetia.obf.util.UiRunner;
import com.velmetia.obf.viewers.ModelViewer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.RunnableWithResult;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;

/**
 * A section for profiles on {@link Package}s.
 */
public class ProfilePropertySection
    extends ElementPropertySection<Package> {
    
    private Composite profileComposite = null;
    private Composite buttonComposite = null;
    private Button addButton = null;
    private Button removeButton = null;
    /**
     * Kept from createControls so that aboutToBeShown can reach the page site's action bars.
     */
    private TabbedPropertySheetPage propertySheetPage;

	/**
	 * The ModelViewer wrappers own the filter field; appliedViewer and availableViewer are their
	 * inner JFace viewers, which are used for selection, listeners and refresh.
	 */
	private ModelViewer<Profile> appliedProfilesViewer;

	private ModelViewer<Profile> availableProfilesViewer;

	private StructuredViewer appliedViewer;

	private StructuredViewer availableViewer;
    
    
    @Override
    public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
        // The superclass call runs first and the page is stored before any widgets are made
        // through the inherited widget factory.
        super.createControls(parent, tabbedPropertySheetPage);
        this.propertySheetPage = tabbedPropertySheetPage;
		Composite sectionComposite = getWidgetFactory().createComposite(parent);
        sectionComposite.setLayout(new FillLayout());
        createProfileSections(sectionComposite);
        // addListeners dereferences the viewers and buttons, which stay null until
        // createProfileSections has run.
        addListeners();
    }
    
    /**
     * Removes every contribution from the menu, toolbar and status line, then forces a toolbar
     * update so the removed items disappear at once. Null action bars are ignored.
     */
    public void clearActionBars(IActionBars actionBars) {
        if (actionBars != null) {
            IMenuManager menuManager = actionBars.getMenuManager();
            menuManager.removeAll();
            IToolBarManager toolBarManager = actionBars.getToolBarManager();
            toolBarManager.removeAll();
            IStatusLineManager statusLineManager = actionBars.getStatusLineManager();
            statusLineManager.removeAll();
            actionBars.getToolBarManager().update(true);
        }
    }

    /**
     * Returning true asks the tabbed property page to give this section the remaining vertical
     * space, so the two lists can grow.
     */
    public boolean shouldUseExtraSpace() {
        return true;
    }

    
    private void addListeners() {
    	
    	// A double-click acts on the viewer's whole current selection, exactly as the matching
    	// button does, not only on the clicked row.
    	this.availableViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				applyProfiles();
			}
    	});
    	
    	this.appliedViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
    			unapplyProfiles();
			}
    	});
    	
    	// Both lists call updateButtons, which recomputes both buttons, so each button stays in
    	// step whichever list changed.
    	this.appliedViewer
    		.addPostSelectionChangedListener(new ISelectionChangedListener() {	
    			public void selectionChanged(SelectionChangedEvent event) {
    				updateButtons();
    			}
    		});
    	
    	this.availableViewer
			.addPostSelectionChangedListener(new ISelectionChangedListener() {	
				public void selectionChanged(SelectionChangedEvent event) {
					updateButtons();
    			}
    	});
    
    	
    	addButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                applyProfiles();
            }

        });
    	
    	removeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	unapplyProfiles();
            }

        });
    }
    
    /**
     * Remove is enabled only if at least one selected profile is not locked. For example, a
     * selection of two locked profiles leaves it disabled, while one locked and one unlocked
     * enables it. The locked one is then skipped in unapplyProfiles.
     */
    private void updateRemoveButton() {
    	
    	IStructuredSelection selection = (IStructuredSelection) this.appliedViewer.getSelection();

    	boolean found = false;
    	
    	for (Object o : selection) {
    		if (o instanceof Profile) {
    			Profile p = (Profile) o;
    			if (!isLocked(p)) {
    				found = true;
    				break;
    			}
    		}
    	}
    	
    	this.removeButton.setEnabled(found);
    }
    
    private void updateAddButton() {
    	// Any non-empty selection enables Add. The available list already excludes every applied
    	// profile, so no lock check is needed here.
    	boolean found = ! this.availableViewer.getSelection().isEmpty();

    	this.addButton.setEnabled(found);
    }
    
    
    /**
     * Builds one ApplyProfileCommand builder per selected profile and wraps them all in a single
     * compound command, so the batch runs through one execute call.
     */
    private void applyProfiles() {
    	
		if (!this.availableViewer.getSelection().isEmpty()) {
			final List commands = new ArrayList();
			IStructuredSelection selection = (IStructuredSelection) this.availableViewer.getSelection();
			// With no package, no builders are added, but the empty compound command is still
			// built and run.
			final Package p = packages.isEmpty() ? null : (Package) packages.get(0);
			if (p != null) {
				for (Iterator iter = selection.iterator(); iter.hasNext(); ) {
					Profile profile = (Profile)iter.next();
					commands.add(new ApplyProfileCommand.Builder(p, profile));
				}
			}
			
			runCommand(CommandRegistry.getInstance().build(new CompoundCommand2.Builder(Messages.ProfilePropertySection_8, commands)));
		}
    }
    
    /**
     * Locked profiles are skipped silently. Each profile that is in use gets its own confirmation
     * dialog, and declining it drops only that profile. For example, selecting three profiles, one
     * locked and one in use and declined, runs a compound command with a single unapply.
     */
    private void unapplyProfiles() {
    	
		if (!this.appliedViewer.getSelection().isEmpty()) {
			final List commands = new ArrayList();
			IStructuredSelection selection = (IStructuredSelection) this.appliedViewer.getSelection();
			final Package p = packages.isEmpty() ? null : (Package) packages.get(0);
			if (p != null) {
				for (Iterator iter = selection.iterator(); iter.hasNext(); ) {
					Profile profile = (Profile)iter.next();
					if (isLocked(profile)) {
						continue;
					}
					boolean proceed = true;
					if (isProfileInUse(p, profile)) {
						ProfileConfirmDialog dialog = new ProfileConfirmDialog(getPart().getSite().getShell());
						// open returns the index of the pressed button. Index 0 is the first
						// button, which equals MessageDialog.OK, so only that button lets the
						// unapply go ahead.
						proceed = dialog.open() == MessageDialog.OK;
					}
					if (proceed) {
						commands.add(new UnapplyProfileCommand.Builder(p, profile));
					}
				}
			}
			runCommand(CommandRegistry.getInstance().build(new CompoundCommand2.Builder(Messages.ProfilePropertySection_9, commands)));
		}
    }
    
    
    /**
     * Reports use in two ways. The first is a stereotype from this profile applied to any element
     * the package transitively owns. The second is any cross-reference from the package's owned
     * elements to an element owned by the profile. The cheaper stereotype scan runs first and
     * returns as soon as it finds a match.
     */
    private boolean isProfileInUse(final Package p, Profile profile) {
    	EList<Element> allElements = p.allOwnedElements();
    	for (Element element: allElements) {
    		EList<Stereotype> appliedStereotypes = element.getAppliedStereotypes();
    		for (Stereotype appliedStereotype : appliedStereotypes) {
    			// This compares by identity, so only this exact Profile object counts as a match.
    			if (appliedStereotype.getProfile() == profile) {
    				return true;
    			}
    		}
    	}
    	return !EcoreUtil.UsageCrossReferencer.findAll(profile.allOwnedElements(), p.allOwnedElements()).isEmpty();
    }
    
    /**
     * The section context is attached when there is one. A checked CommandException is rethrown
     * unchecked, which also skips the refresh, so the lists and buttons are redrawn only after a
     * command succeeds.
     */
    private void runCommand(Command<? extends Command.Command2> cmd) {
        if (getContext() != null) {
            cmd.addContext(getContext());
        }
        try {
            CommandRegistry.getInstance().execute(cmd, null, null);
        } catch (CommandRegistry.CommandException e) {
            throw new RuntimeException(e);
        }
        refresh();

    }
    
    /**
     * Create the controls for this section: the applied profiles viewer, the
     * add and remove buttons and the available profiles viewer, laid out in a
     * grid of three columns.
     *   
     * @param sectionComposite
     */
    private void createProfileSections(Composite sectionComposite)
    {
        // Create the entire profile section

    	GridLayout gridLayout = new GridLayout();
   	    // The three columns are filled left to right in creation order: applied list, button
   	    // column, available list. Reordering the three calls below would swap the columns.
   	    gridLayout.numColumns = 3;

        // The section of the dialog that contains all the profile applying and unapplying
        profileComposite = getWidgetFactory().createComposite(sectionComposite);
        profileComposite.setLayout(gridLayout);

        createAppliedViewer();
        createButtons();
        createAvailableViewer();

    }

    // Create the section for the applied profiles
    private void createAppliedViewer() {
    	
    	// The anonymous subclass makes the viewer use this section's widget factory. The decorator
    	// marks locked profiles, and the content provider reads applied profiles from the current
    	// package.
    	this.appliedProfilesViewer = new ModelViewer<Profile>(profileComposite, Messages.ProfilePropertySection_0, null,
    						new ProfileLabelDecorator(new LabelProvider2()), (ModelViewer.ContentProvider) new ModelViewer.ViewerContentProvider(new AppliedProfilesContentProvider()), new ViewerFilter[0]) {
        	
    		protected FormToolkit createFormToolkit() {
    			return ProfilePropertySection.this.getWidgetFactory();
    		}
    	};
    	
    	this.appliedViewer = this.appliedProfilesViewer.getViewer();
    	 
     	this.appliedProfilesViewer.setFilterText("type filter text"); //$NON-NLS-1$
      
     	// The input is a fixed constant. The content provider reads the package from packages on
     	// every refresh, so changing the edited package needs no new input.
     	this.appliedViewer.setInput(ModelViewer.ContentProvider.INPUT);
    }
    
    /**
     * Wraps a label provider and appends a locked marker, styled as a qualifier, to profiles that
     * are applied only through another package.
     */
    private class ProfileLabelDecorator extends LabelProviderWrapper {

		public ProfileLabelDecorator(ILabelProvider labelProvider) {
			super (labelProvider);
		}
		
		// Builds the styled text and the image of the cell in one pass.
		@Override
		public void update(final ViewerCell cell) {
			execute(new Runnable() {
				public void run() {
					Object element = cell.getElement();
					String text = ProfileLabelDecorator.super.getText(element);
					// A null label becomes an empty string so that StyledString always gets text.
					// For example, a locked profile "P" is shown as "P (locked)" with the whole
					// string in the qualifier style.
					StyledString styledText = new StyledString(text == null ? "" : text); //$NON-NLS-1$
					if (element instanceof Profile) {
						Package p = packages.isEmpty() ? null : (Package) packages.get(0);
						if ((p != null) && isLocked((Profile)element)) {
							styledText.append(" (locked)"); //$NON-NLS-1$
							styledText.setStyle(0, styledText.length(),  StyledString.QUALIFIER_STYLER);
						}
					}			
					cell.setText(styledText.toString());
					cell.setStyleRanges(styledText.getStyleRanges());
					cell.setImage(getImage(element));
				}
			});
			super.update(cell);
		}
	}
    
	/**
	 * A question dialog with two buttons where index 0 is the default, so pressing Enter gives the
	 * result that unapplyProfiles treats as proceed.
	 */
	private class ProfileConfirmDialog extends MessageDialog {
		
		public ProfileConfirmDialog(Shell parentShell) {
			super(parentShell, Messages.ProfilePropertySection_4, null, Messages.ProfilePropertySection_5,
				MessageDialog.QUESTION, new String[] {Messages.ProfilePropertySection_6, Messages.ProfilePropertySection_7}, 0);
		}
	}

    // The buttons to apply and remove profiles.
    private void createButtons() {
    	// The button column is centred vertically between the two lists. Both buttons start
    	// disabled until updateButtons finds a usable selection.
    	GridData buttonData = new GridData();
        buttonData.grabExcessVerticalSpace = false;
        buttonData.verticalAlignment = GridData.CENTER;
        buttonComposite = getWidgetFactory().createComposite(profileComposite, SWT.NONE);
        GridLayout buttonLayout = new GridLayout();
        buttonComposite.setLayout(buttonLayout);
        buttonComposite.setLayoutData(buttonData);


        addButton = getWidgetFactory().createButton(buttonComposite, Messages.ProfilePropertySection_1, SWT.NONE);
        addButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        addButton.setEnabled(false);

        removeButton = getWidgetFactory().createButton(buttonComposite, Messages.ProfilePropertySection_2, SWT.NONE);
        removeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        removeButton.setEnabled(false);
    }

    // Create the section for the available profiles
    private void createAvailableViewer() {
    	
    	// Set up the same way as the applied list, but fed by AvailableProfilesContentProvider.
    	this.availableProfilesViewer = new ModelViewer<Profile>(profileComposite, Messages.ProfilePropertySection_3, null,
				new ProfileLabelDecorator(new LabelProvider2()), (ModelViewer.ContentProvider) new ModelViewer.ViewerContentProvider(new AvailableProfilesContentProvider()), new ViewerFilter[0]) {
        	
    		protected FormToolkit createFormToolkit() {
    			return ProfilePropertySection.this.getWidgetFactory();
    		}
    	};
    	
    	this.availableViewer = this.availableProfilesViewer.getViewer();
    	
     	this.availableProfilesViewer.setFilterText("type filter text"); //$NON-NLS-1$
      
     	this.availableViewer.setInput(ModelViewer.ContentProvider.INPUT);
    }
    
    @SuppressWarnings("rawtypes")
    @Override
	public void setInput(IWorkbenchPart workbenchPart, ISelection selection) {
        // After the inherited setInput, resolveInput is given the selection together with Package
        // and Element. The methods here then read the package from packages.get(0).
        super.setInput(workbenchPart, selection);
        
        resolveInput(selection, Package.class, Element.class);
    }
    
    @SuppressWarnings("restriction")
    public void aboutToBeShown() {
    	// The contributions are cleared each time the section is shown. This needs
    	// propertySheetPage, so createControls must already have run.
    	clearActionBars(propertySheetPage.getSite().getActionBars());
    }
 
    /**
     * A flat list of every profile applied to the package, including those inherited through
     * owning packages as returned by UML2's getAllAppliedProfiles. With no package it returns an
     * empty list.
     */
    private class AppliedProfilesContentProvider extends ModelViewer.ContentProvider2 <Profile> {
    	
    	public boolean isHierarchical() {
    		return false;
    	}
        
        @SuppressWarnings("unchecked")
		public Collection<Profile> getProfiles() {
        	Package pkg = packages.isEmpty() ? null : (Package) packages.get(0);
            if (pkg == null) {
                return Collections.emptyList();
            }
            EList<Profile> allAppliedProfiles = pkg.getAllAppliedProfiles();
            return (Collection<Profile>) allAppliedProfiles;
        }
    	
    }
    
    private class AvailableProfilesContentProvider extends ModelViewer.ContentProvider2 <Profile> {

		public boolean isHierarchical() {
			return false;
		}
        
		public Collection<Profile> getProfiles() {
        	
            Package pkg = packages.isEmpty() ? null : (Package) packages.get(0);
            if (pkg == null) {
                return Collections.emptyList();
            }
            
            Collection<Profile> allProfiles;
            // The LinkedHashSet removes duplicates from the registry while keeping registry order,
            // and removeAll then takes away every applied profile. For example, registry [A, B, C]
            // with B applied gives [A, C].
            allProfiles = new LinkedHashSet<Profile>();
			allProfiles.addAll(ProfileRegistry.getInstance().getRepository().getAvailableProfiles());			
			
			allProfiles.removeAll(pkg.getAllAppliedProfiles());
			
            return allProfiles;
        }

    }

    
    @Override
    public void refresh() {
        super.refresh();
        // Both viewers re-query their content providers. The buttons are then recomputed, because
        // the old selection may name profiles that have just moved between lists.
        availableViewer.refresh();
        appliedViewer.refresh();
        updateButtons();
    }
    
   
    
    private void updateButtons() {
    	updateRemoveButton();
    	updateAddButton();    	
    }
    
    /**
     * A profile is locked when UML2 reports it as applied to the package or an owning package but
     * not directly to this package. For example, a profile applied only on the parent model is
     * locked here. With no package, nothing is locked.
     */
    private boolean isLocked(Profile profile) {
        Package pkg = packages.isEmpty() ? null : (Package) packages.get(0);
    	if (pkg != null){
    		EList<Profile> allAppliedProfiles = pkg.getAllAppliedProfiles();
    		EList<Profile> appliedProfiles = pkg.getAppliedProfiles();
    		boolean isLocked = (allAppliedProfiles.contains(profile) && !appliedProfiles.contains(profile));
    		return isLocked;
    	}
        return false;
    }
    
	/**
	 * Both methods delegate to UiRunner. run casts its result to the caller's type without a
	 * check.
	 */
	Object execute(Runnable r) {
		return UiRunner.execute(r);
	}

	<T> T run(RunnableWithResult<T> result) {
		return (T) UiRunner.run(result);
	}

}
