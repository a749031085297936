/*
 * Models a UML stereotype as a class for feature access; UmlPackageHandler builds one when an
 * EClassifier maps to a Stereotype. Supertypes come from the EClass plus each metaclass the
 * stereotype extends, so the handler also counts as a subtype of those metaclasses. Fields
 * declared on stereotype handlers are wrapped so their values are read and written on the
 * element's stereotype application. The stereotype may start as a proxy, and getStereotype and
 * loadResource swap in the resolved object.
 */
package com.velmetia.obf.jz;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.obf.ecore.EClassHandler;
import com.velmetia.obf.ecore.ProxyResolver;

import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

public class StereotypeClassHandler extends EClassHandler {

	/**
	 * Not final, because loadResource replaces it with the resolved object when it is still a
	 * proxy.
	 */
	private Stereotype stereotype;
	
	StereotypeClassHandler(Stereotype stereotype, EClass eClass,
						   DefaultFeatureAccessModule context, UmlPackageHandler ph) {
		super(eClass, context, ph);
		this.stereotype = stereotype;
	}

	/* Overridden. */
	protected void doLoadSuperClasses() {
		// The EClass supertypes are loaded before the extended metaclasses are added.
		super.doLoadSuperClasses();
		// Append additional metatypes.
		Iterator i = stereotype.getExtendedMetaclasses().iterator();
		while (i.hasNext()) {
			org.eclipse.uml2.uml.Class concept = (org.eclipse.uml2.uml.Class) i.next();
			// Add type.
			try {
				// Each extended metaclass is mapped to its EClassifier and then to its class
				// handler, which becomes a supertype.
				EClassifier eType = UmlHelper.findEClassifier(concept);
				ClassHandler type = getClassHandlerFor(eType);
				addSuperClass(type);
			} catch (ClassNotFoundException exc) {
				throw new RuntimeException("Classloader problems?", exc);
			}
		}
	}
	
	/**
	 * Returns the stereotype this class handler manages.
	 */
	public Stereotype getStereotype() {
		resolve();
		return stereotype;
	}

	/* Overridden. */
	protected FieldHandler loadField(String name)
			throws NoSuchFieldException {
		FieldHandler handler = super.loadField(name);
		// Handlers that are already wrapped are returned as they are, so a field is never wrapped
		// twice.
		if (handler instanceof StereotypeFieldHandler)
			return handler;
		// handler.classHandler is always the correct classHandler (may not be
		// "this" (because we are stereotype)).
		ClassHandler classHandler = handler.getClassHandler();
		// Fields whose declaring handler is not a stereotype handler are returned unwrapped and
		// work on the element itself.
		if (classHandler instanceof StereotypeClassHandler) {
			if (handler instanceof CollectionFieldHandler)
				handler = new StereotypeCollectionFieldHandler(handler);
			else
				handler = new StereotypeFieldHandler(handler);
		}
		return handler;
	}

	/* Overridden. */
	public boolean isInstance(Object obj) {
		if (obj instanceof Element) {
			// Either this is a stereotype or it is just applicable:
			Element element = (Element) obj;
			// An element without the application still counts when the stereotype could be
			// applied, since field writes apply it on demand.
			if (element.getStereotypeApplication(stereotype) == null)
				return element.isStereotypeApplicable(stereotype);
			return true;
		}
		return super.isInstance(obj);
	}

	/* Overridden. */
	protected MethodHandler doLoadMethod(String name, List<ClassHandler> parameters)
			throws NoSuchMethodException {
		return super.doLoadMethod(name, parameters);
	}
	
	/**
	 * Resolves the stereotype if it is still a proxy.
	 */
	public void resolve() {
		// Passes no resource, so resolution relies on the ecore factory and its resource set.
		loadResource(null);
	}

	/* Overridden. */
	public void loadResource(Resource resource) {
		super.loadResource(resource);
		if (stereotype.eIsProxy()) {
			stereotype = ProxyResolver.ProxyUtil.resolveProxy(stereotype, this.getEcoreFactory(),
					resource, this.getEcoreFactory().getResourceSet());
		}
	}
}
