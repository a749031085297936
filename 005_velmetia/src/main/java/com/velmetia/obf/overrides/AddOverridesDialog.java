/*
 * Shows a dialog listing the properties an owner may still override, and creates one override for
 * each property the user picks. For a class, the candidates are the attributes and association
 * ends of supertypes whose PersistentPart stereotype marks them MAPPED_SUPERCLASS. For a to-one
 * association property, they are the attributes of the embeddable class it refers to.
 * getInheritableProperties computes the candidates and drops those already recorded in the owner's
 * overrides collection. The content provider uses that result and also sets the dialog message,
 * and okPressed turns each selected row into an information-provider request run by the operation
 * executor.
 */
package com.velmetia.obf.overrides;

import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.umllab.operation.OperationExecutor.OperationException;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.persistency.operations.CreateInformationProviderOperation;
import com.velmetia.persistency.operations.CreateInformationProviderOperation.InformationProviderRequest;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.emf.util.UmlLabUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.transaction.ui.provider.TransactionalAdapterFactoryLabelProvider;
import org.eclipse.jface.dialogs.IMessageProvider;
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
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Type;

public class AddOverridesDialog extends TitleAreaDialog {

	/**
	 * The model object the dialog works on. Its base element decides between the class case and
	 * the association case, and it is the viewer's input.
	 */
	private final EObject owner;
	private TableViewer viewer;

	private class PropertyContentProvider implements IStructuredContentProvider {

		public void dispose() {
		}

		public Object[] getElements(final Object inputElement) {
			// Only the owner itself yields rows; any other input gives an empty table.
			if (inputElement == owner) {
				Collection<Property> inheritable = getInheritableProperties(owner);
				Element selected = UmlLabUtil.getBaseElement(owner);
				if (selected instanceof Class) {
					// A null result means no qualifying stereotype was found. An empty result
					// means candidates existed but none are left.
					if (inheritable == null) {
						setMessage("This class does not extend a Mapped Super-class, as specified by the \u00abPersistentPart\u00bb stereotype.",
								
								
								
								
								IMessageProvider.ERROR);
					} else if (inheritable.isEmpty()) {
						setMessage("There is no attribute or association contained in any Mapped Super-class of the selected one, or all of them are already overriden.",
								
								
								
								
								
								IMessageProvider.ERROR);
					} else {
						setMessage(
								"Attributes and associations from Mapped Super-classes can be overridden in this class.");
					}

				} else if (selected instanceof Property) {
					// This is tested before the null check because getInheritableProperties also
					// returns null for a multi-valued end. Checking upper first reports the more
					// specific reason: an unbounded upper of -1 shows the to-one message rather
					// than the embeddable one.
					if (((Property) selected).getUpper() != 1) {
						setMessage(
								"This associations is not of type to-one as required for overriding related elements.",
								
								
								
								
								
								IMessageProvider.ERROR);
					} else if (inheritable == null) {
						setMessage(
								"This associations does not refer to an Embeddable class, as specified by the \u00abPersistentPart\u00bb stereotype.",
								
								
								
								
								
								IMessageProvider.ERROR);
					} else if (inheritable.isEmpty()) {
						setMessage(
								"The referenced class does not own any attributes or associations, or all of them are already overriden.",
								
								
								
								
								
								IMessageProvider.ERROR);
					} else {
						setMessage(
								"Applied to a class, attributes and associations from mapped superclasses can be overridden at this point.");
					}
				}
				// Null is turned into an empty array, so the table shows no rows.
				return inheritable == null ? Collections.EMPTY_LIST.toArray() : inheritable.toArray();
			} else {
				return Collections.EMPTY_LIST.toArray();
			}
		}

		public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) { }

	}

	private class PropertyLabelProvider extends StyledCellLabelProvider implements ILabelProvider {

		/**
		 * The factory and the delegate are owned by this provider and released in dispose.
		 */
		private ComposedAdapterFactory adapterFactory = new ComposedAdapterFactory(
				ComposedAdapterFactory.Descriptor.Registry.INSTANCE);

		private ILabelProvider delegate = new TransactionalAdapterFactoryLabelProvider(
				TransactionUtils.getEditingDomain(),
				adapterFactory);

		@Override
		public void dispose() {
			delegate.dispose();
			adapterFactory.dispose();
			super.dispose();
		}

		public Image getImage(final Object element) {
			return delegate.getImage(element);
		}

		/**
		 * Properties are labelled recursively with their owner's label: an attribute id of class
		 * Base gives Base :: id. Other named elements give their name, and anything else gives
		 * toString.
		 */
		public String getText(final Object element) {
			if (element instanceof Property) {
				Property prp = (Property) element;
				return getText(prp.getOwner()) + " :: " + prp.getName();
			} else if (element instanceof NamedElement) {
				return ((NamedElement) element).getName();
			} else {
				return element.toString();
			}
		}

		@Override
		public void update(final ViewerCell cell) {
			Element obj = (Element) cell.getElement();
			StyledString styledString = new StyledString();

			if (obj instanceof NamedElement) {
				NamedElement element = (NamedElement) obj;
				// Unnamed elements show a placeholder. The namespace's qualified name is appended
				// in qualifier style only when it is non-empty.
				styledString.append(element.getName() != null ? element.getName() : "<Name unset>");
				String pkgName = element.getNamespace().getQualifiedName();
				if (pkgName != null && pkgName.length() > 0) {
					styledString.append(" - " + pkgName, StyledString.QUALIFIER_STYLER);
				}
			} else if (obj instanceof ElementImport) {
				ElementImport elementImport = (ElementImport) obj;
				styledString.append(elementImport.getName() != null ? elementImport
						.getName() : "<Import not set>");
			} else {
				styledString.append(obj.toString());
			}
			// Text, style ranges and image are all set on the cell before the base provider's
			// update runs.
			cell.setText(styledString.toString());
			cell.setStyleRanges(styledString.getStyleRanges());
			cell.setImage(getImage(obj));

			super.update(cell);
		}

	}

	public AddOverridesDialog(final Shell parentShell, final EObject owner) {
		super(parentShell);
		this.owner = owner;
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		setTitle("Select property to override");

		viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		viewer.getTable()
				.setLayoutData(
						new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setContentProvider(new PropertyContentProvider());
		viewer.setLabelProvider(new PropertyLabelProvider());
		// The content provider must be set before the input, because setting the input calls
		// getElements, which also sets the title-area message.
		viewer.setInput(owner);

		return viewer.getTable();
	}

	@Override
	protected void okPressed() {
		// Rows are Property objects supplied by the content provider, so the unchecked list
		// conversion holds.
		List<Property> selected = ((IStructuredSelection) viewer
				.getSelection()).toList();

		// Each property gets its own request, and a failing request does not stop the remaining
		// ones.
		for (Property overridden : selected) {
			InformationProviderRequest invPrp = new CreateInformationProviderOperation.InformationProviderRequest(
					owner, overridden);
			try {
				OperationExecutor.getInstance().executeOperation(invPrp, new NullProgressMonitor());
			} catch (OperationException e) {
				// Only failures without a cause are logged. Others pass silently, and the loop
				// goes on to the next property.
				if (e.getCause() == null) {
					UmlLabLogger.getInstance().logError(
							e.getStatus().getMessage(),
							"Add overridden property", new Object[0]);
				}
			}
		}

		close();
	}

	/**
	 * Returns null when the owner has no qualifying stereotype: it has no mapped superclass, or it
	 * is not a to-one association to an embeddable class. Otherwise it returns the sorted
	 * candidates minus the properties the owner already overrides.
	 */
	public static Collection<Property> getInheritableProperties(final EObject owner) {
		// Ordered by the container's toString, then by name. Two properties with the same
		// container string and name count as duplicates and only one is kept; a null name counts
		// as empty.
		Set<Property> properties = new TreeSet<Property>(new Comparator<Property>() {

			public int compareProperties(final Property o1, final Property o2) {
				int res = o1.eContainer().toString().compareTo(o2.eContainer().toString());
				if (res == 0) {
					String n1 = o1.getName() == null ? "" : o1.getName();
					String n2 = o2.getName() == null ? "" : o2.getName();
					return n1.compareTo(n2);
				} else {
					return res;
				}
			}

			public int compare(final Property o1, final Property o2) {
				return compareProperties(o1, o2);
			}
		});

		try {
			FeatureAccessModule features = UmlLabPlugin.getInstance()
					.getFeatureAccessModule();

			// These profile classes are looked up by qualified name. A missing class or field
			// surfaces as the checked exceptions rethrown below.
			CollectionFieldHandler overridesSet = (CollectionFieldHandler) features
					.getClassHandler("Persistency::Overrides").getField("overrides");

			FieldHandler overriddenFeature = features.getClassHandler("Persistency::Override").getField("overridden");

			// Set once a qualifying supertype or embeddable type is found, so that null (not
			// applicable) can be told apart from an empty result.
			boolean inheritable = false;
			Element selected = UmlLabUtil.getBaseElement(owner);

			if (selected instanceof Class) {
				Class ownerClass = (Class) selected;
				Stereotype persistentPart = ownerClass
						.getApplicableStereotype("Persistency::PersistentPart");

				// Each returned supertype whose PersistentPart application has partType
				// MAPPED_SUPERCLASS contributes its attributes and association ends. If the
				// stereotype is not applicable at all, none qualify.
				for (Classifier cls : UmlLabUtil.getAllSuperTypes(ownerClass)) {
					if (persistentPart != null
							&& cls.getStereotypeApplication(persistentPart) != null
							&& "MAPPED_SUPERCLASS".equals(((EnumerationLiteral) cls
									.getValue(persistentPart, "partType"))
									.getName())) {

						inheritable = true;
						properties.addAll(cls.getAttributes());
						// All member ends are added, then the end typed by the superclass itself
						// is dropped when it is the only such end, leaving the end typed by the
						// other classifier. In a self-association both ends are typed by the
						// superclass, so both stay.
						for (Association asso : cls.getAssociations()) {
							Property ownedEnd = null;
							int ownedEndCount = 0;
							for (Property memberEnd : asso.getMemberEnds()) {
								if (memberEnd.getType().equals(cls)) {
									ownedEndCount++;
									ownedEnd = memberEnd;
								}
							}
							properties.addAll(asso.getMemberEnds());
							if (ownedEndCount == 1) {
								properties.remove(ownedEnd);
							}
						}
					}
				}
			} else if (selected instanceof Property) {
				Property prp = (Property) selected;
				Type type = prp.getType();
				Stereotype persistentPart = type == null ? null : type.getApplicableStereotype("Persistency::PersistentPart");

				// Any failing condition means no override applies: the property is not an
				// association end, not to-one, its type is not a class, the stereotype is not
				// applied, or partType is not EMBEDDABLE.
				if (prp.getAssociation() == null || prp.getUpper() != 1 || !(type instanceof Class) || type.getStereotypeApplication(persistentPart) == null
						|| !"EMBEDDABLE".equals(((EnumerationLiteral) type.getValue(persistentPart, "partType")).getName())) {
					return null;
				}
				inheritable = true;

				for (Property attribute : ((Class) type).getAttributes()) {
					// Skips the embeddable's attribute that is the opposite end of the selected
					// association.
					if (!selected.equals(attribute.getOpposite())) {
						properties.add(attribute);
					}
				}
			}

			// If no stereotype is found, stop considering the request
			if (!inheritable) { return null; }

			// Properties the owner already overrides are removed so they are not offered twice.
			// Entries whose overridden value is not a Property are ignored.
			for (Object destination : overridesSet.getCollection(owner)) {
				if (overriddenFeature.read(destination) instanceof Property) {
					properties
							.remove((Property) overriddenFeature.read(destination));
				}
			}

			return properties;
		} catch (ClassNotFoundException exc) {
			// Failures to look up the profile class or field are rethrown unchecked.
			throw new RuntimeException("Cannot retrieve property descriptors", exc);
		} catch (NoSuchFieldException nsf) {
			throw new RuntimeException("Cannot retrieve property descriptors", nsf);
		}
	}

}
