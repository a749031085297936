/*
 * Builds a Persistency::UniqueConstraint element for a classifier from a list of column names. The
 * executor takes the eContainer classifier and the "constrains" collection, resolves each name
 * through findColumnProperty, and collects the matching properties. Names that cannot be resolved
 * come from createProperty as detached properties, which are also listed separately. A new
 * constraint instance receives both lists in its "constrains" and "fallback" collections and is
 * returned without being attached to the classifier.
 */
package com.velmetia.obf.constraints;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.ast.Variable;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.uml.mapping.TypeMatcher;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.obf.reporting.ErrorReporter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLFactory;

public class UniqueConstraintStrategy extends TypeMatcher {
	public UniqueConstraintStrategy() {
		super("Persistency::UniqueConstraint", false);
	}

	public Object createHandler(ClassHandler classHandler, Variable primaryTarget, InfoNode request) {
		return new UniqueConstraintExecutor(classHandler);
	}

	private final class UniqueConstraintExecutor extends ElementBinding {
		private UniqueConstraintExecutor(ClassHandler classHandler) {
			super(classHandler);
		}

		protected Object compute(InfoNode request, final LoadState mode, ResolverContext report) throws Exception {
			// The constraint is built after the first (SIMPLE) load state. Creating missing columns
			// additionally needs the CREATE_CLASSES load state.
			if (!mode.isAtLeast(LoadState.COLLECTIONS)) {
				return null;
			}

			if (getValues().size() < 3) {
				return null;
			}
			// The cast assumes an "eContainer" entry holding an ObjectValue. A missing entry fails
			// with a NullPointerException, and any other value type fails with a
			// ClassCastException.
			Object target = ((ObjectValue)getValues().get("eContainer")).getValue();
			if (!(target instanceof Classifier)) {
				return null;
			}
			ClassHandler unique = UniqueConstraintStrategy.this.getFeatureAccessModule().getClassHandler("Persistency::UniqueConstraint");
			CollectionFieldHandler constrains = (CollectionFieldHandler) unique.getField("constrains");
			CollectionFieldHandler fallback = (CollectionFieldHandler) unique.getField("fallback");
			
			// Starting with an empty list means a missing or non-collection "constrains" value
			// still yields a constraint, but with both collections empty.
			Collection constrained = new ArrayList();
			List fallbackProperties = new ArrayList();
			Object o = getValues().get("constrains");
			if (o instanceof ObjectValue) {
				o = ((ObjectValue)o).getValue();
				if (o instanceof Collection) {
					Collection names = (Collection) o;
					constrained = new ArrayList(names.size());
					for (Iterator iter = names.iterator(); iter.hasNext();) {
						Object element = iter.next();
						// Elements that are not ElementBinding are skipped without a report and
						// add nothing to either list.
						if (element instanceof ElementBinding) {
							ElementBinding name = (ElementBinding) element;
							// Name lookups report through the ErrorReporter singleton, not through
							// the reporter in the passed ResolverContext.
							String propertyName = name.getStringValue("name", request, ErrorReporter.getInstance());
							Property actual = findColumnProperty((Classifier) target, propertyName);
							// Before CREATE_CLASSES, a single unresolved name aborts the whole
							// constraint. From CREATE_CLASSES on, the new property is not added to the
							// classifier. It is bound to the feature and also listed in
							// "fallback".
							if (actual == null) {
								if (!mode.isAtLeast(LoadState.CREATE_CLASSES)) {
									return null;
								}
								// create the non-existent column
								actual = createProperty(propertyName);
								name.setPending(actual);
								fallbackProperties.add(actual);
							}
							constrained.add(actual);
							// An example: the name "CUST_ID" matches the Column label of property
							// "customerId", so the binding's name is rewritten to "customerId". A
							// created fallback property keeps the requested name, so no rewrite
							// occurs for it.
							if (!propertyName.equals(actual.getName())) {
								// fix the property name
								name.putValue("name", new StringValue(actual.getName()));
							}
						}
					}
				}
			}
			// The collections are filled on the fresh instance only. Linking it to the target
			// classifier is left to the caller of compute.
			EObject result = (EObject) getHandler().newInstance();
			constrains.getCollection(result).addAll(constrained);
			fallback.getCollection(result).addAll(fallbackProperties);
			return result;
		}

		public boolean accepts(String parameterName) {
			// "@namespace" is accepted as a parameter although compute never reads it.
			if ("constrains".equals(parameterName) || "eContainer".equals(parameterName) || "@namespace".equals(parameterName)) {
				return true;
			}
			return false;
		}
	}

	// matches by property name, column label or the label of one of its join columns
	Property findColumnProperty(Classifier target, String name) throws ClassNotFoundException, NoSuchFieldException {
		// Handlers are looked up on every call. A missing class or field escapes through compute's
		// "throws Exception" instead of returning null.
		ClassHandler columnHandler = getFeatureAccessModule().getClassHandler("Persistency::Column");
		FieldHandler labelField = columnHandler.getField("label");
		ClassHandler joinColumnsHandler = getFeatureAccessModule().getClassHandler("Persistency::JoinColumns");
		CollectionFieldHandler columnsField = (CollectionFieldHandler) joinColumnsHandler.getField("columns");
		FieldHandler jLabelField = getFeatureAccessModule().getClassHandler("Persistency::JoinColumn").getField("label");
		
		// Only the classifier's own attributes are searched, in order. Each attribute is checked
		// by name, then Column label, then each JoinColumn label before the next attribute. So an
		// earlier attribute whose label matches wins over a later attribute whose name matches.
		for (Iterator iter = target.getAttributes().iterator(); iter.hasNext();) {
			Property a = (Property) iter.next();
			if (name.equals(a.getName())) {
				return a;
			}
			if (columnHandler.isInstance(a)) {
				Object s = labelField.read(a);
				if (name.equals(s)) {
					return a;
				}
			}
			if (joinColumnsHandler.isInstance(a)) {
				for (Iterator iter2 = columnsField.iterator(a); iter2.hasNext();) {
					Object jc = iter2.next();
					Object s = jLabelField.read(jc);
					if (name.equals(s)) {
						return a;
					}
				}
			}
		}
		return null;
	}

	Property createProperty(String propertyName) {
		// The property gets only a name, with no owner and no type.
		final Property result = UMLFactory.eINSTANCE.createProperty();
		result.setName(propertyName);
		return result;
	}
}
