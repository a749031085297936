package com.velmetia.obf.util;

import com.velmetia.diagrams.DiagramObject;

import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLFactory;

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
	 * The attributes that the classifier owns (a class's, an interface's, a data type's...): the
	 * classifier's attributes are a derived list that takes no new member.
	 */
	@SuppressWarnings("unchecked")
	public static EList<Property> getOwnedAttributes(Classifier classifier) {
		return (EList<Property>) classifier.eGet(classifier.eClass().getEStructuralFeature("ownedAttribute"));
	}

	/**
	 * The operations that the classifier owns (a class's, an interface's, a data type's).
	 */
	@SuppressWarnings("unchecked")
	public static EList<Operation> getOwnedOperations(Classifier classifier) {
		return (EList<Operation>) classifier.eGet(classifier.eClass().getEStructuralFeature("ownedOperation"));
	}

	/**
	 * True when the property has a type and that type is not a primitive type.
	 */
	public static boolean hasNonPrimitiveType(Property property) {
		return property.getType() != null && !(property.getType() instanceof PrimitiveType);
	}

	/**
	 * Replaces the classifier by a new one of the given kind (a class, an interface, a data type,
	 * an enumeration, a primitive type) in the same place of its owner: the new classifier takes the
	 * name, visibility, comments and the attributes and operations that its kind can own, and the
	 * model's references to the old classifier (typed elements, generalizations, dependencies) point
	 * at it. The old classifier is destroyed; the diagrams' views of it are not changed here.
	 */
	@SuppressWarnings("unchecked")
	public static Type convert(Classifier classifier, EClass kind) {
		Classifier result = (Classifier) UMLFactory.eINSTANCE.create(kind);
		result.setName(classifier.getName());
		result.setVisibility(classifier.getVisibility());
		result.setIsAbstract(classifier.isAbstract());
		result.getOwnedComments().addAll(classifier.getOwnedComments());
		for (String name : new String[] { "ownedAttribute", "ownedOperation", "ownedLiteral" }) {
			EStructuralFeature from = classifier.eClass().getEStructuralFeature(name);
			EStructuralFeature to = kind.getEStructuralFeature(name);
			if (from != null && to != null) {
				((EList<EObject>) result.eGet(to)).addAll((EList<EObject>) classifier.eGet(from));
			}
		}
		EcoreUtil.replace(classifier, result);
		// only the model's references move: a diagram's view keeps its old element until the view
		// is replaced
		for (EStructuralFeature.Setting setting : new ArrayList<EStructuralFeature.Setting>(
				EcoreUtil.UsageCrossReferencer.find(classifier, Collections.singleton(result.eResource() == null
						? EcoreUtil.getRootContainer(result) : result.eResource().getResourceSet() != null
						? result.eResource().getResourceSet() : result.eResource())))) {
			EStructuralFeature feature = setting.getEStructuralFeature();
			if (!(setting.getEObject() instanceof Element) || !feature.isChangeable() || feature.isDerived()
					|| !feature.getEType().isInstance(result)) {
				continue;
			}
			if (feature.isMany()) {
				EList<Object> values = (EList<Object>) setting.getEObject().eGet(feature);
				values.set(values.indexOf(classifier), result);
			} else {
				setting.set(result);
			}
		}
		classifier.destroy();
		return result;
	}
}
