package com.velmetia.obf.stereotypeui;

import com.velmetia.obf.editing.EditingDomains;
import com.velmetia.obf.labels.AdapterLabelProvider;
import com.velmetia.obf.providers.AdapterFactoryProvider;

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
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.ParameterableElement;
import org.eclipse.uml2.uml.TemplateParameter;
import org.eclipse.uml2.uml.TemplateSignature;
import org.eclipse.uml2.uml.TemplateableElement;

/**
 * Unwraps selections and adaptables to a model element, asks the first matching text provider and
 * otherwise falls back to the adapter label provider.
 */
public class ElementLabelProvider implements ILabelProvider
{
	/**
	 * Provides a string rendition for a supported object type.
	 * @param <T> the type of object supported by this provider.
	 */
	public interface TextProvider<T>
	{
		/**
		 * @return the string rendition of the provided instance.
		 */
		public String getText(T instance);

		/**
		 * @return the type supported by the current provider.
		 */
		public Class<T> getTargetType();
	}
	
	/**
	 * TextProvider for {@link Package}.
	 */
	private class PackageTextProvider implements TextProvider
	{
		@Override
		public String getText(Object object)
		{
			return getPackageText((Package)object);
		}
		
		/**
		 * Creates a package text that uses the stereotype label for presentation, if any.
		 */
		public String getPackageText(Package element)
		{
			final String stereotypeText =
				AdapterFactoryProvider.getInstance().getStereotypeLabel(element);
			
			// Only the name inside the full adapter label is swapped for the stereotype text, so
			// the rest of the label stays. Every occurrence of the name is replaced, not just the
			// first.
			if(stereotypeText != null && element.getName() != null)
			{
				return labelProvider.getText(element).replace(element.getName(), stereotypeText);
			}

			// Without a stereotype label the plain name is used; an unnamed package yields ""
			// rather than null.
			return element.getName() != null ? element.getName() : "";
		}
	
		@Override
		public Class<Package> getTargetType()
		{
			return Package.class;
		}
	}

	/**
	 * TextProvider for {@link TemplateableElement}.
	 */
	private class TemplateTextProvider implements TextProvider
	{
		@Override
		public String getText(Object object)
		{
			return getTemplateableText((TemplateableElement)object);
		}
		
		public String getTemplateableText(TemplateableElement templateElement)
		{
			// The signature is appended to the adapter label, e.g. parameters T and K add "<T,
			// K>".
			return labelProvider.getText(templateElement) + getTemplateSignatureText(templateElement);
		}
	
		private String getTemplateSignatureText(TemplateableElement templateElement)
		{
			TemplateSignature templateSignature = templateElement.getOwnedTemplateSignature();
			
			StringBuffer buffer = new StringBuffer();
			
			// Without an owned signature no suffix is added; a signature without parameters adds
			// "<>".
			if(templateSignature != null)
			{
				buffer.append("<");
				
				List<TemplateParameter> ownedParameters = templateSignature.getParameters();
				
				for(int i = 0; i < ownedParameters.size(); ++i)
				{
					if(i > 0)
					{
						buffer.append(", ");
					}
					
					ParameterableElement parameterableElement =
						ownedParameters.get(i).getParameteredElement();
		
					// A parameter with no parametered element still gets its separator, leaving an
					// empty slot such as "<T, >".
					if(parameterableElement != null)
					{
						if(parameterableElement instanceof NamedElement)
						{
							buffer.append(((NamedElement)parameterableElement).getName());
						}
						else
						{
							// Element kinds without a name are shown by the simple name of their
							// implementation class.
							Class<?> cl = parameterableElement.getClass();
							buffer.append(cl.getSimpleName());
						}
					}
				}
				
				buffer.append(">");
			}
			
			return buffer.toString();
		}
	
		@Override
		public Class<TemplateableElement> getTargetType()
		{
			return TemplateableElement.class;
		}
	}

	/**
	 * TextProvider for {@link EditPart}.
	 */
	private class EditPartTextProvider implements TextProvider
	{
		@Override
		public String getText(Object object)
		{
			return getPartText((EditPart)object);
		}
		
		/**
		 * Uses the part's own label if it is a {@link LabelTextSource}, otherwise
		 * derives a label from the part's class name.
		 */
		public String getPartText(EditPart part)
		{
			if (part instanceof LabelTextSource)
				return ((LabelTextSource) part).getLabelText();
			
			// Example: "PackageElementEditPart(...)" becomes "PackageElement", then " Package
			// Element", then "Package Element". A run of capitals stays together, so "UMLNode"
			// stays "UMLNode".
			String labelText = part.toString();
			
			try
			{
				// Without a "(" indexOf returns -1, substring throws and the unchanged toString()
				// text is returned.
				labelText = labelText.substring(0, labelText.indexOf("("));
				labelText = labelText.replace("EditPart", "");
			
				// Split labels that are concatenated with CapitalizedWords 
				labelText = labelText.replaceAll("([A-Z][A-Z]*)", " $1"); 
				labelText = labelText.trim();
			}
			catch(Exception exception)
			{
				// keep the text computed so far
			}

			return labelText;
		}
	
		@Override
		public Class<EditPart> getTargetType()
		{
			return EditPart.class;
		}
	}

	/**
	 * The UML label provider used by this element label provider.
	 */
	private final AdapterFactoryLabelProvider labelProvider;
	
	/**
	 * Text providers used by the current label provider, in the order in which
	 * they are tried.
	 * @see #ElementLabelProvider(List)
	 */
	private final List<TextProvider<?>> textProviders;
	
	public ElementLabelProvider()
	{
		this(null);
	}
	
	/**
	 * Constructor that allows supply of additional text providers.
	 * <p>
	 * The supplied providers are tried first, in the given order, before
	 * the built-in ones.
	 * </p>
	 * @param list the additional text providers or null if there are none.
	 */
	public ElementLabelProvider(List<TextProvider<?>> list)
	{
		labelProvider =
			new AdapterLabelProvider(
				EditingDomains.getAdapterFactory(),
				AdapterFactoryProvider.getInstance().getLabelSettings(),
				null,
				null,
				null,
				true);

		// The first provider whose type matches wins, so supplied providers override the built-ins
		// and Package is tried before TemplateableElement.
		textProviders = new ArrayList<TextProvider<?>>();
		
		if(list != null)
		{
			textProviders.addAll(list);
		}

		textProviders.add(new PackageTextProvider());

		textProviders.add(new TemplateTextProvider());
		
		textProviders.add(new EditPartTextProvider());
	}

	@Override
	public Image getImage(Object object)
	{
		if (object instanceof IStructuredSelection)
		{
			IStructuredSelection selection = (IStructuredSelection) object;
			
			// A selection of one element falls through and is handled through unwrapElement.
			if (selection.size() > 1)
			{
				Image thisImage = null;
				
				for (Object thisObject : selection.toArray())
				{
					// Several elements get an image only if all of them map to equal images; any
					// difference yields null.
					if (thisImage == null)
					{
						thisImage = getImage(thisObject);
					}
					else if (!thisImage.equals(getImage(thisObject)))
					{
						return null;
					}
				}
				
				return thisImage;
			}
		}
		
		return labelProvider.getImage(unwrapElement(object));
	}

	@Override
	public String getText(Object object)
	{
		if (object instanceof IStructuredSelection)
		{
			IStructuredSelection selection = (IStructuredSelection) object;
			
			if (selection.size() > 1)
			{
				StringBuffer buffer = new StringBuffer();
				boolean first = true;
				
				for (Object thisObject : selection.toArray())
				{
					if (!first)
					{
						buffer.append(", ");
					}
					
					first = false;
					buffer.append(getText(thisObject));
				}
				
				return buffer.toString();
			}
		}
		
		final Object element = unwrapElement(object);
		
		for(TextProvider textProvider : textProviders)
		{
			// isAssignableFrom lets a provider also match subtypes of its target type.
			if(element != null && textProvider.getTargetType().isAssignableFrom(element.getClass()))
			{
				return textProvider.getText(element);
			}
		}
		
		return labelProvider.getText(element);
	}

	public void addListener(ILabelProviderListener listener)
	{
		labelProvider.addListener(listener);
	}

	@Override
	public void dispose()
	{
		labelProvider.dispose();
	}

	public boolean isLabelProperty(Object object, String property)
	{
		return labelProvider.isLabelProperty(unwrapElement(object), property);
	}

	public void removeListener(ILabelProviderListener listener)
	{
		labelProvider.removeListener(listener);
	}

	private Object unwrapElement(Object object)
	{
		Object element = object;
		
		if (object instanceof IStructuredSelection)
		{
			element = ((IStructuredSelection) object).getFirstElement();
		}

		// Adaptables are tried as a UML Element first, then as any EObject, and are otherwise kept
		// as they are, so a text provider can still match, for example, an edit part.
		if (!(element instanceof Element) && element instanceof IAdaptable)
		{
			IAdaptable adaptable = (IAdaptable)element;
			
			element = adaptable.getAdapter(Element.class);
			
			if(element == null)
			{
				element = adaptable.getAdapter(EObject.class);
			}
			
			if(element == null)
			{
				element = adaptable;
			}
		}
		
		return element;
	}
}
