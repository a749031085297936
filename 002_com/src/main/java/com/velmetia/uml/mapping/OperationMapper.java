/*
 * Resolves or creates UML operations for the matching engine from a name, a container and an
 * optional list of owned parameters. OperationMapper matches Operation and its subtypes, and
 * createHandler hands out one OperationBinder per request. The binder's compute reads the
 * collected values, picks the operation list of the container and passes it to
 * findOrCreateOperation. That method flattens the parameter descriptions into parallel lists of
 * names, types and upper bounds, then scans the list for a same-named operation with matching
 * non-return parameters. It creates and appends a new operation only when none matches, and a null
 * result tells the caller the values are not complete yet.
 */
package com.velmetia.uml.mapping;

import com.velmetia.obf.bindings.CascadingBinding;

import com.velmetia.ast.Variable;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.plugin.Activator;
import com.velmetia.obf.jz.StereotypeClassHandler;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;

public class OperationMapper extends TypeMatcher {

	/**
	 * Binding that accepts only the name, owned-parameter and eContainer keys, so compute sees
	 * just those values.
	 */
	private final class OperationBinder extends ElementBinding implements CascadingBinding {

		private OperationBinder(final ClassHandler classHandler) {
			super(classHandler);
		}

		@Override
		@SuppressWarnings({ "rawtypes", "unchecked" })
		protected Object compute(final InfoNode node, final LoadState loadState, final ResolverContext resolverContext) {
			// Each early return below yields null, meaning no result this round: a name and a
			// container are required, and an owned-parameter value must wrap a list.
			final Object nameObj = this.getValues().get(OperationMapper.NAME_FEATURE);
			if (!(nameObj instanceof com.velmetia.obf.lattice.Value)) {
				return null;
			}
			final Object containerObj = this.getValues().get("eContainer");
			if (!(containerObj instanceof ObjectValue)) {
				return null;
			}
			final Object ownedParamObj = this.getValues().get(OperationMapper.OWNED_PARAMETER_KEY);
			List ownedParameters;
			if (ownedParamObj instanceof ObjectValue) {
				final Object value = ((ObjectValue) ownedParamObj).getValue();
				if (!(value instanceof List)) {
					return null;
				}
				ownedParameters = (List) value;
			} else {
				// With no parameter value the binder waits until the load state reaches
				// CREATE_UNI_ASSOCS. From then on it passes null, which makes
				// findOrCreateOperation match on the name alone.
				if (!loadState.isAtLeast(LoadState.CREATE_UNI_ASSOCS)) {
					return null;
				}
				ownedParameters = null;
			}
			final Object container = ((ObjectValue) containerObj).getValue();
			final String name = ((com.velmetia.obf.lattice.Value) nameObj).asString();
			if (name.length() == 0) {
				return null;
			}
			Operation newOp = null;
			// A classifier keeps its operations in its ownedOperation feature, which is read
			// reflectively. A property first gets the LegacyStyledElement stereotype applied if it
			// is missing, and its associatedElement collection then serves as the operation list.
			// Any other container yields null.
			if (container instanceof Classifier) {
				final Classifier cl = (Classifier) container;
				newOp = OperationMapper.this.findOrCreateOperation(cl, name, ownedParameters, resolverContext,
						(List<Operation>) cl.eGet(cl.eClass().getEStructuralFeature("ownedOperation")), loadState);
			} else if (container instanceof Property) {
				final Property prop = (Property) container;
				try {
					final StereotypeClassHandler lesType = (StereotypeClassHandler) Activator.getDefault().getFeatureAccessModule().getClassHandler("UMLLabProfile::LegacyStyledElement");
					if (prop.getStereotypeApplication(lesType.getStereotype()) == null) {
						prop.applyStereotype(lesType.getStereotype());
					}
					final CollectionFieldHandler associatedOpField = (CollectionFieldHandler) lesType.getField("associatedElement");
					final List ops = (List) associatedOpField.getCollection(container);
					newOp = OperationMapper.this.findOrCreateOperation(prop, name, ownedParameters, resolverContext, ops, loadState);
				} catch (final Exception e) {
					throw new RuntimeException(e);
				}
			}
			return newOp;
		}

		@Override
		public boolean accepts(final String key) {
			if (OperationMapper.NAME_FEATURE.equals(key) || OperationMapper.OWNED_PARAMETER_KEY.equals(key) || "eContainer".equals(key)) {
				return true;
			} else {
				return false;
			}
		}

	}

	public static final String OWNED_PARAMETER_KEY = UMLPackage.eINSTANCE.getBehavioralFeature_OwnedParameter().getName();

	public OperationMapper() {
		super(Operation.class.getName(), true);
	}

	@Override
	public Object createHandler(final ClassHandler classHandler, final Variable variable, final InfoNode context) {
		return new OperationBinder(classHandler);
	}

	/**
	 * Each entry of ownedParameters is either a binding still holding raw values or an existing
	 * Parameter. The three parallel lists share one index p, so the p-th collected name, type and
	 * upper bound describe the same non-return parameter. A null list gives len 0: the first
	 * operation with the given name is returned, or, if none exists, one is created without
	 * parameters.
	 */
	private Operation findOrCreateOperation(final NamedElement classifiable, final String name, final List<Object> ownedParameters, final ResolverContext resolverContext, final List<Operation> operations, final LoadState loadState) {
		final int len = ownedParameters == null ? 0 : ownedParameters.size();
		final List<String> paramTypeNames = new LinkedList<String>();
		final EList<String> paramNames = new BasicEList<String>(len);
		final EList<Type> paramTypes = new BasicEList<Type>(len);
		// An entry stays 0 when no upper value was given, and 0 is treated as unknown both when
		// matching and when creating.
		final int[] paramUppers = new int[len];
		for (int i = 0; i < len; i++) {
			final Object obj = ownedParameters.get(i);
			Type type;
			String paramName;
			boolean onlyStub = false;
			if (obj instanceof ElementBinding) {
				final ElementBinding oversaying = (ElementBinding) obj;
				@SuppressWarnings("rawtypes")
				final Map paramValues = oversaying.getValues();
				final ObjectValue typeObj = (ObjectValue) paramValues.get(ParameterMapper.TYPE_KEY);
				if (typeObj != null) {
					if (!(typeObj.getValue() instanceof Type)) {
						return null;
					}
					type = (Type) typeObj.getValue();
				} else if (!loadState.isBefore(LoadState.CREATE_CLASSES)) {
					return null;
				} else {
					// type not resolved yet: the parameter type is not compared
					type = null;
					onlyStub = true;
				}
				paramName = ((com.velmetia.obf.lattice.StringValue) paramValues.get(NAME_FEATURE)).asString();
				final com.velmetia.obf.lattice.StringValue paramUpperObj = (com.velmetia.obf.lattice.StringValue) paramValues.get(ParameterMapper.UPPER_KEY);
				if (paramUpperObj != null) {
					paramUppers[i] = Integer.parseInt(paramUpperObj.asString());
				}
			} else {
				final Parameter p = (Parameter) obj;
				type = p.getType();
				paramName = p.getName();
				paramUppers[i] = p.getUpper();
			}
			// The type name acts as a flag. Null marks a stub whose type is skipped in comparison,
			// while an untyped real parameter gets void and must match a parameter whose type is
			// also null.
			final String typeName = type != null ? type.getQualifiedName() : onlyStub ? null : "void";
			paramTypeNames.add(typeName);
			paramNames.add(paramName);
			paramTypes.add(type);
		}
		Operation newOp = null;
		for (final Operation op : operations) {
			if (!name.equals(op.getName())) {
				continue;
			}

			if (ownedParameters == null) {
				return op;
			} else {
				final EList<Parameter> params = op.getOwnedParameters();
				// Return parameters are set aside so that counts and positions compare only the
				// non-return parameters with the collected ones.
				final Set<Parameter> returnParameters = new LinkedHashSet<Parameter>();
				for (final Parameter param : params) {
					if (param.getDirection() == ParameterDirectionKind.RETURN_LITERAL) {
						returnParameters.add(param);
					}
				}
				if (params.size() - returnParameters.size() == paramTypeNames.size()) {
					boolean match = true;
					int p = 0;
					for (final Parameter param : params) {
						if (returnParameters.contains(param)) {
							continue;
						}
						final Type paramType = paramTypes.get(p);
						// Types are compared by identity. Upper bounds conflict only when they
						// differ and one of them is negative: collected 1 against existing 2, or 0
						// (none given) against 1, still match, but 1 against -1 does not.
						if ((paramTypeNames.get(p) != null && paramType != param.getType()) || (param.getUpper() != paramUppers[p] && (paramUppers[p] < 0 || param.getUpper() < 0))) {
							match = false;
							break;
						}
						p++;
					}
					// On a match the existing parameters take the collected names in order, so a
					// renamed parameter updates this operation instead of producing a second one.
					if (match) {
						newOp = op;
						final Iterator<String> nameIterator = paramNames.iterator();
						for (final Parameter param : params) {
							if (returnParameters.contains(param)) {
								continue;
							}
							param.setName(nameIterator.next());
						}
						break;
					}
				}
			}
		}
		if (newOp == null) {
			// No same-named operation had matching parameters, so a new one is built from the
			// collected names and types.
			newOp = (Operation) EcoreUtil.create(UMLPackage.Literals.OPERATION);
			newOp.setName(name);
			// The new operation joins the list before its parameters are created. Their upper
			// bounds are set where one was collected.
			operations.add(newOp);
			final Iterator<String> nameIterator = paramNames.iterator();
			int p = 0;
			for (final Iterator<Type> paramIterator = paramTypes.iterator(); paramIterator.hasNext();) {
				final Type type = paramIterator.next();
				final Parameter param = newOp.createOwnedParameter(nameIterator.next(), type);
				// An upper bound of 0 means none was collected, so the created parameter keeps its
				// default.
				if (paramUppers[p] != 0) {
					param.setUpper(paramUppers[p]);
				}
				p++;
			}
		}
		return newOp;
	}
}
