/*
 * Finds or creates the UML property described by a binding's collected values. When no owning
 * classifier and name are known, it resolves a qualifier of an association end instead.
 * PropertyMapper matches Property and its subtypes. Its PropertyBinder decides from navigability
 * and the load state whether classifiers may be searched, then looks the name up among the
 * classifier's members through findMemberProperty. It creates a property through createAttribute
 * only where the load state allows, and afterwards sets the collected type on the result if that
 * type is a classifier.
 */
package com.velmetia.uml.mapping;

import com.velmetia.ast.Variable;
import com.velmetia.features.ClassHandler;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;

import java.util.List;

import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.DataType;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLPackage;

public class PropertyMapper extends TypeMatcher {

	private final class PropertyBinder extends ElementBinding {

		private PropertyBinder(final ClassHandler classHandler) {
			super(classHandler);
		}

		@Override
		protected Object compute(final InfoNode node, final LoadState loadState, final ResolverContext resolverContext) {
			Property p = null;
			// Navigability defaults to true when no boolean value was collected.
			final Object navigBool = this.getValues().get(PropertyMapper.NAVIGABLE_KEY);
			boolean navigable = true;
			if (navigBool instanceof BooleanValue) {
				navigable = ((BooleanValue) navigBool).asBoolean();
			}
			// Classifiers are searched only from SEARCH_CLASSES on and only for navigable
			// properties, so a non-navigable end never falls back to getClassifier.
			final boolean searchClasses = loadState.isAtLeast(LoadState.SEARCH_CLASSES) && navigable;
			Classifier type = this.findClassifier(true, searchClasses);
			if (type == null) {
				if (searchClasses && navigable) {
					type = this.getClassifier();
				}
			}
			final Object nameObj = this.getValues().get(PropertyMapper.NAME_FEATURE);
			if (nameObj != null && type != null) {
				final String name = ((com.velmetia.obf.lattice.Value) nameObj).asString();
				p = PropertyMapper.this.findMemberProperty(name, type);
				final Object containerObj = this.getValues().get("eContainer");
				// Creation needs a container value or a state before CREATE_UNI_ASSOCS. Even then
				// it happens only for interfaces or before SEARCH_CLASSES; a class found in a
				// later state returns null instead of getting a new attribute.
				if (p == null && (containerObj != null || loadState.isBefore(LoadState.CREATE_UNI_ASSOCS))) {
					if (type instanceof Interface || loadState.isBefore(LoadState.SEARCH_CLASSES)) {
						p = PropertyMapper.this.createAttribute(name, type);
					} else {
						return null;
					}
				}
				if (p != null) {
					final Object typeObj = this.getValues().get(PropertyMapper.TYPED_ELEMENT_TYPE_KEY);
					if (typeObj instanceof ObjectValue) {
						final Object t = ((ObjectValue) typeObj).getValue();
						if (t instanceof Classifier) {
							p.setType((Classifier) t);
						}
					}
				}
			} else {
				// Without a name or an owning classifier the value may be a qualifier. Given an
				// association end and a classifier type, the UML2 getQualifier call finds an
				// unnamed qualifier of that type on the end or creates one.
				final Object assEndObj = this.getValues().get(PropertyMapper.ASSOCIATION_END_KEY);
				if (assEndObj instanceof ObjectValue) {
					final Object value = ((ObjectValue) assEndObj).getValue();

					if (value instanceof Property) {
						final Property endRef = (Property) value;
						final Object typeObj = this.getValues().get(PropertyMapper.TYPED_ELEMENT_TYPE_KEY);
						if (typeObj instanceof ObjectValue) {
							final Object t = ((ObjectValue) typeObj).getValue();
							if (t instanceof Classifier) {
								return endRef.getQualifier(null, (Classifier) t, false, UMLPackage.Literals.PROPERTY, true);
							}
						}
					}
				}
			}
			return p;
		}

		@Override
		public boolean accepts(final String key) {
			if (PropertyMapper.NAME_FEATURE.equals(key) || "eContainer".equals(key) || "@namespace".equals(key) || PropertyMapper.TYPED_ELEMENT_TYPE_KEY.equals(key) || PropertyMapper.ASSOCIATION_END_KEY.equals(key) || PropertyMapper.NAVIGABLE_KEY.equals(key)) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Names of UML metamodel features used as keys in the collected values: the type of a typed
	 * element, the association end and the isNavigable operation.
	 */
	public static final String TYPED_ELEMENT_TYPE_KEY = UMLPackage.eINSTANCE.getTypedElement_Type().getName();

	public static final String ASSOCIATION_END_KEY = UMLPackage.eINSTANCE.getProperty_AssociationEnd().getName();

	public static final String NAVIGABLE_KEY = UMLPackage.eINSTANCE.getProperty__IsNavigable().getName();

	public PropertyMapper() {
		super(Property.class.getName(), true);
	}

	@Override
	public Object createHandler(final ClassHandler classHandler, final Variable variable, final InfoNode context) {
		return new PropertyBinder(classHandler);
	}

	/**
	 * Picks the creation call that fits the owner kind; an association gets an owned end instead
	 * of an attribute. The new property is untyped, and compute sets its type afterwards. Unknown
	 * classifier kinds throw UnsupportedOperationException naming the classifier.
	 */
	private Property createAttribute(final String name, final Classifier type) {
		if (type instanceof org.eclipse.uml2.uml.Class) {
			return ((org.eclipse.uml2.uml.Class) type).createOwnedAttribute(name, null);
		} else if (type instanceof Interface) {
			return ((Interface) type).createOwnedAttribute(name, null);
		} else if (type instanceof Enumeration) {
			return ((Enumeration) type).createOwnedAttribute(name, null);
		} else if (type instanceof DataType) {
			return ((DataType) type).createOwnedAttribute(name, null);
		} else if (type instanceof PrimitiveType) {
			return null;
		} else if (type instanceof Association) {
			return ((Association) type).createOwnedEnd(name, null);
		} else {
			throw new UnsupportedOperationException("Strange classifier type: '" + type.getQualifiedName() + "' with '" + type.getClass() + "'.");
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Property findMemberProperty(final String name, final Classifier type) {
		for (final Element member : (List<Element>) (List) type.getMembers()) {
			if (member instanceof Property) {
				final Property p = (Property) member;
				final String pName = p.getName();
				if (name.equals(pName)) {
					return p;
				}
			}
		}
		return null;
	}

}
