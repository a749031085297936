/*
 * Looks up or creates a parameter of a behavioral feature from a name, a container, an optional
 * type and an optional upper bound collected by the matching engine. ParameterMapper matches
 * Parameter and its subtypes and hands out a ParameterBinder. Its compute performs the lookup and
 * then applies the upper bound to whatever parameter it found.
 */
package com.velmetia.uml.mapping;

import com.velmetia.obf.bindings.CascadingBinding;

import com.velmetia.ast.Variable;
import com.velmetia.features.ClassHandler;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;

import org.eclipse.uml2.uml.BehavioralFeature;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLPackage;

public class ParameterMapper extends TypeMatcher {

	private final class ParameterBinder extends ElementBinding implements CascadingBinding {

		private ParameterBinder(final ClassHandler classHandler) {
			super(classHandler);
		}

		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		protected Object compute(final InfoNode node, final LoadState loadState, final ResolverContext resolverContext) {
			Parameter param = null;

			// Without both a container and a name nothing is resolved, and null is returned.
			final ObjectValue holderObj = (ObjectValue) this.getValues().get("eContainer");
			final com.velmetia.obf.lattice.Value nameObj = (com.velmetia.obf.lattice.Value) this.getValues().get(ParameterMapper.NAME_FEATURE);
			if (holderObj != null && nameObj != null) {
				final Object container = holderObj.getValue();
				final String name = nameObj.asString();
				final ObjectValue typeObj = (ObjectValue) this.getValues().get(ParameterMapper.TYPE_KEY);
				if (typeObj != null) {
					final Object typeOb = typeObj.getValue();
					// With a classifier type, the UML2 getOwnedParameter call matches name and
					// type case-sensitively and creates the parameter on demand. A type that is
					// not a classifier, or a container that is not a behavioral feature, leaves
					// the result null.
					if (typeOb instanceof Classifier && container instanceof BehavioralFeature) {
						param = ((BehavioralFeature) container).getOwnedParameter(name, (Type) typeOb, false, true);
					}
				} else {
					if (container instanceof BehavioralFeature) {
						// Without a type the lookup creates nothing, so a missing parameter gives
						// null.
						param = ((BehavioralFeature) container).getOwnedParameter(name, null);
					}
				}

				if (param != null) {
					final com.velmetia.obf.lattice.Value uppObj = (com.velmetia.obf.lattice.Value) this.getValues().get(ParameterMapper.UPPER_KEY);
					if (uppObj != null) {
						// The upper value arrives as a string and is parsed, so it must be a
						// decimal integer, for example -1 for unbounded.
						param.setUpper(Integer.parseInt(uppObj.asString()));
					}
				}
			}
			return param;
		}

		@Override
		public boolean accepts(final String key) {
			if (ParameterMapper.NAME_FEATURE.equals(key) || ParameterMapper.TYPE_KEY.equals(key) || ParameterMapper.UPPER_KEY.equals(key) || "eContainer".equals(key)) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Shares its type key with PropertyMapper, so both read the same TypedElement type value.
	 */
	public static final String TYPE_KEY = PropertyMapper.TYPED_ELEMENT_TYPE_KEY;
	public static final String UPPER_KEY = UMLPackage.eINSTANCE.getMultiplicityElement_Upper().getName();

	public ParameterMapper() {
		super(Parameter.class.getName(), true);
	}

	@Override
	public Object createHandler(final ClassHandler classHandler, final Variable variable, final InfoNode context) {
		return new ParameterBinder(classHandler);
	}

}
