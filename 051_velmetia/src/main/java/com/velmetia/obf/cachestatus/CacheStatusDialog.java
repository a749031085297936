/*
 * Shows a resizable dialog for inspecting and emptying the link stores that the linking facade
 * keeps for each model resource. When built, it lists every package the manager service returns
 * and maps each package's label to its resource. Picking an entry fills the left table with that
 * store's link ends, grouped by path. Picking a row fills the Link Details group with that end and
 * the ends linked to it. The handlers share three pieces of state: the label-to-resource map, the
 * list's selected index, and the LinkEnd stored on each row, so every widget must exist before
 * initialize runs.
 */
package com.velmetia.obf.cachestatus;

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
import java.util.Set;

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
import org.eclipse.uml2.uml.Package;

public class CacheStatusDialog extends Dialog {
	/**
	 * The cast requires the model service's cache manager to be a LinkingFacadeImpl; any other type
	 * fails with a ClassCastException when the dialog is constructed.
	 */
	private LinkingFacadeImpl cacheManager = (LinkingFacadeImpl) LinkingPlugin.getInstance()
			.getFacade();
	/**
	 * Holds one entry per package label, in the order the manager service returned the packages.
	 */
	private List categoryList;
	/**
	 * Keyed by label, so two packages with the same label show twice in the list but keep only the
	 * resource put last; insertion order follows the list.
	 */
	private Map<String, Resource> resourcesByCategory = new LinkedHashMap<String, Resource>();
	private Text categoryText;
	private Text pathText;
	private Text internalText;
	/**
	 * Each row carries its LinkEnd as data, which updateLinkDetails reads back from the selection.
	 */
	private Table table;
	/**
	 * Shows the ends linked to the selected row of the table; its rows carry no data.
	 */
	private Table linkTable;
	private Text modelText;

	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public CacheStatusDialog(Shell parentShell) {
		super(parentShell);
		// Replaces the default dialog style; because SWT.APPLICATION_MODAL is not among these
		// flags, the shell opens without it.
		setShellStyle(SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE | SWT.TITLE);
	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		// Two columns: the list and the cache group share the top row, the table and the link
		// details share the bottom row, and the separator spans both.
		container.setLayout(new GridLayout(2, false));
		
		categoryList = new List(container, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		categoryList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		categoryList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String category = categoryList.getItem(categoryList.getSelectionIndex());
				selectCategory(category);
				populateTable(category);
				try {
					// populateTable has just removed all rows and with them any row selection, so
					// this call only empties the detail fields and the linked table.
					updateLinkDetails();
				} catch (Exception ex) {
					StatusLog.getInstance().logFormattedWithException(Severity.ERROR, 
							"Problem in Linking Cache Status Dialog", ex);
				}
			}
		});

		Group group = new Group(container, SWT.NONE);
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		group.setText("Cache Details");
		
		Label lblModel = new Label(group, SWT.NONE);
		lblModel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblModel.setText("Model:");
		
		modelText = new Text(group, SWT.BORDER);
		modelText.setEditable(false);
		modelText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Button btnClear = new Button(group, SWT.NONE);
		btnClear.setText("Clear");
		btnClear.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				String category = getSelectedCategory();
				// With no list entry selected there is no store to act on, so the click does
				// nothing.
				if (category == null)
					return;
				Resource resource = resourcesByCategory.get(category);
				LinkStore cache = cacheManager.getStore(resource);
				// A null store means the facade keeps nothing for this resource; nothing is
				// cleared or refreshed.
				if (cache!=null) {
					cache.clear();
					// Rebuilds the list and both tables so they show the emptied store.
					refresh();
				}
			}
		});
		
		Button btnRemove = new Button(group, SWT.NONE);
		btnRemove.setText("Remove");
		btnRemove.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				String category = getSelectedCategory();
				if (category == null)
					return;
				Resource resource = resourcesByCategory.get(category);
				LinkStore cache = cacheManager.getStore(resource);
				// Runs the same steps as the Clear handler: clear the selected category's store,
				// then refresh.
				if (cache!=null) {
					cache.clear();
					refresh();
				}
			}
		});
		
		Label label = new Label(container, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.CENTER);
		// Horizontal span 2 makes the separator cross both grid columns.
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		
		table = new Table(container, SWT.BORDER | SWT.FULL_SELECTION);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// Selecting a row changes only the detail group; the category list and this table stay as
		// they are.
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					updateLinkDetails();
				} catch (Exception ex) {
					StatusLog.getInstance().logFormattedWithException(Severity.ERROR, 
							"Problem in Linking Cache Status Dialog", ex);
				}
			}
		});
		
		TableColumn nameColumn = new TableColumn(table, SWT.LEFT);
		nameColumn.setWidth(100);
		nameColumn.setText("Category");
		
		TableColumn pathColumn = new TableColumn(table, SWT.NONE);
		pathColumn.setWidth(100);
		pathColumn.setText("Path");
		
		TableColumn internalColumn = new TableColumn(table, SWT.NONE);
		internalColumn.setWidth(100);
		internalColumn.setText("Internal");
		
		Group group_1 = new Group(container, SWT.NONE);
		group_1.setText("Link Details");
		group_1.setLayout(new GridLayout(2, false));
		// Does not grab extra space, so the extra width goes to the table beside it.
		group_1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		
		Label lblCategory = new Label(group_1, SWT.NONE);
		lblCategory.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblCategory.setText("Category:");
		
		categoryText = new Text(group_1, SWT.BORDER);
		categoryText.setEditable(false);
		categoryText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblPath = new Label(group_1, SWT.NONE);
		lblPath.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPath.setText("Path:");
		
		pathText = new Text(group_1, SWT.BORDER);
		pathText.setEditable(false);
		pathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label lblInternal = new Label(group_1, SWT.NONE);
		lblInternal.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblInternal.setText("Internal:");
		
		internalText = new Text(group_1, SWT.BORDER);
		internalText.setEditable(false);
		internalText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		linkTable = new Table(group_1, SWT.BORDER | SWT.FULL_SELECTION);
		linkTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		linkTable.setHeaderVisible(true);
		linkTable.setLinesVisible(true);
		
		TableColumn lt_nameColumn = new TableColumn(linkTable, SWT.NONE);
		lt_nameColumn.setWidth(100);
		lt_nameColumn.setText("Category");
		
		TableColumn lt_pathColumn = new TableColumn(linkTable, SWT.NONE);
		lt_pathColumn.setWidth(100);
		lt_pathColumn.setText("Path");
		
		TableColumn lt_internalColumn = new TableColumn(linkTable, SWT.NONE);
		lt_internalColumn.setWidth(100);
		lt_internalColumn.setText("Internal Location");
		
		new Label(group_1, SWT.NONE);

		// Must come after categoryList is created, because initialize fills it.
		initialize();
		
		return container;
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button in the bar; buttonPressed maps its ID to close().
		createButton(parent, IDialogConstants.CLOSE_ID, "Close",
				false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// Fixed size in pixels, independent of the content's preferred size.
		return new Point(976, 622);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (IDialogConstants.CLOSE_ID == buttonId) {
			close();
		} else {
			super.buttonPressed(buttonId);
		}
	}
	
	/**
	 * Rebuilds the list from the current packages; the map is not cleared, so a label from an
	 * earlier call keeps its old resource until the same label is put again.
	 */
	private void initialize() {
		categoryList.removeAll();
		for (Iterator cats = UmlLabPlugin.getInstance().getManagerService()
				.getPackages().iterator(); cats.hasNext();) {
			// The raw iterator is cast to Package; any other element type fails here with a
			// ClassCastException.
			Package cat = (Package) cats.next();
			String categoryName = LabelFormatter.getLabel(cat);
			categoryList.add(categoryName);
			resourcesByCategory.put(categoryName, cat.eResource());
		}
	}

	private void refresh() {
		// The label is read before initialize empties the list, so the same category can be
		// re-selected by name afterwards.
		String selected = getSelectedCategory();
		initialize();
		if (selected != null)
			categoryList.select(categoryList.indexOf(selected));
		selectCategory(getSelectedCategory());
		populateTable(getSelectedCategory());
		try {
			updateLinkDetails();
		} catch (Exception ex) {
			StatusLog.getInstance().logFormattedWithException(Severity.ERROR, "Problem in Linking Cache Status Dialog", ex);
		}
	}
	
	private void selectCategory(String selectedCategory) {
	}
	
	private void populateTable(String selectedCategory) {

		// Rows are removed first, so a category without a store ends with an empty table.
		table.removeAll();
		
		LinkStore cache = cacheManager.getStore(resourcesByCategory.get(selectedCategory));
		if (cache!=null) {
			// These raw casts assume the item map is keyed by path strings and holds collections
			// of LinkEnd; any other content fails while iterating.
			Set<String> paths = (Set<String>) (Set) cache.getLinksByPath().keySet();
			// Produces one row per LinkEnd, in the order of the map's key set, with all ends under
			// a path kept together.
			for (String path : paths) {
				for (LinkEnd item : (Collection<LinkEnd>) (Collection) cache.getLinksByPath().get(path)) {
					TableItem tableItem = new TableItem(table, 1);
					// Column values follow the headers: type name under Category, path under Path,
					// fragment under Internal.
					tableItem.setText(new String[] {item.getType().name(), item
							.getPath(), item.getFragment()});
					// The LinkEnd is stored on the row so updateLinkDetails can read it back
					// from the selection.
					tableItem.setData(item);
				}
			}
		}
	}
	
	private String getSelectedCategory() {
		int index = categoryList.getSelectionIndex();
		// getSelectionIndex gives -1 when nothing is selected, which becomes null here.
		return index>=0?categoryList.getItem(index):null;
	}
	
	private void updateLinkDetails() throws Exception {
		// Everything is reset first, so with no row selected the group stays empty.
		linkTable.removeAll();
		categoryText.setText("");
		pathText.setText("");
		internalText.setText("");
		
		String category = getSelectedCategory();
		LinkStore cache = cacheManager.getStore(resourcesByCategory.get(category));
		
		TableItem[] selection = table.getSelection();
		// The table has no SWT.MULTI style, so at most one row is selected and the first is the
		// only one.
		if (selection.length > 0) {
			// The cast relies on populateTable having set each row's data to its LinkEnd.
			LinkEnd item = (LinkEnd) selection[0].getData();
			categoryText.setText(item.getType().name());
			pathText.setText(item.getPath());
			internalText.setText(item.getFragment());
			
			if (cache!=null) {
				// The store's linked ends for the chosen item fill the linked table in the same
				// three columns.
				for (LinkEnd linked : (Collection<LinkEnd>) (Collection) cache.getLinkedTuples(item)) {
					TableItem lTableItem = new TableItem(linkTable, 1);
					lTableItem.setText(new String[] {linked.getType().name(), linked
							.getPath(), linked.getFragment()});
				}
			}
		}
	}
}
