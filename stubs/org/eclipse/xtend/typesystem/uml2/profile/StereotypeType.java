// Stand-in for org.eclipse.xtend.typesystem.uml2.profile.StereotypeType (unserved library): the
// type of one stereotype. Its super types are its general stereotypes and the UML metaclasses it
// extends; its properties are the stereotype's attributes, read from the element's application (or
// from an object of the stereotype's definition that no element carries, as an attribute holds one).
package org.eclipse.xtend.typesystem.uml2.profile;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.internal.xtend.type.baseimpl.PropertyImpl;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.util.UMLUtil;
import org.eclipse.xtend.expression.TypeSystem;
import org.eclipse.xtend.typesystem.AbstractTypeImpl;
import org.eclipse.xtend.typesystem.Feature;
import org.eclipse.xtend.typesystem.Type;

public class StereotypeType extends AbstractTypeImpl {

	private final Stereotype stereotype;

	public StereotypeType(TypeSystem typeSystem, Stereotype stereotype) {
		super(typeSystem, stereotype.getQualifiedName());
		this.stereotype = stereotype;
	}

	public String getQualifiedName() {
		return stereotype.getQualifiedName();
	}

	public Stereotype getStereotype() {
		return stereotype;
	}

	@Override
	public Feature[] getContributedFeatures() {
		List<Feature> features = new ArrayList<Feature>();
		for (final Property attribute : stereotype.getOwnedAttributes()) {
			final String name = attribute.getName();
			// base_X attributes link the application to the element and are no tagged values
			if (name == null || name.startsWith("base_")) {
				continue;
			}
			Type type = null;
			if (attribute.getType() instanceof PrimitiveType) {
				// UML's primitive types are Xtend's built-in types of the same name
				type = getTypeSystem().getTypeForName(attribute.getType().getName());
			} else if (attribute.getType() != null) {
				type = getTypeSystem().getTypeForName(attribute.getType().getQualifiedName());
				// a metaclass of UML (UML::Element) is the UML2 type of that name (uml::Element)
				if (type == null && attribute.getType().getQualifiedName().startsWith("UML::")) {
					type = getTypeSystem().getTypeForName("uml::" + attribute.getType().getName());
				}
			}
			if (type == null) {
				type = getTypeSystem().getObjectType();
			}
			if (attribute.isMultivalued()) {
				type = getTypeSystem().getListType(type);
			}
			features.add(new PropertyImpl(this, name, type) {
				public Object get(Object target) {
					if (!(target instanceof Element)) {
						EObject object = (EObject) target;
						return object.eGet(object.eClass().getEStructuralFeature(name));
					}
					Element element = (Element) target;
					Stereotype applied = findApplied(element);
					return applied == null ? null : element.getValue(applied, name);
				}
			});
		}
		return features.toArray(new Feature[features.size()]);
	}

	/**
	 * This stereotype or one of its specializations, as applied to the element.
	 */
	private Stereotype findApplied(Element element) {
		for (Stereotype applied : element.getAppliedStereotypes()) {
			if (applied == stereotype || applied.allParents().contains(stereotype)) {
				return applied;
			}
		}
		return null;
	}

	public boolean isInstance(Object object) {
		if (object instanceof EObject && !(object instanceof Element)) {
			Stereotype definition = UMLUtil.getStereotype((EObject) object);
			return definition != null && (definition == stereotype || definition.allParents().contains(stereotype));
		}
		return object instanceof Element && findApplied((Element) object) != null;
	}

	public Object newInstance() {
		throw new UnsupportedOperationException("Stereotypes cannot be instantiated: " + getName());
	}

	@Override
	public boolean isAbstract() {
		return stereotype.isAbstract();
	}

	@Override
	protected Set<? extends Type> internalGetSuperTypes() {
		Set<Type> result = new LinkedHashSet<Type>();
		for (Classifier general : stereotype.getGenerals()) {
			Type type = getTypeSystem().getTypeForName(general.getQualifiedName());
			if (type != null) {
				result.add(type);
			}
		}
		EList<org.eclipse.uml2.uml.Class> metaclasses = stereotype.getExtendedMetaclasses();
		for (org.eclipse.uml2.uml.Class metaclass : metaclasses) {
			Type type = getTypeSystem().getTypeForName("uml::" + metaclass.getName());
			if (type != null) {
				result.add(type);
			}
		}
		if (result.isEmpty()) {
			result.add(getTypeSystem().getObjectType());
		}
		return result;
	}
}
