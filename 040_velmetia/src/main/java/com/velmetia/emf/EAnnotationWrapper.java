/*
 * Exposes an Ecore EAnnotation through the Annotation interface: the annotation's source serves as
 * its name, and its details map supplies the values by key.
 */
package com.velmetia.emf;

import com.velmetia.features.annotation.Annotation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EModelElement;

public class EAnnotationWrapper
				implements Annotation {

	private EAnnotation annotation;

	public EAnnotationWrapper(EAnnotation annotation){
		this.annotation=annotation;
	}
	@Override
	public Object get(
					String name) {
		// Yields null when no detail entry has the given key.
		return annotation.getDetails().get(name);
	}
	@Override
	public String getName() {
		return annotation.getSource();
	}
	/**
	 * Returns the annotations for the given modelelement, as wrappers.
	 * @param p the model element
	 * @return the wrapped annotations
	 */
	public static List<Annotation> wrapAll(EModelElement p){
		// Wraps the annotations in the element's own order; an element without annotations gives
		// an empty list.
		ArrayList<Annotation> list = new ArrayList<Annotation>();
		for(Iterator<EAnnotation> it = p.getEAnnotations().iterator(); it.hasNext();){
			EAnnotation a = it.next();
			list.add(new EAnnotationWrapper(a));
		}
		return list;
	}
	public EAnnotation getEAnnotation() {
		return annotation;
	}

}
