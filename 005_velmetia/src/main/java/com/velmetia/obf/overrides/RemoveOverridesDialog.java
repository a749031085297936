/*
 * Lists the override declarations recorded on an owner and deletes those the user selects.
 * getOverriddenProperties reads the owner's overrides collection through the feature-access
 * module. It pairs each override object with the Property it overrides as a read-only Map.Entry.
 * The content provider shows these entries, and okPressed deletes the selected overrides with a
 * single DeleteCommand.
 */
package com.velmetia.obf.overrides;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.obf.delete.DeleteCommand;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.OperationExecutor.OperationException;
import com.velmetia.uml.messages.UmlLabPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.transaction.ui.provider.TransactionalAdapterFactoryLabelProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.uml2.uml.Property;

public class RemoveOverridesDialog extends TitleAreaDialog {

	/**
	 * The viewer input and source of the overrides. Only an instance of the Persistency::Overrides
	 * profile class yields rows.
	 */
	private final EObject owner;
	private TableViewer viewer;

	private class OverrideContentProvider implements IStructuredContentProvider {

		public void dispose() {
		}

		public Object[] getElements(final Object inputElement) {
			if (inputElement == owner) {
				// Computed afresh each time the viewer asks for elements.
				return getOverriddenProperties(owner).toArray();
			} else {
				return Collections.EMPTY_LIST.toArray();
			}
		}

		public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) { }

	}

	private class OverrideLabelProvider extends StyledCellLabelProvider implements ILabelProvider {

		/**
		 * Images come from the registered EMF item providers, queried through the transactional
		 * editing domain.
		 */
		private ILabelProvider delegate = new TransactionalAdapterFactoryLabelProvider(
				TransactionUtils.getEditingDomain(),
				new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE));

		public Image getImage(final Object element) {
			return delegate.getImage(element);
		}

		/**
		 * Entry rows are labelled owner :: name. The owner's label is its toString, since an owner
		 * is not an entry.
		 */
		public String getText(final Object element) {
			if (element instanceof Map.Entry<?, ?>) {
				Property prp = (Property) ((Map.Entry<?, ?>) element).getKey();
				return getText(prp.getOwner()) + " :: " + prp.getName();
			} else {
				return element.toString();
			}
		}

		@Override
		public void update(final ViewerCell cell) {
			Object obj = cell.getElement();
			StyledString styledString = new StyledString();

			if (obj instanceof Map.Entry<?, ?>) {
				@SuppressWarnings("unchecked")
				Map.Entry<Property, ?> e = (Map.Entry<Property, ?>) obj;
				// An entry with a null key shows a placeholder. A key without a namespace gets an
				// empty qualifier after the separator.
				if (e.getKey() != null) {
					styledString.append(e.getKey().getName());
					styledString.append(" - "
							+ (e.getKey().getNamespace() != null ? e.getKey().getNamespace()
									.getQualifiedName() : ""),
							StyledString.QUALIFIER_STYLER);
				} else {
					styledString.append("null entry");
				}
			} else {
				styledString.append(obj.toString());
			}

			cell.setText(styledString.toString());
			cell.setStyleRanges(styledString.getStyleRanges());
			// The entry itself, not its key, is passed to the delegate for the image.
			cell.setImage(getImage(obj));

			super.update(cell);
		}

	}

	public RemoveOverridesDialog(final Shell parentShell, final EObject owner) {
		super(parentShell);
		this.owner = owner;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		setTitle("Select an override to remove");
		setMessage("Select override declarations to remove from the current increment.");

		// Multi-selection allows several overrides to be removed in one deletion.
		viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		viewer.getTable()
				.setLayoutData(
						new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setContentProvider(new OverrideContentProvider());
		viewer.setLabelProvider(new OverrideLabelProvider());
		// Setting the input after the providers fills the table from getOverriddenProperties.
		viewer.setInput(owner);

		return viewer.getTable();
	}

	@Override
	protected void okPressed() {
		List<?> selected = ((IStructuredSelection) viewer.getSelection()).toList();
		List<EObject> overrides = new ArrayList<EObject>(selected.size());
		for (Object obj : selected) {
			// Rows are always entries built by getOverriddenProperties, so the cast holds. The
			// value is the override object that gets deleted.
			Map.Entry<Property, EObject> entry = (Map.Entry<Property, EObject>) obj;
			overrides.add(entry.getValue());
		}
		// All selected overrides go into one command, so they are deleted in a single operation.
		// An empty selection yields an empty list.
		DeleteCommand cmd = new DeleteCommand(new DeleteCommand.Parameters(overrides));

		try {
			OperationExecutor.getInstance().runOperation(cmd, null, null);
		} catch (OperationException e) {
			// A failed deletion is rethrown unchecked and the dialog stays open, since close is
			// reached only on success.
			throw new RuntimeException(e);
		}

		close();
	}

	/**
	 * Returns an empty list when the owner is not an Overrides instance. Any lookup or read
	 * failure is wrapped in a RuntimeException.
	 */
	public static List<Map.Entry<Property, EObject>> getOverriddenProperties(
			final EObject owner) {

		List<Map.Entry<Property, EObject>> entries = new ArrayList<Map.Entry<Property, EObject>>();

		try {
			FeatureAccessModule features = UmlLabPlugin.getInstance()
					.getFeatureAccessModule();
			ClassHandler containerClass = features.getClassHandler("Persistency::Overrides");
			CollectionFieldHandler overridesSet = (CollectionFieldHandler) containerClass.getField("overrides");
			ClassHandler overrideClass = features.getClassHandler("Persistency::Override");
			FieldHandler overriddenFeature = overrideClass.getField("overridden");

			if (containerClass.isInstance(owner)) {
				for (final Object element : overridesSet.getCollection(owner)) {
					final EObject override = (EObject) element;
					// The override and the overridden property are read once here and captured, so
					// the entry keeps the values from the time of the call.
					final Property overridden = (Property) overriddenFeature.read(element);
					entries.add(new Map.Entry<Property, EObject>() {

						public Property getKey() {
							return getOverriddenProperty();
						}

						public EObject getValue() {
							return getOverride();
						}

						// Entries are read-only, so replacing the override is not supported.
						public EObject setValue(final EObject newOverride) {
							throw new UnsupportedOperationException();
						}

						public Property getOverriddenProperty() {
							return overridden;
						}

						public EObject getOverride() {
							return override;
						}
					});
				}
			}
		} catch (Exception exc) {
			throw new RuntimeException("Cannot determine overridden properties", exc);
		}

		return entries;
	}

}
