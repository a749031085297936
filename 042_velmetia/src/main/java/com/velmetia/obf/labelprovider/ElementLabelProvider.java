/*
 * Labels UML model elements in viewer cells. A named element shows its name, then any detail a
 * subclass appends, then its namespace's qualified name in qualifier style; an element import
 * shows its name; anything else shows toString. Images come from an EMF adapter-factory label
 * provider bound to the transactional editing domain from TransactionUtils. The constructor builds
 * it together with a composed adapter factory over the global registry, and both are owned and
 * disposed here. update fills only cells whose text is still empty, and it casts the element to
 * Element.
 */
package com.velmetia.obf.labelprovider;

import com.velmetia.editing.TransactionUtils;
import com.velmetia.obf.workbench.Messages;

import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.emf.transaction.ui.provider.TransactionalAdapterFactoryLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;

public class ElementLabelProvider  extends StyledCellLabelProvider implements ILabelProvider {

	/**
	 * Used only for images; text is built locally by toStyledString and getText.
	 */
	private final ILabelProvider delegate;

	private final ComposedAdapterFactory adapterFactory;
	
	public ElementLabelProvider(){
		
		
		InternalTransactionalEditingDomain iTEDomain= TransactionUtils.getEditingDomain();
		this.adapterFactory = new ComposedAdapterFactory(ComposedAdapterFactory.Descriptor.Registry.INSTANCE);
		// The delegate reads item providers from adapterFactory, so the factory must outlive it.
		this.delegate = new TransactionalAdapterFactoryLabelProvider(iTEDomain,adapterFactory);
		
	}

	@Override
	public void dispose() {
		// The delegate is disposed before the adapter factory it draws on.
		delegate.dispose();
		adapterFactory.dispose();
		super.dispose();
	}
	@Override	
	public void update(ViewerCell cell) {		
		// Only an empty cell text triggers labelling; a cell that already carries text keeps its
		// text, style ranges and image unchanged.
		if (!"".equals(cell.getText())) { //$NON-NLS-1$
			return;
		}

		// Any non-Element cell input fails here with a ClassCastException.
		final Element element = (Element) cell.getElement();
		StyledString styledString = toStyledString(element);		
		cell.setText(styledString.toString());
		cell.setStyleRanges(styledString.getStyleRanges());
		cell.setImage(getImage(element));

		// Called after the cell is configured, as StyledCellLabelProvider expects, so its repaint
		// picks up the new text and ranges.
		super.update(cell);
	}

	
	private StyledString toStyledString(Element element) {
		StyledString result = new StyledString();	
		if (element instanceof NamedElement) {			
			final NamedElement namedElement = (NamedElement) element;
			String name = namedElement.getName();	
			// An unnamed element shows a message text in place of its name.
			result.append((name != null ? name : Messages.ElementFQNLabelProvider_0)); 
			// Subclass hook, placed between the name and the qualifier suffix.
			appendDetails(element, result);			
			final Namespace namespace = namedElement.getNamespace();	
			
			if (namespace != null) {	
				String value = namespace.getQualifiedName();	
				// Example: class "Order" owned by package "shop" in model "m" yields "Order -
				// m::shop", with "m::shop" in qualifier style; a null or empty qualified name
				// drops the suffix entirely.
				if (value != null && value.length() > 0) {	
					result.append(" - "); //$NON-NLS-1$
					result.append(value, StyledString.QUALIFIER_STYLER);
				}
			}
		} else if (element instanceof ElementImport){			
			final ElementImport elementImport = (ElementImport) element;
			String name = elementImport.getName();			
			result.append((name != null ? name : Messages.ElementFQNLabelProvider_1));
		} else {
			result.append(element.toString());
		}

		return result;
	}

	/**
	 * Extension point for extra text after the name; the default adds nothing.
	 */
	protected void appendDetails(Element element,
			StyledString result) {
		// do nothing
	}
	
	@Override
	public Image getImage(Object element) {
		return delegate.getImage(element);
	}

	@Override
	public String getText(Object element) {
		if(element instanceof NamedElement){
			// Returns the raw name without the fallback message, so an unnamed element gives null
			// here while its cell label shows the message text.
			return ((NamedElement) element).getName();
		}else{
			return element.toString();
		}
	}
}
