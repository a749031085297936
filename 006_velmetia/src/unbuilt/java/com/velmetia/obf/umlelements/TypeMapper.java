package com.velmetia.obf.umlelements;

import com.velmetia.codegen.util.CodegenUtil;
import com.velmetia.features.ClassHandler;
import com.velmetia.obf.adapters.NamespaceTypeAdapter;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.emf.EClassHandler;
import com.velmetia.obf.matching.ReverseMessage;
import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.packages.PackageUtils;
import com.velmetia.obf.registry.ModelRegistry;
import com.velmetia.obf.services.Lookups;
import com.velmetia.obf.services.UmlModelService;
import com.velmetia.values.StringValue;

import java.util.Collection;
import java.util.Iterator;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.util.UMLUtil;

/**
 * Implementation of {@link ValueMapping} to map types, i.e. {@link Type}s, to objects,
 * which are subtypes.
 */
public class TypeMapper extends ClassHandlerMatcher {

    /**
     * Key to identify a qualified name of a type.
     */
    public static final String QNAME_KEY = "@qname";

    /**
     * A handler to be able to avoid associations.
     */
    private final ClassHandler associationHandler;

    /**
     * Resolves a type by its name, looking it up in its container or in the model and creating
     * it, if allowed.
     * 
     */
	public final class TypeResolver extends AbstractMarkedBuilder {

		/**
		 * The handler sets which kind of type is looked up and which EClass is created when
		 * nothing is found.
		 */
		private TypeResolver(final ClassHandler handler) {
			super(handler);
		}
        
		@Override
		protected Object build(final InfoNode infoNode, final EvaluationOptions options, final Diagnostics diagnostics) {
			// The name must arrive as a StringValue; any other value, or none at all, yields null.
			Object nameValue = this.getParameters().get(ValueMapping.NAME_KEY);
			if (nameValue instanceof StringValue) {
				String stringValue = ((StringValue) nameValue).getStringValue();
				ObjectValue objectRef = (ObjectValue) this.getParameters().get(ValueMapping.CONTAINER_KEY);
				if (objectRef != null) {
					// With a container, nothing is resolved or created unless CREATE_CLASSES is
					// enabled, and an abstract handler always yields null.
					if (!options.isEnabled(EvaluationOptions.CREATE_CLASSES)) {
						return null;
					} else if (this.getHandler().isAbstract()) {
						return null;
					} else {
						Object object = objectRef.getValue();
    					// Only packages and classifiers are searched as containers; any other
    					// container object falls through to the container-less resolution below.
    					if ((object instanceof org.eclipse.uml2.uml.Package) || (object instanceof Classifier)) {
    						// Structure nesting
    						Namespace namespace = (Namespace) object;
							NamespaceTypeAdapter namespaceTypeAdapter = (NamespaceTypeAdapter) Lookups.adapt(namespace, NamespaceTypeAdapter.class, NamespaceTypeAdapter.class);
							Object result = namespaceTypeAdapter.findType(stringValue);
							CodegenUtil util = ModelRegistry.getInstance().getUtil();
							// Search in RE'd enumerations
							row: 
							if(namespace instanceof Enumeration) {
								// Nested classifiers of enumerations are kept by CodegenUtil, not
								// in the UML model. The first name match there replaces the
								// adapter's result.
								for(Classifier literal : util.getNestedClassifiers((Enumeration)namespace, false)) {
									if(stringValue.equals(literal.getName())) {
										result = literal;
										break row;
									}
								}
							}
							if(result == null && namespace instanceof Classifier) {
								// An inner class of a classifier - look it up in the model and nest it.
								String qname = namespace.getQualifiedName()+"::"+stringValue;
								// Drops the root segment so the name is relative to the root
								// package, e.g. "Root::pkg::Outer::Inner" becomes
								// "pkg::Outer::Inner".
								qname = qname.substring(qname.indexOf("::")+"::".length());
								// With create=false a miss leaves result null and falls through to
								// createType. A hit is added to this classifier's nested
								// classifiers, which moves it from any former EMF container.
								result = resolveType((Classifier)namespace, qname, this.getHandler(), PackageUtils.getRootPackage((Classifier)namespace), false);
								if(result != null) {
									if (namespace instanceof org.eclipse.uml2.uml.Class) {
										((org.eclipse.uml2.uml.Class)namespace).getNestedClassifiers().add((Classifier)result);
									} else if(namespace instanceof Interface) {
										((Interface)namespace).getNestedClassifiers().add((Classifier)result);
									} else if(namespace instanceof Enumeration) {
										util.getNestedClassifiers((Enumeration)namespace, true).add((Classifier)result);
									}
								}
							}
    						if (result != null) {
    							try {
									ClassHandler classHandler = this.getHandler().getFeatureAccessModule().getClassHandler(result);
									// A compatible result is returned as is, and a Type under an
									// EClassHandler is converted to that EClass. Otherwise a
									// diagnostic is reported and the mismatched result is still
									// returned.
									if (this.getHandler().isAssignableFrom(classHandler)) {
										return result;
									} else if ((result instanceof Type)
											&& (this.getHandler() instanceof EClassHandler)) {
										return UmlModelService.convertType(
												(Type) result,
												((EClassHandler) this.getHandler())
														.getEClass());
									} else {
										diagnostics
												.getReporter()
												.report(ReverseMessage.COULD_NOT_CHANGE_TYPE,
														new Object[] {
																classHandler,
																this.getHandler(),
																stringValue });
									}
    								return result;
								} catch (ClassNotFoundException e) {
									// A handler lookup failure is rethrown unchecked and aborts
									// the build.
									throw new RuntimeException("Classloader problems?!", e);
								}
    						}

    						// Nothing was found, so the type is created directly in the container.
    						// Classifiers other than classes, interfaces and enumerations make
    						// createType throw.
    						result = createType(namespace, stringValue, this.getHandler());

    						// Only types created in a package, with a source reference, get the
    						// Reference stereotype; types nested in a classifier stay unmarked.
    						if (infoNode.getSourceRef() != null && !(object instanceof Classifier)) {
    						    // Reference to a type, that is not to a Classifier of
								// the own model, so mark it as such.
                                Stereotype ref = ((Type)result).getApplicableStereotype("UMLLabProfile::Reference");
                            	((Type)result).applyStereotype(ref);
    						}

							return result;
						}
					}
				}

				// Without a container, resolve the type relative to the current classifier.
				if (!options.isEnabled(EvaluationOptions.CREATE_CLASSES)) {
					return null;
				} else {
					// Container-less resolution needs a current classifier inside a root package;
					// otherwise the result is null.
					Classifier classifier = this.getClassifier();
					if (classifier != null) {
						org.eclipse.uml2.uml.Package rootPackage = PackageUtils.getRootPackage(classifier);
						if (rootPackage == null) {
							return null;
						} else {
							// "void" maps to NULL_OBJECT, so no type named "void" is ever looked
							// up or created.
							if ("void".equals(stringValue)) {
								return NULL_OBJECT;
							} else {
								// findOwnedType only resolves simple names; a qualified name
								// always misses here and goes on to resolveType.
								Type result = findOwnedType(stringValue, rootPackage);
								if (result != null) {
									return result;
								} else {
									// Without SEARCH_CLASSES, a name the root package does not own
									// yields null even when CREATE_CLASSES is on.
									if (options.isEnabled(EvaluationOptions.SEARCH_CLASSES)) {
										// Try to search the possible parent nodes - check whether they
										// created an instance.
										StringValue qname = (StringValue) this.getParameters().get(TypeMapper.QNAME_KEY);

										// Only for a simple name: the nearest ancestor node whose
										// classifier has the same name wins, so a reference to an
										// enclosing classifier under construction reuses it.
										if (qname == null) {
											for (InfoNode node = infoNode; node != null; node = node
													.getParent()) {
												EObject object = node.getEObject();
												if ((object instanceof Classifier)
														&& stringValue.equals(((Classifier) object).getName())) {
													return object;
												}
											}
										}

										// A given qualified name takes precedence. create=true
										// means a missing type is created and stereotyped as a
										// Reference.
										String qualifiedName = ((qname == null) ? stringValue : qname.getStringValue());
										return resolveType(classifier, qualifiedName, this.getHandler(), rootPackage, true);
									} else {
										return null;
									}
								}
							}
						}
					} else {
						return null;
					}
				}
			} else {
				return null;
			}
		}
        
		/**
		 * Ignores the handler of {@code StructuredClassifier}.
		 */
		@Override
		public void setHandler(final ClassHandler handler) {
			// The StructuredClassifier handler is ignored, so the previously set handler stays in
			// effect.
			if ((UmlModelService.getBaseUri() + "#//StructuredClassifier").equals(handler.getName())) {
				return;
			} else {
				super.setHandler(handler);
			}
		}

		@Override
		protected boolean isDelegable() {
			return false;
		}

		@Override
		public boolean acceptsParameter(final String parameterName) {
			if (ValueMapping.NAME_KEY.equals(parameterName) || ValueMapping.CONTAINER_KEY.equals(parameterName)
					|| ValueMapping.NAMESPACE_KEY.equals(parameterName)
					|| TypeMapper.QNAME_KEY.equals(parameterName)) {
				return true;
			} else {
				return false;
			}
		}
	}

    public TypeMapper() {
        super(Type.class.getName(), true);
        try {
            // A missing Association class makes construction fail with an unchecked exception.
            this.associationHandler = this.getFeatureAccessModule().getClassHandler(Association.class.getName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @see ValueMapping#createAccess(ClassHandler, Variable, InfoNode)
     */
    @Override
    public Object createAccess(final ClassHandler handler, final Variable variable, final InfoNode info) {
		return new TypeResolver(handler);
    }

    @Override
    public boolean accepts(final ClassHandler handler) {
        if (!super.accepts(handler)) {
            return false;
        } else {
            // Association is a UML Type, so it would pass the superclass check; it is rejected
            // here explicitly.
            if (this.associationHandler.isAssignableFrom(handler)) {
                // Skip associations
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Gets the qualified name of the package relative to its root package.
     * 
     * @param pkg the package
     * @return the name of the local package or {@code null}, if the package is its own root package
     */
    public String getLocalPackageName(final org.eclipse.uml2.uml.Package pkg) {
        if (pkg.equals(PackageUtils.getRootPackage(pkg))) {
            return null;
        } else {
            String qname = pkg.getQualifiedName();
            if (qname != null) {
                // E.g. "Root::a::b" becomes "a::b".
                qname = qname.substring(qname.indexOf("::") + "::".length());
            }
            return qname;
        }
    }
    
    /**
     * Creates a type contained in the namespace.
     * 
     * @param namespace to create contained type
     * @param fullName of type
     * @param handler to get eClass to create from
     * @return new type
     */
    private Type createType(final Namespace namespace, final String fullName, final ClassHandler handler) {
        // The handler must be an EClassHandler; the cast fails otherwise.
        EClass eClass = ((EClassHandler)handler).getEClass();
        Type result;
        if (namespace instanceof org.eclipse.uml2.uml.Package) {
            result = ((org.eclipse.uml2.uml.Package)namespace).createOwnedType(fullName, eClass);
        } else if(namespace instanceof org.eclipse.uml2.uml.Class) {
            result = ((org.eclipse.uml2.uml.Class)namespace).createNestedClassifier(fullName, eClass);
        } else if(namespace instanceof Interface) {
            result = ((Interface)namespace).createNestedClassifier(fullName, eClass);
		} else if (namespace instanceof Enumeration) {
			// Nested classifiers of enumerations are kept by the code generation utility
			Classifier classifier = (Classifier) UMLFactory.eINSTANCE.create(eClass);
			// The new classifier is not contained by the enumeration; it lives only in the code
			// generation utility's list.
			classifier.setName(fullName);
			ModelRegistry.getInstance().getUtil().getNestedClassifiers((Enumeration)namespace, true).add(classifier);
			result = classifier;
		} else {
			// Other namespace kinds throw, naming the parent's metaclass, the EClass and the type
			// name.
			String parentType = namespace.eClass().getName();
			String name = eClass.getName();
			String info = "Unsupported parent '" + parentType + "' for "
					+ name + " '" + fullName + "'";
			throw new UnsupportedOperationException(info);
		}

        return result;
	}

    /**
     * Finds a type by its name, qualified relative to the root package. An unnamed root package
     * gets a default name first.
     * 
     * @param fullName the name of the type relative to the root package
     * @param rootPackage the root package
     * @return the type, if it was found
     */
    private Type findNamedType(final String fullName, final org.eclipse.uml2.uml.Package rootPackage) {
		String rootName = rootPackage.getName();
		// An unnamed root package is renamed in the model itself, so the lookup name has a prefix,
		// e.g. "Reverse Engineered Project::a::B".
		if (rootName == null || rootName.length() == 0) {
			rootPackage.setName("Reverse Engineered Project");
		}
		String findName = rootPackage.getName() + "::" + fullName;

		Resource resource = rootPackage.eResource();

		Collection< ? extends NamedElement> findNamedElements = UMLUtil.findNamedElements(resource,
				findName);

		// Non-type elements with the same qualified name, such as packages, are skipped; the first
		// Type wins.
		for (Iterator it = findNamedElements.iterator(); it.hasNext();) {
			Object x = it.next();
			if (x instanceof Type) {
				return (Type) x;
			}
		}

		return null;
	}

    /**
     * Resolves a simple or qualified name to a type, relative to the element.
     * 
     * @param element the element referring to the name
     * @param fullName the name to resolve
     * @param handler to get eClass to create from
     * @param rootPackage the root package for qualified names
     * @param create whether a missing type is created
     * @return the resolved or created type or {@code null}
     */
    private Type resolveType(final Classifier element, String fullName, ClassHandler handler, org.eclipse.uml2.uml.Package rootPackage, final boolean create) {
		Namespace namespace;
		String nameTmp = fullName;

		// A simple name is tried in order: a member of the element, then a type in its package (or
		// nearest package), then the enumeration's nested classifiers.
		if ((fullName.contains("::") == false)) {
			NamedElement option = element.getMember(fullName);
			
			if (option instanceof Type) {
				return (Type) option;
			} else {
				namespace = element.getPackage();

				if (namespace == null) {
					namespace = element.getNearestPackage();
				}
			}

			option = namespace.getMember(fullName, false, UMLPackage.Literals.TYPE);

			if (option != null) {
				return (Type) option;
			}
			
			// Search in RE'd enumerations:
			if(element instanceof Enumeration) {
				CodegenUtil util = ModelRegistry.getInstance().getUtil();
				for(Classifier literal : util.getNestedClassifiers((Enumeration)element, false)) {
					if(fullName.equals(literal.getName())) {
					    return literal;
					}
				}
			}
		} else {
    		// A qualified name is first looked up as a whole.
    		Type resolvedType = findNamedType(fullName, rootPackage);

    		if (resolvedType != null) {
    			return resolvedType;
    		}

    		namespace = rootPackage;
    		// E.g. "a::b::C" gives type name "C" and path "a::b". The loop walks "a", then "b",
    		// creating missing packages.
    		int index = fullName.lastIndexOf("::");
    		nameTmp = fullName.substring(index + "::".length());
    		fullName = fullName.substring(0, index);

    		do {
    			index = fullName.indexOf("::");
    			Namespace resolvedNamespace = findOrCreateNamespace(namespace, (index == -1) ? fullName : fullName.substring(0, index));
    			if (resolvedNamespace == null) {
					// A segment that cannot be resolved is folded back into the type name. E.g. if
					// "b" is missing under classifier "a", the type "b::C" is created in "a".
					nameTmp = fullName + "::" + nameTmp;
					break;
    			}
    			namespace = resolvedNamespace;
    			fullName = (index == -1) ? "" : fullName.substring(index + "::".length());
    		} while (fullName.length() != 0);
		}

		// Create the type and mark it as a reference
		if (create) {
		    // Reached only on a miss. createType throws for namespaces it does not support.
		    Type result = createType (namespace, nameTmp, handler);
		    // Every type created here is marked with the Reference stereotype.
		    Stereotype ref = result.getApplicableStereotype("UMLLabProfile::Reference");
		    result.applyStereotype(ref);
		    return result;
		} else {
		    return null;
		}
	}

    /**
     * Finds a child {@link Namespace} of the owner; a package owner gets a new child package, if no such child
     * exists.
     * 
     * @param owner the owner
     * @param name the "short name" of the child
     * @return the existing or newly created child instance or {@code null}
     */
    private Namespace findOrCreateNamespace(final Namespace owner, final String name) {
		// Existing member namespaces and enumeration nested classifiers are reused. Only a package
		// owner gets a new child package; any other owner yields null.
		NamedElement namedElement = owner.getMember(name);
		if ((namedElement != null) && (namedElement instanceof Namespace)) {
			return (Namespace) namedElement;
		} else {
			// Search in RE'd enumerations:
			if (owner instanceof Enumeration) {
				CodegenUtil util = ModelRegistry.getInstance().getUtil();
				for (Classifier literal : util.getNestedClassifiers((Enumeration)owner, false)) {
					if (name.equals(literal.getName())) {
						return literal;
					}
				}
			}
		}

        if (owner instanceof org.eclipse.uml2.uml.Package) {
            org.eclipse.uml2.uml.Package parent = (org.eclipse.uml2.uml.Package)owner;
            org.eclipse.uml2.uml.Package child = UMLFactory.eINSTANCE.createPackage();
            child.setName(name);

            parent.getPackagedElements().add(child);

            return child;
        } else {
            return null;
        }
    }
    
	/**
	 * Finds the specified type in the owned types of the specified package.
	 * 
	 * @param fullName of type
	 * @param UMLPackage to search in
	 * @return type if found
	 */
	public static Type findOwnedType (String fullName, org.eclipse.uml2.uml.Package UMLPackage) {
		// Qualified names are never found here. The local resolver is asked before the shared one.
		if (fullName.indexOf ("::") < 0) {
			Type result = UmlModelService.getResolver().resolveLocal (UMLPackage).getOwnedType (fullName);

			if (result != null) {
				return result;
			} else {
				result = UmlModelService.getResolver().resolveShared (UMLPackage).getOwnedType (fullName);

				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}
	
}
