package com.velmetia.obf.constraints;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.obf.lattice.Value;
import com.velmetia.ast.Variable;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.uml.mapping.TypeMatcher;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.persistency.profile.OverrideError;

import java.util.Iterator;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;

/**
 * Strategy for "Persistency::Override". It runs only from the CREATE_CLASSES load state on and links an overridden
 * property to an anchor property on the eContainer element.
 */
public class OverrideStrategy extends TypeMatcher {
	public OverrideStrategy() {
		super("Persistency::Override", false);
	}

	public Object createHandler(ClassHandler classHandler, Variable primaryTarget, InfoNode request) {
		return new OverrideExecutor(classHandler);
	}

	private final class OverrideExecutor extends ElementBinding {
		private OverrideExecutor(ClassHandler classHandler) {
			super(classHandler);
		}

		protected Object compute(InfoNode request, final LoadState mode, ResolverContext report) throws Exception {
			if (!mode.isAtLeast(LoadState.CREATE_CLASSES)) {
				return null;
			}
			// Fewer than three parameters means one of the three accepted names is absent, so
			// nothing is created.
			if (getValues().size() < 3) {
				return null;
			}
			final ClassHandler overrides = OverrideStrategy.this.getFeatureAccessModule().getClassHandler("Persistency::Overrides");
			final CollectionFieldHandler overrideField = (CollectionFieldHandler) overrides.getField("overrides");
			final ClassHandler overrideHandler = OverrideStrategy.this.getFeatureAccessModule().getClassHandler("Persistency::Override");
			final FieldHandler anchorField = overrideHandler.getField("anchor");
			final FieldHandler overriddenField = overrideHandler.getField("overridden");

			// get the element to be overriden
			Object target = ((ObjectValue)getValues().get("eContainer")).getValue();
			if (!(target instanceof Element)) {
				return null;
			}

			String property = null;
			ElementBinding override = null;
			// The overridden name comes from the feature's NAME_FEATURE if it is a
			// ChangeRequest, or from the name of an existing Property. Any other value leaves it
			// null and aborts below.
			if (getValues().get(overriddenField.getName()) instanceof ObjectValue) {
				ObjectValue overriden = (ObjectValue)getValues().get(overriddenField.getName());
				if (overriden.getValue() instanceof ElementBinding) {
					override = (ElementBinding) overriden.getValue();
					Object name = override.getValues().get(NAME_FEATURE);
					if (name instanceof Value) {
						property = ((Value)name).asString();
					}
				} else if (overriden.getValue() instanceof Property) {
					property = ((Property)overriden.getValue()).getName();
				}
			}
			// we are not able to determine which element was overridden
			if (property == null) {
				return null;
			} 

			Property anchor = null;
			if (getValues().containsKey(anchorField.getName())) {
				if (getValues().get(anchorField.getName()) instanceof ObjectValue) {
					ObjectValue a = (ObjectValue) getValues().get(anchorField.getName());
					if (a.getValue() instanceof Property) {
						anchor = (Property) a.getValue();
					}
				}
			}

			if (anchor == null) {
				// we are not able to determine what the anchor shall be
				return null;
			}

			// get the classifier that shall be overridden
			Classifier overridden = null;
			Property actualProperty = null;
			// A classifier target is searched directly. A property target is searched through its
			// type, and only if that type is a classifier.
			if (target instanceof Classifier) {
				overridden = (Classifier) target;
			} else if (target instanceof Property) {
				Type type = ((Property) target).getType();
				if (type instanceof Classifier) {
					overridden = (Classifier) type;
				}
			}

			// find the property that shall be overridden
			if (overridden != null) {
				// getAllAttributes also returns inherited attributes, and the first one with a
				// matching name wins.
				for (Iterator iter = overridden.getAllAttributes().iterator(); iter.hasNext();) {
					Property prop = (Property) iter.next();
					if (property.equals(prop.getName())) {
						actualProperty = prop;
						break;
					}
				}
			}
			// If no attribute matches, the anchor itself becomes the overridden property and is
			// renamed to the requested name. This is reported, with "<unknown>" when no classifier
			// was found.
			if (actualProperty == null) {
				// just take the anchor itself...
				actualProperty = anchor;
				actualProperty.setName(property);
				report.getReporter().report(OverrideError.UNDEFINED_OVERRIDE_TARGET, new Object[] {property, overridden != null ? overridden.getQualifiedName() : "<unknown>"});
			}

			// check if there is already an override lilnking these two symbols
			EObject previous = null;
			// Only the first existing override whose overridden property has the same name is
			// replaced.
			for (Iterator iter = overrideField.getCollection(target).iterator(); iter.hasNext();) {
				Object next = iter.next();
				Object n = overriddenField.read(next);
				if (n instanceof Property && property.equals(((Property) n).getName())) {
					previous = (EObject) next;
					break;
				}
			}

			EObject result = (EObject) getHandler().newInstance();

			// Both references of the old override are unset, its old anchor property is destroyed
			// unless it is reused by the new override, and the override is detached and deleted.
			if (previous != null) {
				// clear the previous override
				Object o = overriddenField.read(previous);
				if (o != null) {
					overriddenField.alter(previous, null, o, null);
				}
				o = anchorField.read(previous);
				if (o != null) {
					anchorField.alter(previous, null, o, null);
					if (o != anchor && o != actualProperty) {
						((Property)o).destroy();
					}
				}
				overrideField.remove(target, previous);
				EcoreUtil.delete(previous);
			}

			if (override != null) {
				override.setPending(actualProperty);
			}			
			// Any previous override has already been removed at this point, so a target without a
			// container ends up with no override at all.
			if (((Element) target).eContainer() == null) {
				return null;
			}

			overrideField.add(target, result);
			overriddenField.alter(result, null, null, actualProperty);
			anchorField.alter(result, null, null, anchor);

			return result;
		}

		public boolean accepts(String parameterName) {
			if ("overridden".equals(parameterName) || "anchor".equals(parameterName) || "eContainer".equals(parameterName)) {
				return true;
			}
			return false;
		}
	}
}
