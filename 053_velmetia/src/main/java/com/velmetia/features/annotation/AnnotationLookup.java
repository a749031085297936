/*
 * Scans an element's annotations in iterator order and returns the first whose name equals the
 * target type, or null when none matches.
 */
package com.velmetia.features.annotation;

import java.util.Iterator;

public class AnnotationLookup {

	private AnnotationLookup(){
		// prevent instances
	}
	
	public static Annotation findAnnotation(AnnotatedElement handler, String targetType){
		Annotation a;
		for (Iterator<Annotation> it = handler.iteratorOfAnnotations(); it.hasNext();){
			a = it.next();
			if(targetType.equals(a.getName())){
				return a;
			}
		}
		return null;
	}
	
}
