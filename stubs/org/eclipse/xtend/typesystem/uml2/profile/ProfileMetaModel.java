// Stand-in for org.eclipse.xtend.typesystem.uml2.profile.ProfileMetaModel (unserved library): the
// stereotypes of UML profiles as Xtend types, named by their qualified names ("Profile::Stereotype").
// A model element is of a stereotype's type while that stereotype is applied to it; an object of a
// stereotype's definition that is no application (one that a stereotype's attribute holds) is too.
package org.eclipse.xtend.typesystem.uml2.profile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.util.UMLUtil;
import org.eclipse.xtend.expression.TypeSystem;
import org.eclipse.xtend.typesystem.MetaModel;
import org.eclipse.xtend.typesystem.Type;

public class ProfileMetaModel implements MetaModel {

	public List<Profile> profiles;

	private TypeSystem typeSystem;

	private Map<String, StereotypeType> types;

	public ProfileMetaModel(Profile... profiles) {
		this.profiles = new ArrayList<Profile>(Arrays.asList(profiles));
	}

	/**
	 * Replaces the profiles; the types are built anew from them on next use.
	 */
	public void reloadMetaModel(List<Profile> newProfiles) {
		this.profiles = new ArrayList<Profile>(newProfiles);
		this.types = null;
	}

	private Map<String, StereotypeType> getTypes() {
		if (types == null) {
			types = new LinkedHashMap<String, StereotypeType>();
			for (Profile profile : profiles) {
				for (Stereotype stereotype : collectStereotypes(profile)) {
					types.put(stereotype.getQualifiedName(), new StereotypeType(typeSystem, stereotype));
				}
			}
		}
		return types;
	}

	private static List<Stereotype> collectStereotypes(Profile profile) {
		List<Stereotype> result = new ArrayList<Stereotype>();
		for (Element element : profile.allOwnedElements()) {
			if (element instanceof Stereotype) {
				result.add((Stereotype) element);
			}
		}
		return result;
	}

	public TypeSystem getTypeSystem() {
		return typeSystem;
	}

	public void setTypeSystem(TypeSystem typeSystem) {
		this.typeSystem = typeSystem;
		this.types = null;
	}

	public Type getTypeForName(String name) {
		return getTypes().get(name);
	}

	/**
	 * The type of the first stereotype of these profiles applied to the element, or of the stereotype
	 * whose definition the object is, or null.
	 */
	public Type getType(Object object) {
		if (object instanceof EObject && !(object instanceof Element) && UMLUtil.getBaseElement((EObject) object) == null) {
			Stereotype stereotype = UMLUtil.getStereotype((EObject) object);
			return stereotype == null ? null : getTypes().get(stereotype.getQualifiedName());
		}
		if (object instanceof Element) {
			for (Stereotype stereotype : ((Element) object).getAppliedStereotypes()) {
				StereotypeType type = getTypes().get(stereotype.getQualifiedName());
				if (type != null) {
					return type;
				}
			}
		}
		return null;
	}

	public Set<? extends Type> getKnownTypes() {
		return new LinkedHashSet<StereotypeType>(getTypes().values());
	}

	public Set<String> getNamespaces() {
		Set<String> namespaces = new LinkedHashSet<String>();
		for (Profile profile : profiles) {
			namespaces.add(profile.getQualifiedName());
		}
		return namespaces;
	}
}
