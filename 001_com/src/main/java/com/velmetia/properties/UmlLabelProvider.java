/*
 * Produces texts and images for UML model elements, edit parts and selections. A selection with
 * several items is handled item by item; each item is then resolved to a model object. Its text
 * comes from the first registered text provider whose type fits the object; otherwise the text,
 * like every image, comes from an adapter factory label provider built on the editing domain from
 * TransactionUtils. Caller-supplied text providers are checked before the built-in ones for
 * packages, templateable elements and edit parts.
 */
package com.velmetia.properties;

import com.velmetia.obf.editor.LabelProviders;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.emf.util.UmlLabUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.graphics.Image;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.ParameterableElement;
import org.eclipse.uml2.uml.TemplateParameter;
import org.eclipse.uml2.uml.TemplateSignature;
import org.eclipse.uml2.uml.TemplateableElement;

public class UmlLabelProvider implements ILabelProvider {

	private class EditPartTextProvider implements
			LabelTextProvider {

		public EditPartTextProvider() {
		}

		/**
		 * Edit parts that implement LabelSource name themselves; all others get a name derived
		 * from their toString.
		 */
		public String labelOf(EditPart ep) {
			if (ep instanceof LabelSource) {
				return ((LabelSource) ep).getLabelText();
			}

			String label = ep.toString();

			try {
				// Example: "UseCaseEditPart(x)" becomes "UseCaseEditPart", then "UseCase", then "
				// Use Case" and finally "Use Case". If the text has no "(", substring throws and
				// the unchanged toString is returned.
				label = label.substring(0, label.indexOf("("));
				label = label.replace("EditPart", "");
				label = label.replaceAll("([A-Z][A-Z]*)", " $1");
				label = label.trim();
			} catch (Exception e) {
			}

			return label;
		}

		@Override
		public Class<EditPart> getType() {
			return EditPart.class;
		}

		@Override
		public String getText(Object element) {
			return labelOf((EditPart) element);
		}
	}

	private class PackageTextProvider implements LabelTextProvider {

		/**
		 * Swaps the element's name in the adapter label for the qualified package name from
		 * UmlLabUtil, replacing every occurrence of the name. Without a qualified name, or without
		 * a name, the bare name or "" is returned.
		 */
		public String packageLabel(org.eclipse.uml2.uml.Package p) {
			String btKey = UmlLabUtil.getInstance().getQualifiedPackageName(p);

			if (btKey == null || p.getName() == null) {
				return p.getName() != null ? p.getName() : "";
			} else {
				return adapterLabelProvider.getText(p).replace(p.getName(), btKey);
			}
		}

		@Override
		public Class<org.eclipse.uml2.uml.Package> getType() {
			return org.eclipse.uml2.uml.Package.class;
		}

		@Override
		public String getText(Object element) {
			return packageLabel((org.eclipse.uml2.uml.Package) element);
		}
	}

	private class TemplateableTextProvider implements LabelTextProvider {

		public String elementLabel(TemplateableElement p) {
			return adapterLabelProvider.getText(p) + templateSignatureText(p);
		}

		/**
		 * Example: parameters T and U give "<T, U>". A parameter without a parametered element
		 * leaves an empty slot between separators, an unnamed one adds its class's simple name,
		 * and a signature without parameters gives "<>". No owned signature gives "".
		 */
		private String templateSignatureText(TemplateableElement te) {
			TemplateSignature signature = te.getOwnedTemplateSignature();
			StringBuffer result = new StringBuffer();

			if (signature != null) {
				result.append("<");

				List<?> params = signature.getParameters();

				for (int i = 0; i < params.size(); i++) {
					if (i > 0) {
						result.append(", ");
					}

					TemplateParameter tp = (TemplateParameter) params.get(i);
					ParameterableElement pe = tp.getParameteredElement();

					if (pe != null) {
						if (pe instanceof NamedElement) {
							result.append(((NamedElement) pe).getName());
						} else {
							result.append(pe.getClass().getSimpleName());
						}
					}
				}

				result.append(">");
			}

			return result.toString();
		}

		@Override
		public Class<TemplateableElement> getType() {
			return TemplateableElement.class;
		}

		@Override
		public String getText(Object element) {
			return elementLabel((TemplateableElement) element);
		}
	}

	/**
	 * Supplies label text for objects of one type; getType is tested with isAssignableFrom, so
	 * subclasses match too.
	 */
	public static interface LabelTextProvider<T> {

		Class<T> getType();

		String getText(T element);
	}

	private final AdapterFactoryLabelProvider adapterLabelProvider;
	/**
	 * Searched in order; the first matching provider wins.
	 */
	private final List<LabelTextProvider<?>> textProviders = new ArrayList<LabelTextProvider<?>>();

	public UmlLabelProvider() {
		this(null);
	}

	public UmlLabelProvider(List<LabelTextProvider<?>> textProviders) {
		adapterLabelProvider = new LabelProviders.FontColorLabelProvider(TransactionUtils.getEditingDomain(),
				UmlLabUtil.getInstance().getAdapterFactory(), null, null, null);

		if (textProviders != null) {
			this.textProviders.addAll(textProviders);
		}

		// PackageTextProvider is added ahead of TemplateableTextProvider because a UML Package is
		// also a TemplateableElement and would otherwise get the template label.
		this.textProviders.add(new PackageTextProvider());
		this.textProviders.add(new TemplateableTextProvider());
		this.textProviders.add(new EditPartTextProvider());
	}

	public Image getImage(Object element) {
		if (element instanceof IStructuredSelection) {
			final IStructuredSelection structuredSelection = (IStructuredSelection) element;

			// With several items, the common image is returned only while the items' images match;
			// a differing image gives null.
			if (structuredSelection.size() > 1) {

				Image result = null;

				for (Object next : structuredSelection.toArray()) {
					if (result == null) {
						result = getImage(next);
					} else if (!result.equals(getImage(next))) {
						return null;
					}
				}

				return result;
			}
		}

		return adapterLabelProvider.getImage(unwrapElement(element));
	}

	public String getText(Object element) {
		if (element instanceof IStructuredSelection) {
			final IStructuredSelection structuredSelection = (IStructuredSelection) element;

			// Several items are labelled one by one and joined with ", "; a one-item selection
			// falls through and is unwrapped.
			if (structuredSelection.size() > 1) {

				StringBuffer result = new StringBuffer();
				boolean firstAdded = false;

				for (Object next : structuredSelection.toArray()) {
					if (firstAdded) {
						result.append(", ");
					}

					firstAdded = true;
					result.append(getText(next));
				}

				return result.toString();
			}
		}

		element = unwrapElement(element);

		for (final LabelTextProvider next : this.textProviders) {
			// A null element skips every provider and goes straight to the adapter label provider.
			if (element != null && next.getType().isAssignableFrom(element.getClass())) {
				return next.getText(element);
			}
		}

		return adapterLabelProvider.getText(element);
	}

	public void addListener(ILabelProviderListener listener) {
		adapterLabelProvider.addListener(listener);
	}

	public void dispose() {
		adapterLabelProvider.dispose();
	}

	public boolean isLabelProperty(Object element, String property) {
		return adapterLabelProvider.isLabelProperty(unwrapElement(element), property);
	}

	public void removeListener(ILabelProviderListener listener) {
		adapterLabelProvider.removeListener(listener);
	}

	// Resolves selections and adaptables to the underlying model element.
	private Object unwrapElement(Object element) {
		if (element instanceof IStructuredSelection) {
			element = ((IStructuredSelection) element).getFirstElement();
		}

		// Model elements are returned as they are; other adaptables are asked for an Element, then
		// for an EObject, and stay unchanged when neither adapter exists.
		if (!(element instanceof Element) && element instanceof IAdaptable) {
			final IAdaptable adaptable = (IAdaptable) element;
			Object adapted = adaptable.getAdapter(Element.class);

			if (adapted == null) {
				adapted = adaptable.getAdapter(EObject.class);
			}

			if (adapted != null) {
				element = adapted;
			}
		}

		return element;
	}
}
