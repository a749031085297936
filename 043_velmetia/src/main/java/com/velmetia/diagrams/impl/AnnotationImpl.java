package com.velmetia.diagrams.impl;

import com.velmetia.diagrams.Annotation;
import com.velmetia.diagrams.DiagramsPackage;
import com.velmetia.diagrams.util2.ElementDeleter;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EModelElementImpl;
import org.eclipse.uml2.common.util.CacheAdapter;

/**
 * An implementation of the model object '<em><b>ModelBase</b></em>'.
 */
public class AnnotationImpl extends EModelElementImpl implements Annotation {
	protected AnnotationImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return DiagramsPackage.Classifiers.MODEL_BASE;
	}

	@Override
	public void removeYou() {
		ElementDeleter.delete(this);
	}

	/**
	 * The adapter that caches the derived union lists of this model.
	 */
	protected CacheAdapter getCacheAdapter() {
		return CacheAdapter.getCacheAdapter(this);
	}

} //AnnotationImpl
