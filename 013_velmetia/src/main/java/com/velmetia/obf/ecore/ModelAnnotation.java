/*
 * Wraps an EMF EAnnotation as an Annotation. The annotation's name is its source, and get reads
 * the details map, which gives null for an absent key. wrapAll wraps each annotation of an
 * element, in order, into a new list.
 */
package com.velmetia.obf.ecore;

import com.velmetia.features.annotation.Annotation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EModelElement;

public class ModelAnnotation implements Annotation
{
	private EAnnotation eAnnotation;

	public ModelAnnotation(EAnnotation eAnnotation)
	{
		this.eAnnotation = eAnnotation;
	}
	public Object get(String key)
	{
		return eAnnotation.getDetails().get(key);
	}

	public String getName()
	{
		return eAnnotation.getSource();
	}
	public static List<Annotation> wrapAll(EModelElement element)
	{
		ArrayList<Annotation> list = new ArrayList<Annotation>();

		for (Iterator<EAnnotation> i = element.getEAnnotations().iterator(); i.hasNext();) 
		{
			EAnnotation eAnn = i.next();
			list.add(new ModelAnnotation(eAnn));
		}

		return list;
	}
	public EAnnotation getEAnnotation()
	{
		return eAnnotation;
	}
}
