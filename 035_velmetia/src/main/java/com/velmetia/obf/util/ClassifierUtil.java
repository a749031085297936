package com.velmetia.obf.util;

import com.velmetia.diagrams.DiagramObject;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;

/**
 * Finds the packages around a model element that the class diagram's commands, sections and
 * proposals search in: the nearest package of an element (its scope) and the outermost one (the
 * model, which holds the primitive types), and the profile of a model.
 */
public final class ClassifierUtil {

	private static final ClassifierUtil INSTANCE = new ClassifierUtil();

	/**
	 * Which end of a new association the association itself owns; the other ends are attributes
	 * of the opposite classifier.
	 */
	public enum EndOwnership {
		CLASSIFIERS_OWN_ENDS, ASSOCIATION_OWNS_SOURCE_END, ASSOCIATION_OWNS_TARGET_END
	}

	private ClassifierUtil() {
	}

	public static ClassifierUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * A classifier outside the diagram's model (a library type or a metaclass in another resource)
	 * is not changed: the end that it would own, typed by the other classifier, is owned by the
	 * association. The source end (typed by the source) would be owned by the target.
	 */
	public EndOwnership getEndOwnership(Element root, Classifier source, Classifier target) {
		if (root == null) {
			return EndOwnership.CLASSIFIERS_OWN_ENDS;
		}
		if (!EcoreUtil.isAncestor(root, target)) {
			return EndOwnership.ASSOCIATION_OWNS_SOURCE_END;
		}
		if (!EcoreUtil.isAncestor(root, source)) {
			return EndOwnership.ASSOCIATION_OWNS_TARGET_END;
		}
		return EndOwnership.CLASSIFIERS_OWN_ENDS;
	}

	/**
	 * The outermost package that contains the element (the element itself when it is a package
	 * that nothing contains); null for an element outside any package.
	 */
	public static Package getRootPackage(Element element) {
		Package root = element instanceof Package ? (Package) element : null;
		for (Element owner = element == null ? null : element.getOwner(); owner != null; owner = owner.getOwner()) {
			if (owner instanceof Package) {
				root = (Package) owner;
			}
		}
		return root;
	}

	public static Package getRootElement(Element element) {
		return getRootPackage(element);
	}

	public static Package getModel(Element element) {
		return getRootPackage(element);
	}

	/**
	 * The package nearest to the element: the element itself when it is a package, else the
	 * package that owns it directly or through its owners.
	 */
	public static Package getNearestPackage(Element element) {
		return element == null ? null : element.getNearestPackage();
	}

	public static Package getPackage(Element element) {
		return getNearestPackage(element);
	}

	public static Package getNamespace(Element element) {
		return getNearestPackage(element);
	}

	public static Package getScope(Element element) {
		return getNearestPackage(element);
	}

	public static Package getScopeElement(Element element) {
		return getNearestPackage(element);
	}

	public static Package getSearchScope(Element element) {
		return getNearestPackage(element);
	}

	public static Package getClassifier(Element element) {
		return getNearestPackage(element);
	}

	/**
	 * The package that a diagram's root or a model element stands for: a diagram object resolves
	 * to its model element, an element to its nearest package.
	 */
	public static Package resolve(Object object) {
		if (object instanceof DiagramObject) {
			object = ((DiagramObject) object).getModelElement();
		}
		if (object instanceof Element) {
			return getNearestPackage((Element) object);
		}
		return null;
	}

	public static boolean isProfile(Object object) {
		return resolve(object) instanceof Profile;
	}

	/**
	 * The profile of a model: the model itself when it is one, else the first profile that it
	 * contains; null when there is none.
	 */
	public static Profile getProfile(Package model) {
		if (model == null || model instanceof Profile) {
			return (Profile) model;
		}
		for (EObject contained : (Iterable<EObject>) model::eAllContents) {
			if (contained instanceof Profile) {
				return (Profile) contained;
			}
		}
		return null;
	}

	public static boolean hasProfile(Package model) {
		return getProfile(model) != null;
	}

	/**
	 * True when the property has a type and that type is not a primitive type.
	 */
	public static boolean hasNonPrimitiveType(Property property) {
		return property.getType() != null && !(property.getType() instanceof PrimitiveType);
	}
}
