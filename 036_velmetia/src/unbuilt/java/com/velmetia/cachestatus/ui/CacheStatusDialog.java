/*
 * Shows the link cache for each UML package and lets the user clear a package's store. initialize
 * fills the package list from the manager service and records each label's EMF resource in
 * resourceByName. Selecting a package looks up that resource, asks the facade for its LinkStore
 * and lists every stored link end in packageTable. Selecting a row there shows its category, path
 * and fragment, and linkTable lists the ends the store links to it. Both clear buttons empty the
 * store and call refresh, which rebuilds the list and selects the previous label again.
 */
package com.velmetia.cachestatus.ui;

import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.LinkingPlugin;
import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.logging.StatusLog;
import com.velmetia.obf.linking.LinkStore;
import com.velmetia.obf.linking.LinkingFacadeImpl;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.labels.LabelFormatter;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class CacheStatusDialog extends Dialog {

	/**
	 * The facade is cast to its implementation type because getStore is called on it; if the
	 * plugin returns another facade type, constructing the dialog throws ClassCastException.
	 */
	private LinkingFacadeImpl cache = (LinkingFacadeImpl) LinkingPlugin.getInstance().getFacade();
	
	private List packageList;

	/**
	 * The key is the display label from LabelFormatter, so two packages with the same label share
	 * one entry, and both list items resolve to the resource that was put last.
	 */
	private Map<String, Resource> resourceByName = new LinkedHashMap<String, Resource>();
	private Text categoryText;
	private Text pathText;
	private Text internalText;
	private Table packageTable;
	private Table linkTable;
	private Text modelText;
	
	public CacheStatusDialog(Shell parentShell) {
		super(parentShell);
		// SHELL_TRIM gives the shell a title with close, minimize and maximize buttons and makes
		// it resizable.
		setShellStyle(SWT.SHELL_TRIM);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Two columns: the package list beside Cache Details, then a separator spanning both, then
		// the link table beside Link Details.
		container.setLayout(new GridLayout(2, false));
		
		packageList = new List(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		packageList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		
		packageList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String packageName = packageList.getItem(packageList.getSelectionIndex());
				onPackageSelected(packageName);
				// Order matters: loadLinks empties packageTable, so loadLinkDetails then finds no
				// selected row and only clears the detail fields and linkTable. Failures are
				// logged here rather than left to reach the SWT event loop.
				loadLinks(packageName);
				try {
					loadLinkDetails();
				} catch (Exception exception) {
					StatusLog.getInstance().logWithException(Severity.ERROR, "Problem in Linking Cache Status Dialog", exception);
				}
			}
		});
		
		Group packageActionGroup = new Group(container, SWT.NONE);
		packageActionGroup.setLayout(new GridLayout(2, false));
		packageActionGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		packageActionGroup.setText("Cache Details");
		
		Label modelLabel = new Label(packageActionGroup, SWT.NONE);
		modelLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		modelLabel.setText("Model:");
		
		modelText = new Text(packageActionGroup, SWT.BORDER);
		modelText.setEditable(false);
		modelText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Button clearPackageCacheButton = new Button(packageActionGroup, SWT.NONE);
		clearPackageCacheButton.setText("Clear");
		
		clearPackageCacheButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String packageName = getSelectedPackageName();
				// With nothing selected in the package list there is no store to act on.
				if (packageName == null) {
					return;
				}
				Resource r = resourceByName.get(packageName);
				// A null store means the facade holds nothing for this resource; in that case
				// nothing is cleared and the view is not refreshed.
				LinkStore pc = cache.getStore(r);
				if (pc != null) {
					pc.clear();
					refresh();
				}
			}
		});
		
		Button removePackageCacheButton = new Button(packageActionGroup, SWT.NONE);
		removePackageCacheButton.setText("Remove");
		
		removePackageCacheButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String packageName = getSelectedPackageName();
				if (packageName == null) {
					return;
				}
				Resource r = resourceByName.get(packageName);
				LinkStore pc = cache.getStore(r);
				if (pc != null) {
					pc.clear();
					refresh();
				}
			}
		});
		
		Label sep1 = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.CENTER);
		sep1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		packageTable = new Table(container, SWT.BORDER | SWT.FULL_SELECTION);
		packageTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		packageTable.setHeaderVisible(true);
		packageTable.setLinesVisible(true);
		
		// Only the detail area changes here; the package list and packageTable keep their
		// contents.
		packageTable.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					loadLinkDetails();
				} catch (Exception exception) {
					StatusLog.getInstance().logWithException(Severity.ERROR, "Problem in Linking Cache Status Dialog", exception);
				}
			}
		});
		
		TableColumn categoryCol = new TableColumn(packageTable, SWT.LEFT);
		categoryCol.setWidth(100);
		categoryCol.setText("Category");
		
		TableColumn pathCol = new TableColumn(packageTable, SWT.NONE);
		pathCol.setWidth(100);
		pathCol.setText("Path");
		
		TableColumn locationCol = new TableColumn(packageTable, SWT.NONE);
		locationCol.setWidth(100);
		locationCol.setText("Internal");
		
		Group linkDetailsGroup = new Group(container, SWT.NONE);
		linkDetailsGroup.setText("Link Details");
		linkDetailsGroup.setLayout(new GridLayout(2, false));
		linkDetailsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		Label categoryLabel = new Label(linkDetailsGroup, SWT.NONE);
		categoryLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		categoryLabel.setText("Category:");
		
		categoryText = new Text(linkDetailsGroup, SWT.BORDER);
		categoryText.setEditable(false);
		categoryText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label pathLabel = new Label(linkDetailsGroup, SWT.NONE);
		pathLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		pathLabel.setText("Path:");
		
		pathText = new Text(linkDetailsGroup, SWT.BORDER);
		pathText.setEditable(false);
		pathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label internalLabel = new Label(linkDetailsGroup, SWT.NONE);
		internalLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		internalLabel.setText("Internal:");
		
		internalText = new Text(linkDetailsGroup, SWT.BORDER);
		internalText.setEditable(false);
		internalText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		// Spans both columns of the details group, below the three text fields.
		linkTable = new Table(linkDetailsGroup, SWT.BORDER | SWT.FULL_SELECTION);
		linkTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		linkTable.setHeaderVisible(true);
		linkTable.setLinesVisible(true);
		
		TableColumn categoryCol2 = new TableColumn(linkTable, SWT.NONE);
		categoryCol2.setWidth(100);
		categoryCol2.setText("Category");
		
		TableColumn pathCol2 = new TableColumn(linkTable, SWT.NONE);
		pathCol2.setWidth(100);
		pathCol2.setText("Path");
		
		TableColumn locationCol2 = new TableColumn(linkTable, SWT.NONE);
		locationCol2.setWidth(100);
		locationCol2.setText("Internal Location");
		
		Label lblNewLabel = new Label(linkDetailsGroup, SWT.NONE);
		
		// Runs last, so packageList already exists when it is filled.
		initialize();

		return container;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CLOSE_ID, "Close", false);
	}

	/**
	 * Fixed starting size in pixels, 976 wide by 622 high; the shell can be resized afterwards.
	 */
	protected Point getInitialSize() {
		return new Point(976, 622);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Close is the only button created, so this branch closes the dialog; any other id goes to
		// the default handling.
		if (IDialogConstants.CLOSE_ID == buttonId) {
			close();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	private void initialize() {
		// Rebuilds the list from scratch, which drops any selection; refresh restores it
		// afterwards.
		packageList.removeAll();
		
		for (Iterator<?> iterator = UmlLabPlugin.getInstance().getManagerService().getPackages().iterator(); iterator.hasNext();) {
			// The collection is iterated untyped, so each element is cast, and an element that is
			// not a Package throws ClassCastException.
			org.eclipse.uml2.uml.Package p = (org.eclipse.uml2.uml.Package) iterator.next();
			String label = LabelFormatter.getLabel(p);
			packageList.add(label);
			resourceByName.put(label, p.eResource());
		}
	}
	
	private void refresh() {
		// The label is saved before initialize because rebuilding the list clears the selection.
		String selected = getSelectedPackageName();
		initialize();
		if (selected != null) {
			// If the label is no longer listed, indexOf gives -1, which List.select ignores, so
			// the list stays unselected.
			packageList.select(packageList.indexOf(selected));
		}
		onPackageSelected(getSelectedPackageName());
		loadLinks(getSelectedPackageName());
		try {
			loadLinkDetails();
		} catch (Exception exception) {
			StatusLog.getInstance().logWithException(Severity.ERROR, "Problem in Linking Cache Status Dialog", exception);
		}
	}
	
	private void onPackageSelected(String packageName) {
	}
	
	private void loadLinks(String packageName) {
		// Cleared first so that rows from the previously selected package never remain.
		packageTable.removeAll();
		
		Resource r = resourceByName.get(packageName);
		LinkStore cache = this.cache.getStore(r);
		if (cache != null) {
			// One row per link end, in the iteration order of the store's path map. Each row holds
			// the type name, path and fragment, and keeps the LinkEnd itself as item data for
			// loadLinkDetails.
			for (String path : cache.getLinksByPath().keySet()) {
				for (LinkEnd link : cache.getLinksByPath().get(path)) {
					TableItem item = new TableItem(packageTable, 1);
					item.setText(new String[] {
						link.getType().name(),
						link.getPath(),
						link.getFragment()	
					});
					item.setData(link);
				}
			}
		}
	}
	
	private String getSelectedPackageName() {
		int index = packageList.getSelectionIndex();
		// getSelectionIndex returns -1 when nothing is selected, and this is mapped to null for
		// callers.
		return index >= 0 ? packageList.getItem(index) : null;
	}
	
	private void loadLinkDetails() throws Exception {
		// Every detail widget is reset before the selection is read, so with no selected row the
		// area stays empty.
		linkTable.removeAll();
		categoryText.setText("");
		pathText.setText("");
		internalText.setText("");
		
		String packageName = getSelectedPackageName();
		Resource r = resourceByName.get(packageName);
		LinkStore pc = cache.getStore(r);
		
		TableItem[] selectedItems = packageTable.getSelection();
		if (selectedItems.length > 0) {
			// Only the first selected row is used; the table is created without SWT.MULTI, so at
			// most one row can be selected.
			LinkEnd link = (LinkEnd) selectedItems[0].getData();
			
			categoryText.setText(link.getType().name());
			pathText.setText(link.getPath());
			internalText.setText(link.getFragment());
			
			if (pc != null) {
				// Rows for linked ends carry no item data, unlike the packageTable rows. If the
				// package has no store, only the text fields are filled.
				Collection<LinkEnd> dependantLinks = pc.getLinkedTuples(link);
				for (LinkEnd dLink : dependantLinks) {
					TableItem item = new TableItem(linkTable, 1);
					item.setText(new String[] {
						dLink.getType().name(),
						dLink.getPath(),
						dLink.getFragment()	
					});
				}
			}
		}
	}
}
