package com.velmetia.obf.util;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Reads and writes details of EAnnotations by source.
 */
public final class AnnotationUtil {

	private AnnotationUtil() {
	}

	/**
	 * The annotation of the element with this source; when there is none, a new one if create is
	 * set, else null.
	 */
	public static EAnnotation findAnnotation(EModelElement element, String source, boolean create) {
		EAnnotation annotation = element.getEAnnotation(source);
		if ((annotation == null) && create) {
			annotation = EcoreFactory.eINSTANCE.createEAnnotation();
			annotation.setSource(source);
			element.getEAnnotations().add(annotation);
		}
		return annotation;
	}

	public static String getAnnotationValue(EModelElement element, String source, String key) {
		EAnnotation annotation = findAnnotation(element, source, false);
		return (annotation == null) ? null : annotation.getDetails().get(key);
	}

	public static void setAnnotationValue(EModelElement element, String source, String key, String value) {
		findAnnotation(element, source, true).getDetails().put(key, value);
	}

	/**
	 * True when the annotation holds no details, contents or references.
	 */
	public static boolean isAnnotationEmpty(EAnnotation annotation) {
		return annotation.getDetails().isEmpty() && annotation.getContents().isEmpty()
				&& annotation.getReferences().isEmpty() && annotation.getEAnnotations().isEmpty();
	}

	public static void removeAnnotation(EAnnotation annotation) {
		EcoreUtil.remove(annotation);
	}
}
