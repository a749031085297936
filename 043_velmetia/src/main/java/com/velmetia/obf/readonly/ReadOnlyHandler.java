package com.velmetia.obf.readonly;

import com.velmetia.obf.context.Context;
import com.velmetia.obf.handling.ErrorHandler;
import com.velmetia.obf.repository.Notification;
import com.velmetia.obf.repository.Repository;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * Reports a change of a model object whose resource its editing domain holds read-only. The
 * report goes to the repository's error handlers.
 */
public class ReadOnlyHandler {
	private final Repository repository;

	public ReadOnlyHandler(Repository repository) {
		this.repository = repository;
	}

	public void check(Context context) {
		if (!(context instanceof Notification)) {
			return;
		}
		Notification notification = (Notification) context;
		if (notification.getKind() == Notification.Kind.READ || notification.getKind() == Notification.Kind.LOAD
				|| !(notification.getObject() instanceof EObject)) {
			return;
		}
		EObject object = (EObject) notification.getObject();
		Resource resource = object.eResource();
		EditingDomain domain = AdapterFactoryEditingDomain.getEditingDomainFor(object);
		if (resource != null && domain != null && domain.isReadOnly(resource)) {
			repository.handleError(ErrorHandler.Kind.READ_ONLY, -1,
					"Cannot modify the read-only resource " + resource.getURI(), null, object);
		}
	}
}
