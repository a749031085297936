/*
 * Maps directed relationships (interface realizations, generalizations and dependencies) between a
 * source and a target element. createAccess gives each access a RelationResolver bound to the
 * variable's handler. The resolver collects the source and target parameters, then either finds or
 * creates the relationship between real UML elements, or only retargets the handler of an endpoint
 * that is still a ParameterizedBuilder. The five handlers looked up in the constructor are
 * compared with the resolver's handler to choose the relation kind.
 */
package com.velmetia.obf.umlelements;

import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.ast.Variable;
import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.services.UmlModelService;
import com.velmetia.values.NullState;

import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Dependency;
import org.eclipse.uml2.uml.DirectedRelationship;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.InterfaceRealization;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Implementation of {@link ValueMapping} to map relations, i.e. {@link DirectedRelationship}s, to objects, which are
 * subtypes.
 */
public class RelationMapper extends ClassHandlerMatcher {

    /**
     * The first three handlers identify which relation the resolver builds. The interface and
     * class handlers are assigned to endpoint builders so they later build the matching metaclass.
     */
    private final ClassHandler realizationHandler;
    private final ClassHandler generalizationHandler;
    private final ClassHandler dependencyHandler;
    private final ClassHandler interfaceHandler;
    private final ClassHandler classHandler2;

    /**
     * The keys come from UML metamodel feature names, so parameters named after those features
     * match them directly.
     */
    public static final String SOURCE_KEY = UMLPackage.eINSTANCE.getDirectedRelationship_Source().getName();

    public static final String TARGET_KEY = UMLPackage.eINSTANCE.getDirectedRelationship_Target().getName();

    public static final String CONTRACT_KEY = UMLPackage.eINSTANCE.getInterfaceRealization_Contract().getName();

    public static final String GENERAL_KEY = UMLPackage.eINSTANCE.getGeneralization_General().getName();

    /**
     * Resolves a relation between a source and a target element.
     * 
     */
	private final class RelationResolver extends AbstractMarkedBuilder {

		private RelationResolver(final ClassHandler handler) {
			super(handler);
		}

		@Override
		protected Object build(final InfoNode info, final EvaluationOptions options, final Diagnostics diagnostics) {
			// putParameter stores the source under two keys, so a source alone already reaches a
			// count of two. In that case no target is found and null is returned.
			if (getParameters().size() >= 2) {
				// The target is the first one present under target, contract and general, in that
				// order. For example, a realization given only a contract uses the contract.
				Object targetHolder = getParameters().get(RelationMapper.TARGET_KEY);
				if (targetHolder == null) {
					targetHolder = getParameters().get(RelationMapper.CONTRACT_KEY);
					if (targetHolder == null) {
						targetHolder = getParameters().get(RelationMapper.GENERAL_KEY);
						if (targetHolder == null) {
							return null;
						}
					}
				}

				Object source = getParameters().get(RelationMapper.SOURCE_KEY);
				if (source == null) {
					return null;
				}

				// The source must be an ObjectValue. A list is reduced to its first element, and an
				// empty list throws.
				source = ((ObjectValue) source).getValue();
				if (source instanceof List< ? >) {
					source = ((List< ? >) source).get(0);
				}

				if (targetHolder instanceof ObjectValue) {
					Object target = ((ObjectValue) targetHolder).getValue();

					if (target instanceof List< ? >) {
						target = ((List< ? >) target).get(0);
					}

					// An endpoint that is not built yet gets no relation here. Only its handler is
					// narrowed, and control falls through to return null.
					if (target instanceof ParameterizedBuilder) {
						ParameterizedBuilder builder = (ParameterizedBuilder) target;
						// For a realization, the target becomes an Interface and a source builder
						// becomes a Class.
						if (realizationHandler.equals(getHandler())) {
							builder.setHandler(interfaceHandler);
							if (source instanceof ParameterizedBuilder) {
								((ParameterizedBuilder) source).setHandler(classHandler2);
							}
						} else if (generalizationHandler.equals(getHandler())) {
							// For a generalization, the target follows the source's kind:
							// Interface, Class, or a source builder's handler when that is one of
							// the two. Otherwise the handler is left unchanged.
							if (source instanceof Interface) {
								builder.setHandler(interfaceHandler);
							} else if (source instanceof org.eclipse.uml2.uml.Class) {
								builder.setHandler(classHandler2);
							} else if (source instanceof ParameterizedBuilder) {
								ClassHandler sourceHandler = ((ParameterizedBuilder) source).getHandler();
								if (interfaceHandler.equals(sourceHandler)) {
									builder.setHandler(interfaceHandler);
								} else if (classHandler2.equals(sourceHandler)) {
									builder.setHandler(classHandler2);
								}
							}
						}
					} else {
					if ((source instanceof Classifier)
							&& (target instanceof Classifier)
									&& (realizationHandler.equals(getHandler()) || generalizationHandler
											.equals(getHandler()))) {
						Classifier cl1 = (Classifier) source;
						Classifier cl2 = (Classifier) target;

						// getGeneralization with createOnDemand true returns the existing
						// generalization or adds one.
						if (((source instanceof org.eclipse.uml2.uml.Class) && (target instanceof org.eclipse.uml2.uml.Class))
								|| ((source instanceof Interface) && (target instanceof Interface))) {
							return cl1.getGeneralization(cl2, true);
						} else if ((source instanceof org.eclipse.uml2.uml.Class) && (target instanceof Interface)) {
							// Arguments are no name, case-sensitive matching, and create on
							// demand. This branch also runs under the generalization handler.
							return ((org.eclipse.uml2.uml.Class) source)
									.getInterfaceRealization(null,
											(Interface) target, false, true);
						} else if ((source instanceof Interface) && (target instanceof org.eclipse.uml2.uml.Class)) {
							return cl1.getGeneralization(UmlModelService
									.toClassifier((org.eclipse.uml2.uml.Class) target), true);
						} else if ((source instanceof Enumeration)
								&& (target instanceof Classifier)) {
							return ((Enumeration) source)
									.getGeneralization(
											(Classifier) target, true);
						} else {
							// Other combinations throw. For example, a Class source with an
							// Enumeration target matches none of the branches above.
							throw new UnsupportedOperationException(
									"Incompatibly types");
						}
					} else if (((source instanceof NamedElement))
							&& (target instanceof NamedElement)) {
						// A NamedElement pair under a handler that is not a Dependency falls
						// through to null.
						if (dependencyHandler.isAssignableFrom(getHandler())) {
							// Reuse an existing dependency to the same target
							EList<Dependency> deps = ((NamedElement) source).getClientDependencies();
							for (Dependency dep : deps) {
								if (dep.getTargets().contains(target)) {
									return dep;
								}
							}

							// The new dependency is created from the handler, so its type follows
							// the handler. Any failure is wrapped in RuntimeException, including a
							// source with no nearest package.
							try {
								Dependency dep = (Dependency) this.getHandler()
										.newInstance();
								dep.getClients().add((NamedElement) source);
								dep.getSuppliers().add((NamedElement) target);
								((NamedElement) source).getNearestPackage().getPackagedElements().add(dep);
								return dep;
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}
					}
					}
				} else if (targetHolder instanceof NullState) {
					// Without the SIMPLE option, a NullState target yields null.
					if (options.isSet(EvaluationOptions.SIMPLE)) {
						NullState nullState = (NullState) targetHolder;
						if (nullState.isNull()) {
							return NULL_OBJECT;
						} else {
							// A class with a single generalization gives that one
							if ((source instanceof org.eclipse.uml2.uml.Class)
									&& generalizationHandler.equals(getHandler())
									&& (((org.eclipse.uml2.uml.Class) source)
											.getGeneralizations().size() == 1)) {
								// Only a Class with exactly one generalization returns it. Zero or
								// several give null.
								return ((org.eclipse.uml2.uml.Class) source)
										.getGeneralizations().get(0);
							}
						}
					}
				} else {
					// Target holders other than ObjectValue and NullState throw.
					throw new UnsupportedOperationException("Can not handle target of type \"" + targetHolder.getClass().getName() + "\".");
				}
			}

			return null;
		}

		/**
		 * Also registers the source as the namespace.
		 */
		@Override
		public boolean putParameter(final String name, final Object value) {
			// The namespace entry is stored before the source itself, and the result returned is
			// that of the source put.
			if (RelationMapper.SOURCE_KEY.equals(name)) {
				super.putParameter(ValueMapping.NAMESPACE_KEY, value);
			}
			return super.putParameter(name, value);
		}

		@Override
		public boolean acceptsParameter(final String name) {
			if (RelationMapper.SOURCE_KEY.equals(name) || RelationMapper.TARGET_KEY.equals(name)
					|| RelationMapper.CONTRACT_KEY.equals(name) || RelationMapper.GENERAL_KEY.equals(name)
					|| ValueMapping.CONTAINER_KEY.equals(name) || ValueMapping.NAMESPACE_KEY.equals(name)) {
				return true;
			} else {
				return false;
			}
		}
	}

	public RelationMapper() {
		super(DirectedRelationship.class.getName(), true);

		// All handlers are resolved once here. A ClassNotFoundException makes construction fail
		// with a RuntimeException.
		FeatureAccessModule module = this.getFeatureAccessModule();

		try {
            realizationHandler = module.getClassHandler(InterfaceRealization.class.getName());
            generalizationHandler = module.getClassHandler(Generalization.class.getName());
			dependencyHandler = module.getClassHandler(Dependency.class
					.getName());
            interfaceHandler = module.getClassHandler(Interface.class.getName());
            classHandler2 = module.getClassHandler(org.eclipse.uml2.uml.Class.class.getName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

	/**
	 * @see ValueMapping#createAccess(ClassHandler,
	 *      Variable, InfoNode)
	 */
    @Override
    public Object createAccess(final ClassHandler handler, final Variable variable, final InfoNode info) {
		// Each call gets its own resolver, so parameters gathered for one access stay separate
		// from those of another.
		return new RelationResolver(handler);
    }

}
