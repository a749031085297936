package com.velmetia.obf.adapters;

import com.velmetia.obf.adapters.NamedElementList;
import com.velmetia.obf.editparts.AssociationRoleEditPart;
import com.velmetia.obf.editparts.QualifiersEditPart;
import com.velmetia.obf.editparts.ClassifierTemplateParameterEditPart;
import com.velmetia.diagram.ui.DiagramUtils;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.gef.EditPart;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.TemplateParameter;
import org.eclipse.uml2.uml.TemplateSignature;

/**
 * Adapts qualifier edit parts to their list of properties and template
 * parameter edit parts to their template signature.
 */
public class ClassifierAdapterFactory implements IAdapterFactory
{
	/**
	 * Adapter list.
	 */
	private static final Class<?>[] adapterList = new Class<?>[] { NamedElementList.class };

	/**
	 * @see org.eclipse.core.runtime.IAdapterFactory#getAdapter(java.lang.Object, java.lang.Class)
	 */
	public Object getAdapter(Object adaptableObject, Class adapterType)
	{
		// A null object always adapts to null.
		if (adaptableObject != null)
		{
			// Only an exact class match returns the object itself; an instance of a subclass goes
			// on to adapt.
			if (adaptableObject.getClass() == adapterType)
			{
				return adaptableObject;
			}
			return adapt(adaptableObject, adapterType);
		}
		return null;
	}

	/**
	 * adapt.
	 * 
	 * @param adaptableObject adaptableObject
	 * @param adapterType adapterType
	 * @return result
	 */
	public static Object adapt(Object adaptableObject, Class<?> adapterType)
	{
		// For this key, a qualifiers edit part becomes a PropertyList of the Property models of
		// its AssociationRoleEditPart children, in child order. Other children are skipped, so the
		// list may be empty, and any other object gives null.
		if (adapterType == NamedElementList.class)
		{
			if (adaptableObject instanceof QualifiersEditPart)
			{
				QualifiersEditPart qualifiersPart = (QualifiersEditPart) adaptableObject;
				PropertyList list = new PropertyList();
				for (Object p : qualifiersPart.getChildren())
				{
					if (p instanceof AssociationRoleEditPart)
					{
						AssociationRoleEditPart rolePart = (AssociationRoleEditPart) p;
						Object result = DiagramUtils.getModelElementOf(rolePart);
						if (result instanceof Property)
						{
							list.add((Property) result);
						}
					}
				}
				return list;
			}
		}
		else if (adaptableObject instanceof EditPart)
		{
			// A TemplateSignature is returned only for a template parameter edit part, taken from
			// its model parameter.
			if (adapterType == TemplateSignature.class)
			{
				if (adaptableObject instanceof ClassifierTemplateParameterEditPart)
				{
					ClassifierTemplateParameterEditPart templateParameterEditPart 
										= (ClassifierTemplateParameterEditPart) adaptableObject;
					TemplateParameter parameter = (TemplateParameter) templateParameterEditPart
							.getModelElement();
					return parameter.getSignature();
				}
			}
		}
		return null;
	}

	/**
	 * getAdapterList.
	 * 
	 * @return adapterList
	 */
	public Class<?>[] getAdapterList()
	{
		return adapterList;
	}
}
