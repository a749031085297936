/*
 * Maps the results of parsing source files onto a UML model. Each matched file becomes an InfoNode
 * whose bindings and assignments are applied to the model phase by phase, and the names of
 * referenced classifiers are resolved between two passes. resolvePackage picks one of four file
 * states: when new files may be created it maps straight into the live model; otherwise it maps
 * and generates on a temporary copy, pairs the copy's elements with the originals by a similarity
 * metric, destroys originals that lost their counterpart and then maps again into the live model.
 * Every pass runs inside a transaction whose pre-commit listener records added and removed objects
 * in the shared ResolverContext. finalizeNode and reportLayout then walk the node tree to report
 * what was left unprocessed and to pass layout information on.
 */
package com.velmetia.obf.matching;

import com.velmetia.features.Adornment;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.ReferenceHandler;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.ast.Loop;
import com.velmetia.ast.Method;
import com.velmetia.ast.Composite;
import com.velmetia.ast.Or;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.ast.EqualsOperator;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.BinaryExpression;
import com.velmetia.ast.Conjunction;
import com.velmetia.obf.handlers.DefaultActionHandler;
import com.velmetia.obf.handlers.EObjectVisitor;
import com.velmetia.obf.handlers.AbstractHandler;
import com.velmetia.obf.handlers.MarkerHandler;
import com.velmetia.obf.handlers.MarkerHandler2;
import com.velmetia.obf.handlers.SetHandler;
import com.velmetia.obf.settings.ReversePreferences;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.adapters.FragmentLayout;
import com.velmetia.obf.frontend.AlwaysMatchResult;
import com.velmetia.obf.frontend.FrontendResult;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.mapping.FeatureBinding;
import com.velmetia.obf.matching.QualifiedNameResolver.Match;
import com.velmetia.obf.unknown.UnknownClass;
import com.velmetia.obf.unknown.UnknownField;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.resource.FileModel;
import com.velmetia.obf.layout.LayoutKey;
import com.velmetia.layout.LayoutSnapshotProcessor;
import com.velmetia.obf.layout.LayoutHandler;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.codegen.core.CodeWritingManager;
import com.velmetia.editing.TransactionUtils;
import org.eclipse.uml2.uml.util.UMLUtil;
import com.velmetia.emf.util.DelegatingResourceSet;
import com.velmetia.emf.util.UmlLabUtil;
import com.velmetia.obf.jz.StereotypeClassHandler;
import com.velmetia.features.error.InvocationException;
import com.velmetia.obf.ecore.EcoreFieldHandler;
import com.velmetia.obf.ecore.ModelAnnotation;
import com.velmetia.obf.emf.ContainmentHandler;
import com.velmetia.obf.plugin.Activator;
import com.velmetia.codegen.observed.ObservedFolders;
import com.velmetia.obf.evaluator.EvaluationException;
import com.velmetia.obf.assignment.AssignmentMap;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.assignment.ListAssignment;
import com.velmetia.obf.assignment.SingleAssignment;
import com.velmetia.obf.assignment.CompositeAssignment;
import com.velmetia.obf.expression.ConditionExpression;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.SingleVariableAccess;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.BooleanValue;
import com.velmetia.obf.lattice.NullValue;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.cfg.Resolver;
import com.velmetia.expressions.ExpressionCache;
import com.velmetia.expressions.Literal;
import com.velmetia.logic.RuleEngine2;
import com.velmetia.logic.MatchException;
import com.velmetia.logic.TriState;
import com.velmetia.uml.mapping.ElementBinding;
import com.velmetia.obf.bindings.CascadingBinding;
import com.velmetia.uml.mapping.DelegatingBinding;
import com.velmetia.uml.mapping.HandlerFactory;
import com.velmetia.uml.mapping.TypeResolver.TypeHandler;
import com.velmetia.codegen.util.MemberFragmentTupleWrapper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.compare.FactoryException;
import org.eclipse.emf.compare.match.engine.AbstractSimilarityChecker;
import org.eclipse.emf.compare.match.engine.GenericMatchEngine;
import org.eclipse.emf.compare.match.engine.MatchSettings;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.eclipse.emf.transaction.NotificationFilter;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.TransactionalEditingDomainImpl;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.Enumeration;
import org.eclipse.uml2.uml.Interface;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.ProfileApplication;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * This class is responsible for connecting class diagrams with code.
 */

public class ModelMapper extends AbstractTypeNameResolver {

	/**
	 * This enumeration indicates the state of the selection.
	 *
	 */
	private enum FileState {
		/**
		 * Some of the selected files are already known to the model.
		 */
		EXISTING_FILES(false),
		/**
		 * The model knows no files, but it is not empty.
		 */
		POTENTIALLY_EXISTING_FILES(false),
		/**
		 * None of the selected files is known, but the model already knows other files.
		 */
		ADDITIONAL_NEW_FILES(true),
		/**
		 * The model does not contain any actual elements.
		 */
		EMPTY_MODEL(true);
		
		/**
		 * Set per constant: true for ADDITIONAL_NEW_FILES and EMPTY_MODEL, false for the other
		 * two.
		 */
		private final boolean creatable;

		private FileState(boolean creatable) {
			this.creatable = creatable;
		}
		
		/**
		 * When true, resolvePackage maps the files directly into the live model. When false, it
		 * first maps onto a temporary copy and matches the result against the original elements.
		 */
		public boolean allowsNewFiles() {
			return creatable;
		}
	}
	
	/**
	 * Preferences read from the plugin singleton once, when the mapper is constructed.
	 */
	protected final ReversePreferences handlerCache = ReversePlugin.getInstance().getPreferences();
	/**
	 * Handler for the eContainer method of EObject's class handler. expandFeatures appends it to a
	 * feature chain that ends in the owner feature, so that resolveContainer can recognise such
	 * chains by the name "eContainer".
	 */
	private final FeatureHandler containerGetter;
	/**
	 * Name resolver used by assignClassifiers. The constructor installs a composite of five
	 * resolvers, and setStrategies can replace it before the next resolve pass.
	 */
	private QualifiedNameResolver strategies2;
	
	/**
	 * Creates a new instance and initializes the {@link QualifiedNameResolver}.
	 */
	public ModelMapper() {
		FeatureAccessModule module = Activator.getDefault().getFeatureAccessModule();
		try {
			// Any failure looking up the eContainer handler becomes a RuntimeException, so no
			// mapper exists without containerGetter.
			containerGetter = module.getClassHandlerForType(EcorePackage.Literals.EOBJECT).getMethod("eContainer", new String[0]);
		} catch (Exception e) {
			throw new RuntimeException("Classloader problems", e);
		}
		// The five resolvers are appended to the composite's list in this order; reordering these
		// lines changes the order in that list.
		CompositeResolver resolver = new CompositeResolver();
		resolver.getResolvers().add(new TypeNameResolver());
		resolver.getResolvers().add(new QualifiedNameMatcher());
		resolver.getResolvers().add(new WildcardNameMatcher());
		resolver.getResolvers().add(new ClassifierNameSearch());
		resolver.getResolvers().add(new SeparatorNameMatcher());
		
		strategies2 = resolver;
	}
	
	/**
	 * Gets the {@link QualifiedNameResolver} scheduled for processing.
	 */
	public QualifiedNameResolver getStrategies() {
		return strategies2;
	}
	
	/**
	 * Sets the {@link QualifiedNameResolver} to be processed.
	 */
	public void setStrategies(QualifiedNameResolver strategies) {
		// Takes effect on the next assignClassifiers call. The resolver must not be null there,
		// because its resolve method is called without a check.
		strategies2 = strategies;
	}
	
	/**
	 * Maps the frontend results onto the package, either directly into the live model or through a
	 * temporary copy whose changes are matched back onto the original elements, depending on
	 * FileState. processBodies is passed on to finalizeNode at the end. A canceled monitor ends
	 * the method early; in the copy branch the temporary resource and its editing domain are torn
	 * down first.
	 */
	@Override
	public void resolvePackage(Package pkg, List<? extends FrontendResult> contents,
			ErrorReporter reporter, boolean processBodies, IProgressMonitor monitor) {
		// ensure that the package has a name
		if( pkg.getName() == null || pkg.getName().length() == 0 ) {
			// An unnamed or empty-named package gets a fixed name before anything is mapped into
			// it.
			pkg.setName("ReverseEngineeredProject");
		}
		
		final CodegenPlugin appServices = CodegenPlugin.getDefault();
		final CodeWritingManager registry = appServices.getCodeWritingManager();
		final ObservedFolders elementResolver = appServices.getGenerationRegistry();
		// Generator for the package. It is used to find elements by file path for always-matching
		// results and, later, to drop the layout keys of remapped nodes.
		final LayoutHandler<?> layoutContext = appServices.getGeneratorFor((EObject) pkg);
		
		// collect the selected files that are already known to the model
		Collection<IFile> files = registry.getFiles(pkg);
		// existingFiles collects selected files that are already registered for the package;
		// fileObjects collects the model elements belonging to always-matching results. Both are
		// linked sets, so the order of the contents list is kept.
		final Set<IFile> existingFiles = new LinkedHashSet<IFile>();
		final Set<EObject> fileObjects = new LinkedHashSet<EObject>();
		
		
		// Only matching results whose reader adapts to an IFile count. An AlwaysMatchResult
		// contributes the element found by its workspace path, with backslashes turned into
		// forward slashes, falling back to the generation registry lookup with index 0. Any other
		// result contributes its file only if the package already knows it.
		for( FrontendResult fres: contents ) {
			if( fres.isMatch() ) {
				FileModel target = fres.getTarget().getReader();
					if( target != null ) {
					Object adapter = target.getAdapter(IFile.class);
					if( adapter instanceof IFile ) {
						IFile file = (IFile) adapter;
						if( fres instanceof AlwaysMatchResult ) {
							EObject element = layoutContext.findElement(pkg, file.getFullPath().toString().replaceAll("\\\\", "/"));
							if( element == null ) {
								element = elementResolver.findElement(file,0,pkg);
							}
							if( element != null ) {
								fileObjects.add(element);
							}
						} else if( files.contains(file) ) {
							existingFiles.add(file);
						}
					}
				}
			}
		}
		// Example: if one selected file is already registered, existingFiles is non-empty and the
		// state is EXISTING_FILES, which takes the temporary-copy branch below.
		FileState fileState = determineFileState(pkg, files, existingFiles, fileObjects);
		
		ResolverContext context = null;
		// For ADDITIONAL_NEW_FILES and EMPTY_MODEL the node tree is resolved against the live
		// package through the shared editing domain. A null context means the monitor was
		// canceled, so nothing else runs.
		if( fileState.allowsNewFiles() ) {
			context = createRunContext(pkg, contents, reporter, monitor, TransactionUtils.getEditingDomain());
			if( context == null ) {
				return;
			}
		} else {
			// map the changes onto a temporary copy of the model first
			Resource resource = pkg.eResource();
			// The copy lives in a new resource with the original URI, inside a delegating resource
			// set that has its own editing domain. Mapping and generation therefore change only
			// the copy until the results are matched back.
			final Collection<EObject> copies = EcoreUtil.copyAll(resource.getContents());
			DelegatingResourceSet resourceSet = new DelegatingResourceSet(resource.getResourceSet());
			TransactionalEditingDomain domain = new TransactionalEditingDomainImpl.FactoryImpl().createEditingDomain(resourceSet);
			final Resource tempResource = resourceSet.createResource(resource.getURI());
			TransactionUtils.executeRunnable(domain, new Runnable() {
				
				@Override
				public void run() {
					tempResource.getContents().addAll(copies);
				}
			}, "Create temporary model-mapping resource");
			// pair the copied elements with their originals
			final Map<EObject, EObject> temporaryToOriginal = new LinkedHashMap<EObject, EObject>();
			final Map<EObject, EObject> originalToTemporary = new LinkedHashMap<EObject, EObject>();
			// The copy follows the containment structure of the originals, so walking both trees
			// in step pairs each copy with its original. For an AnyType original a message is
			// reported and the temporary iterator is not advanced.
			Iterator<EObject> oriIter = resource.getAllContents();
			Iterator<EObject> tempIter = tempResource.getAllContents();
			Package tempPkg = null;
			final Set<Element> removedElements = new LinkedHashSet<Element>();
			
			while( oriIter.hasNext() ) {
				EObject original = oriIter.next();
				if( original instanceof AnyType ) {
					reporter.report(ReverseMessage.ANY_TYPE_ELEMENT_FOUND, original);
					continue;
				}
				EObject temporary = tempIter.next();
				if( original == pkg ) {
					tempPkg = (Package) temporary;
				}
				// temporaryToOriginal holds every pair. The reverse map holds only properties and
				// associations, the two kinds looked up from the original side when association
				// ends are re-owned below.
				temporaryToOriginal.put(temporary, original);
				if( temporary instanceof org.eclipse.uml2.uml.Property|| temporary instanceof Association ) {
					originalToTemporary.put(original, temporary);
				}
				// Elements of always-matching files are destroyed in the copy before mapping, so
				// the mapping recreates them and their copies end up among the vanished sources
				// below.
				if( fileObjects.contains(original) ) {
					// this element corresponds to a processed file and is recreated
					removedElements.add((Element) temporary);
				}
				
			}
			
			if( ! removedElements.isEmpty() ) {
					TransactionUtils.executeRunnable(domain, new Runnable(){
						public void run() {
							for( Element element: removedElements ) {
								element.destroy();
							}
						}
					}, "Remove element because file was deleted.");
			}

			// The mapping runs on the copied package in the temporary domain. On cancel, the
			// temporary resource is unloaded, removed from its set and disconnected, and the
			// domain is disposed, in the same order as after a normal run.
			context = createRunContext(tempPkg, contents, reporter, monitor, domain);
			if( context == null ) {
				tempResource.unload();
				resourceSet.getResources().remove(tempResource);
				TransactionUtil.disconnectFromEditingDomain(tempResource);
				domain.dispose();
				return;
			}
			// Layout information of the created nodes is passed on before generation changes the
			// copy further.
			reportLayout(context.getOwner(), reporter);
			final Package p = tempPkg;
			final FileState fileState2 = fileState;
			executeWithListener(new Runnable() {
				@Override
				public void run() {
					// For POTENTIALLY_EXISTING_FILES, generateFiles receives a null file set; for
					// EXISTING_FILES it receives the selected known files. The listener records
					// whatever generation adds or removes in the context.
					Set<IFile> filez = fileState2 == FileState.POTENTIALLY_EXISTING_FILES ? null : existingFiles;
					appServices.getGenerator().generateFiles(p, filez, monitor, reporter);
				}
			}, context, domain, "Detect elements to delete.");
			// After this walk, sources holds copied elements that are no longer in the temporary
			// resource, and removed holds elements that were not part of the copy, that is,
			// elements created by mapping or generation.
			Set<EObject> sources = new LinkedHashSet<EObject>(temporaryToOriginal.keySet());
			Set<EObject> removed = new LinkedHashSet<EObject>();
			for( Iterator<EObject> iter = tempResource.getAllContents(); iter.hasNext(); ) {
				EObject next = iter.next();
				if( ! sources.remove(next) ) {
					// it is a newly created element
					removed.add(next);
				} else if( next instanceof Association ) {
					Association assoc = (Association) next;
					// A copied association that has lost a member end is put back into sources.
					// Its original is then treated as vanished and destroyed, unless a similar new
					// element claims it.
					if( assoc.getMemberEnds().size() < 2 ) {
						sources.add(assoc);
					}
				}
			}
			// The loop runs over a snapshot because sources is modified inside it. Take a vanished
			// copied property whose original is a class-owned end of an association. If the other
			// end exists, has not vanished and is not owned by the association, the original
			// property is moved into the association's owned ends with an empty name instead of
			// being destroyed. The association is kept by removing it from sources.
			for( EObject source: new ArrayList<EObject>(sources) ) {
				if( source instanceof Property ) {
					Property prop = (Property) temporaryToOriginal.get(source);
					Association assoc = prop.getAssociation();
					if( assoc != null && prop.eContainer() != assoc ) {
						Property otherEnd = prop.getOtherEnd();
						if( otherEnd == null || sources.contains(originalToTemporary.get(otherEnd)) || otherEnd.eContainer() == assoc ) {
							continue;
						}
						sources.remove(source);
						sources.remove(originalToTemporary.get(assoc));
						assoc.getOwnedEnds().add(prop);
						prop.setName("");
						temporaryToOriginal.remove(source);
					}
				}
			}
			// match the remaining old elements with the newly created ones
			Set<Property> changedProperties = new HashSet<Property>();
			// Similarity matching is needed only when there are both new elements and vanished
			// originals.
			if( ! removed.isEmpty() && ! sources.isEmpty()) {
				AbstractSimilarityChecker checker = new SimilarityMatchEngine().createChecker();
				try {
					// classOf puts classes, interfaces and enumerations into one CLASSIFIER
					// bucket, so a class that became an interface can still be compared with its
					// old version.
					Map<EClass, Set<EObject>> sourceClassMap = new LinkedHashMap<EClass, Set<EObject>>();
					for( EObject source: sources) {
						EClass clazz = classOf(source);
						Set<EObject> children = sourceClassMap.get(clazz);
						if( children == null ) {
							children = new LinkedHashSet<EObject>();
							sourceClassMap.put(clazz, children);
						}
						children.add(source);
					}
					Map<EObject, EObject> removedMap = new LinkedHashMap<EObject, EObject>();
					Iterator<EObject> iter = removed.iterator();
					// For each new element, the best vanished source in its bucket is searched.
					// The metric compares the new element with the source's original, not with the
					// copy. On a tie, the later source wins only if the current best is already
					// claimed in removedMap, which spreads equal scores over free sources.
					while( iter.hasNext() ) {
						EObject target = iter.next();
						double simi = 0.0;
						EObject simsrc = null;
						// search the source with the highest similarity
						EClass tclazz = classOf(target);
						Set<EObject> children = sourceClassMap.get(tclazz);
						if( children == null ) {
							continue;
						}
						for( EObject source: children ) {
							if( target instanceof Parameter ) {
								// return parameters cannot be mapped onto other parameters and vice versa
								ParameterDirectionKind sdir = ((Parameter) target).getDirection();
								Parameter origpar = (Parameter) temporaryToOriginal.get(source);
								ParameterDirectionKind odir = origpar.getDirection();
								
								// Example: a RETURN parameter is never compared with an IN
								// parameter, while IN and INOUT parameters may be paired.
								if( sdir != odir && (sdir == ParameterDirectionKind.RETURN_LITERAL || odir == ParameterDirectionKind.RETURN_LITERAL) ) {
									continue;
								}
							}
							if( target instanceof Classifier ) {
								// reference classes cannot be mapped onto normal classes
								Classifier cfier = (Classifier) target;
								// A new classifier carrying the reference stereotype is not paired
								// with an original that lacks it; the opposite pairing is allowed.
								if( cfier.getAppliedStereotype("UMLLabProfile::Reference") != null && 
									((Classifier) temporaryToOriginal.get(source)).getAppliedStereotype("UMLLabProfile::Reference") == null ) {
									continue;
								}
							}
							double val = checker.absoluteMetric(target, temporaryToOriginal.get(source));
							if( val > simi || (val == simi && simsrc != null && removedMap.get(simsrc) != null) ) {
								simi = val;
								simsrc = source;
							}
						}
						// Only scores above 0.3 count. If the chosen source already has a target,
						// the stored one is replaced only when its own score is lower: a stored
						// 0.5 gives way to 0.7, but a stored 0.8 stays. The losing target remains
						// in removed.
						if( simi > 0.3 ) {
							// keep the better of two targets for the same source
							EObject alt = removedMap.get(simsrc);
							if( alt != null ) {
								if( checker.absoluteMetric(alt, temporaryToOriginal.get(simsrc)) < simi ) {
									removedMap.put(simsrc, target);
								}
							} else {
								removedMap.put(simsrc, target);
							}
						}
					}
					for( Map.Entry<EObject, EObject> entry: removedMap.entrySet() ) {
						EObject source = entry.getKey();
						EObject target = entry.getValue();
						// Pairs from the shared classifier bucket whose exact classes differ, such
						// as a class and an interface, are not applied. For every other pair, the
						// new element takes over the original of its source, so updateElements and
						// applyMap later treat it as that original. Properties in
						// reference-stereotyped associations are remembered for cleanUpProperties.
						if( source.eClass() != target.eClass() ) {
							continue;
						}
						removed.remove(target);
						sources.remove(source);
						EObject old = temporaryToOriginal.get(source);
						temporaryToOriginal.put(target, old);
						if( source instanceof Property ) {
							Property prop = (Property) old;
							Association assoc = prop.getAssociation();
							if( assoc != null && assoc.getAppliedStereotype("UMLLabProfile::Reference") != null ) {
								changedProperties.add(prop);
							}
						}
					}
				} catch (FactoryException e) {
					throw new RuntimeException(e);
				}
			}
			// destroy all original elements that have no counterpart any more
			for( EObject source: sources ) {
				// Originals of all still unmatched sources are destroyed. For an operation, its
				// methods are destroyed first, over a copy of the list, because destroy changes
				// that list. Non-Element objects are only removed from their container. A null
				// original, left where an entry was removed earlier, is skipped.
				EObject old = temporaryToOriginal.remove(source);
				if( old instanceof Element) {
					if( old instanceof Operation ) {
						Operation oper = (Operation) old;
						for( Iterator<Behavior> iter2 = new ArrayList<Behavior>(oper.getMethods()).iterator(); iter2.hasNext(); ) {
							Behavior op = iter2.next();
							op.destroy();
						}
					}
					((Element) old).destroy();
				} else if( old != null ) {
					EcoreUtil.remove(old);
				}
			}
			// The generator receives the final temporary-to-original map, including the pairs
			// found by similarity.
			appServices.getGeneratorFor((EObject) tempPkg).updateElements(temporaryToOriginal);
			// Each child of the root node drops its layout key and is remapped through the same
			// map before the live pass.
			Iterator<InfoNode> iter2 = context.getOwner().childIterator();
			while( iter2.hasNext() ) {
				InfoNode node = iter2.next();
				layoutContext.removeKey(node.getReference());
				node.applyMap(temporaryToOriginal);
			}
			// Once the copy is torn down, the same node tree is resolved again, now in the shared
			// editing domain on the original model.
			context.reset();
			tempResource.unload();
			resourceSet.getResources().remove(tempResource);
			TransactionUtil.disconnectFromEditingDomain(tempResource);
			domain.dispose();
			resolveAll(context, TransactionUtils.getEditingDomain());
			if( monitor != null && monitor.isCanceled() ) {
				return;
			}
			// Reference-end properties matched above are added to the visited objects, so
			// cleanUpProperties also handles them.
			context.getVisitedObjects().addAll(changedProperties);
		}
		// clean up associations and set names
		cleanUpProperties(context);
		// Runs for both branches. In the copy branch, context is the one that was reset and
		// resolved again above.
		finalizeNode(context.getOwner(), processBodies, reporter);
	}
	
	/**
	 * Example: an Interface yields UMLPackage.Literals.CLASSIFIER, and a Property yields its own
	 * eClass.
	 */
	private EClass classOf(EObject source) {
		if( source instanceof org.eclipse.uml2.uml.Class ||
			source instanceof Interface ||
			source instanceof Enumeration ) {
			return UMLPackage.Literals.CLASSIFIER;
		}
		return source.eClass();
	}

	/**
	 * The checks run in order: any selected known file or always-matching element wins, then any
	 * file registered for the package, then emptiness of the package. Example: with no registered
	 * files and a package that owns only profile applications, the result is EMPTY_MODEL.
	 */
	private FileState determineFileState(Package pkg, Collection<IFile> files, Set<IFile> set, Set<EObject> fileObjects) {
		if( ! set.isEmpty() || ! fileObjects.isEmpty() ) {
			return FileState.EXISTING_FILES;
		}
		if( ! files.isEmpty() ) {
			return FileState.ADDITIONAL_NEW_FILES;
		}
		if( isEmptyModel(pkg) ) {
			return FileState.EMPTY_MODEL;
		}
		return FileState.POTENTIALLY_EXISTING_FILES;
	}

	/**
	 * Checks whether the package owns nothing but profile applications and element imports.
	 */
	private boolean isEmptyModel(Package pkg) {
		// A package with no owned elements also counts as empty.
		for (Element child: pkg.getOwnedElements()) {
			if (!(child instanceof ProfileApplication 
				|| child instanceof ElementImport)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Executes the runnable in the domain and records added and removed objects in the context.
	 */
	private void executeWithListener(Runnable runnable, final ResolverContext context, TransactionalEditingDomain domain, String description ) {
		// The filter passes only non-touch ADD, ADD_MANY, REMOVE and REMOVE_MANY notifications,
		// which is why the switch below can throw for any other event type.
		ResourceSetListenerImpl listener = new ResourceSetListenerImpl(
				NotificationFilter.NOT_TOUCH.and(NotificationFilter.createEventTypeFilter(Notification.REMOVE)
						.or(NotificationFilter.createEventTypeFilter(Notification.REMOVE_MANY))
						.or(NotificationFilter.createEventTypeFilter(Notification.ADD))
						.or(NotificationFilter.createEventTypeFilter(Notification.ADD_MANY)))) {
			
			// Pre-commit only: the listener receives the transaction's notifications before it
			// commits and no post-commit events.
			@Override
			public boolean isPrecommitOnly() {
				return true;
			}
			
			public Command transactionAboutToCommit(ResourceSetChangeEvent event) throws RollbackException {
				// added and removed are the context's visited and resolved sets, so their entries
				// persist across passes. An object removed and re-added in the same transaction
				// cancels out: REMOVE puts it into removed, and the later ADD takes it out again
				// without adding it to added.
				Set<EObject> added = context.getVisitedObjects();
				Set<EObject> removed = context.getResolvedObjects();
				
				Iterator<Notification> iter2 = event.getNotifications().iterator();
				while (iter2.hasNext()) {
					Notification notice = iter2.next();
					Object oldValue = notice.getOldValue();
					Object newValue = notice.getNewValue();
					switch( notice.getEventType() ) {
					case Notification.ADD:
						// A single ADD counts only when it has a feature, unlike ADD_MANY below.
						if (notice.getFeature() != null && newValue instanceof EObject) {
							if( ! removed.remove(newValue) ) {
								added.add((EObject) newValue);
							}
						}
						break;
					case Notification.REMOVE:
						if (oldValue instanceof EObject) {
							removed.add((EObject) oldValue);
						}
						break;
					case Notification.ADD_MANY:
						for( Object o: (Collection) newValue ) {
							if( o instanceof EObject ) {
								if( ! removed.remove(o) ) {
									added.add((EObject) o );
								}
							}
						}
						break;
					case Notification.REMOVE_MANY:
						for( Object o: (Collection) oldValue ) {
							if( o instanceof EObject ) {
								removed.add((EObject) o );
							}
						}
						break;
					default:
						throw new UnsupportedOperationException();
					}
				}
				return null;
			}
		};
		// The listener is removed in finally, so an exception from the runnable does not leave it
		// attached to the domain.
		domain.addResourceSetListener(listener);
		try {
			TransactionUtils.executeRunnable(domain, runnable, description);
		} finally {
			domain.removeResourceSetListener(listener);
		}
	}

	/**
	 * Maps the specified files onto the given model element.
	 * 
	 * @param root	the model element to map onto
	 * @param ffrs a list of changed files
	 * @param reporter the reporter to which errors are reported
	 * @param processBodies whether the nodes are finalized with their bodies
	 */
	@Override
	public void resolveElement(Element root,
			List<? extends FrontendResult> ffrs,
			ErrorReporter reporter, 
			boolean processBodies, 
			IProgressMonitor monitor) {
		// A null context means processing was canceled, in which case no node is finalized.
		ResolverContext context = createRunContext(root, ffrs, reporter, monitor, TransactionUtils.getEditingDomain());
		if( context != null ) {
			finalizeNode(context.getOwner(), processBodies, reporter);
		}
	}

	private ResolverContext createRunContext(Element owner, 
			List<? extends FrontendResult> ffrs, 
			ErrorReporter reporter, 
			IProgressMonitor monitor, final TransactionalEditingDomain domain) {
		// The root node has neither source nor name. Each matching result other than an
		// AlwaysMatchResult becomes a child labelled "this" under the given owner.
		InfoNode node = new InfoNode(null, null);
		Set<String> languages = new LinkedHashSet<String>();
		for( FrontendResult fres: ffrs ) {
			if( fres.isMatch() && ! (fres instanceof AlwaysMatchResult) ) {
				String language = fres.getDetails().getName();
				languages.add(language);
				node.addChild(new InfoNode(fres.getSource(), "this", owner, language, fres.getTarget()));
			}
		}
		// This runs only for a package owner with at least one mapped file. The new languages are
		// joined with the package's target languages and "JDTDisassembled" is dropped. The result
		// is written back unless exactly "java" remains: {java} is left untouched, while {java,
		// cpp} is stored.
		if (owner instanceof Package && ! languages.isEmpty()) {
			languages.addAll(UmlLabUtil.getInstance().getTargetLanguages((Package) owner));
			languages.remove("JDTDisassembled");
			if( languages.size() > 1 || languages.size() == 1 && ! "java".equals(languages.iterator().next()) ) {
				TransactionUtils.executeRunnable(domain, new Runnable() {
					
					@Override
					public void run() {
						UmlLabUtil.getInstance().setTargetLanguages((Package) owner, languages);
					}
				}, "Set target language");
			}
		}
		// Returns null when canceled, which callers treat as the end of processing.
		return resolveAll(new ResolverContext(reporter, monitor, node ), domain);
	}

	/**
	 * Applies the node tree of the context to the model in phases.
	 * 
	 * @return the context or <code>null</code>, if processing was canceled
	 */
	private ResolverContext resolveAll(ResolverContext context, TransactionalEditingDomain domain) {
		IProgressMonitor monitor = context.getMonitor();
		
		// The first pass runs up to CREATE_UNKNOWN_CLASSES, so that type handlers exist. Their
		// classifier names are then resolved and their class handlers fixed, and the second pass
		// continues from there up to FINISH. Cancellation is checked after each pass.
		resolveInPhases(LoadState.SIMPLE, LoadState.CREATE_UNKNOWN_CLASSES, context, domain);

		if( monitor != null && monitor.isCanceled() ) {
			return null;
		}
		
		// typeHandlers receives handlers without a classifier. requests, filemap, plainClfrs and
		// classImports are keyed by the classifier whose file requested the names.
		Set<TypeHandler> typeHandlers = new LinkedHashSet<TypeHandler>();
		Map<Classifier, String> requests = new LinkedHashMap<Classifier, String>();
		Map<Classifier, String> filemap = new LinkedHashMap<Classifier, String>();
		Map<Classifier, Map<String, Set<TypeHandler>>> plainClfrs = new LinkedHashMap<Classifier, Map<String, Set<TypeHandler>>>();
		Map<Classifier, Collection<String>> classImports = new LinkedHashMap<Classifier, Collection<String>>();
		collectAssignments(context.getOwner(), requests, filemap, typeHandlers, plainClfrs, classImports, context.getReporter());
		Map<String, Set<TypeHandler>> resolvedClfrs = assignClassifiers(requests, filemap, plainClfrs, classImports, context.getReporter());
		assignHandlers(typeHandlers, resolvedClfrs, context.getReporter());
		resolveInPhases(LoadState.CREATE_UNKNOWN_CLASSES, LoadState.FINISH, context, domain);
		if( monitor != null && monitor.isCanceled() ) {
			return null;
		}
		return context;
	}

	/**
	 * Returns the resolved classifier names with the type handlers assigned to them.
	 */
	private Map<String, Set<TypeHandler>> assignClassifiers(Map<Classifier, String> requests,
			Map<Classifier, String> sources, 
			Map<Classifier, Map<String, Set<TypeHandler>>> plainClfrs,
			Map<Classifier, Collection<String>> imports, 
			ErrorReporter reporter) {
		// Works in three steps. It gathers candidate matches per classifier and requested name,
		// with a confidence per candidate name; picks the best candidate per requested name; then
		// fixes the class handler and container of all type handlers of each picked name.
		QualifiedNameResolver strategies = getStrategies();
		Map<Classifier, Map<String, Set<Match>>> resolveClfrs = new LinkedHashMap<Classifier, Map<String, Set<Match>>>();
		Map<String, Map<String, Double>> accepted = new LinkedHashMap<String, Map<String, Double>>();
		Map<String, Classifier> exactMatches = new HashMap<String, Classifier>();
		Map<String, Double> prefixStore = new HashMap<String, Double>();
		for( Map.Entry<Classifier, Map<String, Set<TypeHandler>>> entry: plainClfrs.entrySet() ) {
			Classifier key1 = entry.getKey();
			Map<String, Set<TypeHandler>> value1 = entry.getValue();
			Collection<String> imported = imports.get(key1);
			if( imported == null ) {
				imported = Collections.emptyList();
			}
			Map<String, Set<Match>> res1 = resolveClfrs.get(key1);
			if( res1 == null ) {
				res1 = new LinkedHashMap<String, Set<Match>>();
				resolveClfrs.put(key1, res1);
			}
			String filename = requests.get(key1);
			String internName = sources.get(key1);
			// A classifier whose file the resolver does not accept is skipped entirely. The
			// resolver is reset after each accepted classifier, so its state does not carry over
			// to the next one.
			if( strategies.resolve(internName, filename, null, reporter) ) {
				for( Map.Entry<String, Set<TypeHandler>> entry2: value1.entrySet() ) {
					String key2 = entry2.getKey();
					List<Match> resolved = strategies.resolveCandidates(key1, key2, imported, null, reporter);
					Map<String, Double> resolutions = accepted.get(key2);
					Set<Match> res2 = res1.get(key2);
					if( res2 == null ) {
						res2 = new LinkedHashSet<Match>();
						res1.put(key2, res2);
					}
					if( resolutions == null ) {
						resolutions = new LinkedHashMap<String, Double>();
						accepted.put(key2, resolutions);
					}
					// The confidence of a candidate name is shared across classifiers that request
					// the same name. On first sighting it is 4 if a classifier with that name
					// exists in the model, otherwise the prefix score or 0; each further sighting
					// adds 0.1. Both caches store null results as well, so a failed lookup is not
					// repeated.
					for( Match resolution: resolved ) {
						String val = resolution.getName();
						Double confidence = resolutions.get(val);
						double conf;
						if( confidence == null ) {
							Classifier clazz = exactMatches.get(val);
							if( clazz == null && ! exactMatches.containsKey(val) ) {
								// search the model
								clazz = findClassifier(val, key1);
								exactMatches.put(val, clazz);
							}
							Double ssc = null;
							if( clazz == null ) {
								ssc = prefixStore.get(val);
								if( ssc == null && ! prefixStore.containsKey(val) ) {
									ssc = computeNameScore(val, key1);
									prefixStore.put(val, ssc);
								}
							}
							conf = clazz != null ? 4 : (ssc != null ? ssc.doubleValue() : 0);
						} else {
							conf = confidence.doubleValue() + 0.1;
						}
						resolutions.put(val, conf);
						res2.add(resolution);
					}
				}
				strategies.reset();
			}
		}
		// for each requested name, combine the candidate scores with the accepted confidences
		Map<String, Set<TypeHandler>> amounts = new LinkedHashMap<String, Set<TypeHandler>>();
		Map<String, EClass> clfrs = new LinkedHashMap<String, EClass>();
		for( Map.Entry<Classifier, Map<String, Set<TypeHandler>>> entry: plainClfrs.entrySet() ) {
			Classifier key1 = entry.getKey();
			Map<String, Set<TypeHandler>> value1 = entry.getValue();
			Map<String, Set<Match>> res1 = resolveClfrs.get(key1);
			for( Map.Entry<String, Set<TypeHandler>> entry2: value1.entrySet() ) {
				String key2 = entry2.getKey();
				Set<Match> resolved = res1.get(key2);
				if( resolved == null ) {
					continue;
				}
				Map<String, Double> acceptionMap = accepted.get(key2);
				Match found = null;
				// Each candidate's score is pulled towards its confidence: a score of 0.5 with
				// confidence 4 becomes (0.5 + 4) / 5 = 0.9, while a confidence of 0 leaves the
				// score unchanged. The highest score wins, and on ties the first candidate is
				// kept.
				for( Match res: resolved ) {
					Double acc = acceptionMap == null ? null : acceptionMap.get(res.getName());
					if( acc != null && acc.doubleValue() != 0.0 ) {
						res.score = (res.score + acc)/ (1.0 + acc);
					}
					if( found == null || found.score < res.score ) {
						found = res;
					}
				}
				if( found != null ) {
					String val2 = (found).getName();
					Set<TypeHandler> set = amounts.get(val2);
					if( set == null ) {
						set = new LinkedHashSet<TypeHandler>();
						amounts.put(val2, set);
					}
					set.addAll(entry2.getValue());
					EClass clazz2 = (found).getType();
					if( clazz2 != null ) {
						EClass clazz1 = clfrs.get(val2);
						// If the same name was given a different EClass before, the more
						// specialised one is kept: Classifier then Class keeps Class. Unrelated
						// types are reported, and the later type is stored.
						if( clazz1 != null && ! clazz1.isSuperTypeOf(clazz2) ) {
							// always use the more specialized type
							if( clazz2.isSuperTypeOf(clazz1) ) {
								clazz2 = clazz1;
							} else {
								reporter.report(ReverseMessage.CONFLICTING_WITH_EXISTING_CLASS, val2, clazz2.getName(), clazz1.getName());
							}
						}
						clfrs.put(val2, clazz2);
					}
				}
			}
		}
		for( Map.Entry<String, Set<TypeHandler>> entry: amounts.entrySet() ) {
			String key1 = entry.getKey();
			Set<TypeHandler> value1 = entry.getValue();
			EClass clazz1 = clfrs.get(key1);
			Classifier classifier = exactMatches.get(key1);
			boolean create = false;
			// A name that matches an existing classifier keeps that classifier's EClass unless at
			// least one of its handlers is concrete. A differing requested EClass is reported
			// first.
			if( classifier != null ) {
				for( TypeHandler handler: value1 ) {
					if( ! handler.getHandler().isAbstract() ) {
						create = true;
						break;
					}
				}
				if( ! create ) {
					if( clazz1 != null && clazz1 != classifier.eClass() ) {
						reporter.report(ReverseMessage.CONFLICTING_WITH_EXISTING_CLASS, 
								classifier.getQualifiedName(), clazz1.getName(), classifier.eClass().getName());
					}
					clazz1 = classifier.eClass();
				}
			}
			ClassHandler clazz2 = null;
			if( clazz1 != null ) {
				try {
					clazz2 = Activator.getDefault().getFeatureAccessModule().getClassHandlerForType(clazz1);
				} catch (ClassNotFoundException e) {
					reporter.report(ReverseMessage.WRONG_SUBCLASS, clazz1);
				}
			}
			// Handlers receive the looked-up class handler when there is one. Handlers without an
			// eContainer value get either the resolved name under "@qname", when no classifier of
			// that name exists, or the existing classifier's owner as their container.
			for( TypeHandler handler: value1 ) {
				if( clazz2 != null ) {
					handler.setHandler(clazz2);
				}
				if( handler.getValues().get("eContainer") == null ) {
					if( classifier == null ) {
						handler.putValue("@qname", new StringValue(key1));
					} else {
						handler.putValue("eContainer", new ObjectValue(classifier.getOwner()));
					}
				}
			}
		}
		return amounts;
	}
	
	/**
	 * Finds the {@link Classifier} named <code>name</code> in the 
	 * package owning the given element.
	 */
	private Classifier findClassifier(String name, Element clazz) {
		// Searches the resource of the package containing the element and returns the first
		// classifier found, or null when there is no package or no match.
		Package pkg = UmlLabUtil.getPackageOf(clazz);
		if (pkg != null) {
			Collection<?> found = UMLUtil.findNamedElements(pkg.eResource(), name, false, UMLPackage.Literals.CLASSIFIER);
			if( ! found.isEmpty() ) {
				return (Classifier) found.iterator().next();
			}
		}
		return null;
	}
	
	/**
	 * Scores a qualified name by the longest prefix that exists as namespace in the model.
	 */
	private Double computeNameScore(String path, Element clazz) {
		// Strips trailing segments until some prefix names a namespace. Example: for "a::b::C", if
		// "a::b" is found at once, skip is 1; with a height (number of owners) of 1 the score is 1
		// - 1/(1 + 1) = 0.5, and a prefix found at the root scores 0. Null is returned when no
		// separator is left or the name starts with one.
		Package pkg = UmlLabUtil.getPackageOf(clazz);
		if (pkg != null) {
			Collection<?> namespaces;
			int skip = 0;
			do {
				int index = path.lastIndexOf("::");
				if( index == -1 || index == 0 ) {
					return null;
				}
				path = path.substring(0, index);
				skip++;
				namespaces = UMLUtil.findNamedElements(pkg.eResource(), path, false, UMLPackage.Literals.NAMESPACE);
			} while(namespaces.isEmpty());
			int height = -1;
			for( Element temp = (Element) namespaces.iterator().next(); temp != null; temp = temp.getOwner() ) {
				height++;
			}
			return 1.0 - (double) skip * skip / (height * height + skip * skip);
		}
		return null;
	}
	
	/**
	 * Returns the first package among the contents of the resource.
	 */
	private org.eclipse.uml2.uml.Package findRootPackage(Resource resource) {
		// Returns null when the resource holds no package at top level.
		for( Iterator<EObject> iter = resource.getContents().iterator(); iter.hasNext(); ) {
			EObject next = iter.next();
			if( next instanceof org.eclipse.uml2.uml.Package ) {
				return (org.eclipse.uml2.uml.Package) next;
			}
		}
		return null;
	}
	
	/**
	 * Each visited Property is handed to createAssociationFor, including those recorded by the
	 * listener and those added after matching.
	 */
	private void cleanUpProperties(ResolverContext context) {
		for (EObject node: context.getVisitedObjects()) {
			if (node instanceof Property) {
				UmlLabUtil.createAssociationFor((Property) node);
			}
		}
	}
	
	private void assignHandlers(Set<TypeHandler> typeHandlers,
			Map<String, Set<TypeHandler>> resolvedClfrs, ErrorReporter reporter) {
		// The handler for UML Class is the fallback for every group without a concrete handler and
		// for every unnamed handler that is still abstract.
		ClassHandler branchID = null;
		try {
			branchID = Activator.getDefault().getFeatureAccessModule().getClassHandlerForType(UMLPackage.eINSTANCE.getClass_());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException( e );
 		}
		// Within each name group, the last concrete handler that differs from its predecessor
		// wins, and each change is reported. Handlers A, A, B report one conflict and assign B to
		// the whole group.
		for (Set<TypeHandler> set1: resolvedClfrs.values()) {
			ClassHandler last1 = null;
			for( TypeHandler hdlr: set1) {
				ClassHandler act = hdlr.getHandler();
				if (! act.isAbstract() && ! act.equals(last1)) {
					if( last1 != null ) {
						reporter.report(ReverseMessage.CONFLICTING_CLASS_INFORMATION, 
							hdlr.getValues().get("@qname"),
							last1.getName(), act.getName());
					}
					last1 = act;
				}
			}
			if (last1 == null) {
				last1 = branchID;
			}
			for (TypeHandler handler: set1) {
				handler.setHandler(last1);
			}
		}
		for (TypeHandler key2: typeHandlers) {
			if( key2.getHandler().isAbstract() ) {
				key2.setHandler(branchID);
			}
		}
	}
	
	/**
	 * Collects the type handlers of the node tree, grouped by classifier and name.
	 */
	private void collectAssignments( 
			InfoNode org,
			Map<Classifier, String> requests,
			Map<Classifier, String> sources,
			Set<TypeHandler> typeHandlers,
			Map<Classifier,
				Map<String, Set<TypeHandler>>> classMap,
			Map<Classifier, Collection<String>> imports,
			ErrorReporter reporter
		) {
		// Walks the node's values depth-first and files every type handler. Those with a
		// classifier and a string name go under the classifier and the dotted name; the rest go
		// into typeHandlers. Children that are already finished are not visited.
		for (Iterator<Object> iter1 = org.getValues().values().iterator(); iter1.hasNext(); ) {
			Object obj = iter1.next();
			if (obj instanceof TypeHandler) {
				TypeHandler tph = (TypeHandler) obj;
				Classifier clazz = tph.getClassifier();
				Object rawName = tph.getValues().get(HandlerFactory.NAME_FEATURE);
				if (clazz != null) {
					if (rawName instanceof StringValue) {
						// remove the root package from the qualified name
						String name = ((StringValue) rawName).asString();
						Object container = tph.getValues().get("eContainer");
						if( container instanceof ObjectValue ) {
							Object containing = ((ObjectValue) container).getValue();
							if( containing instanceof Namespace ) {
								// The name is qualified with the container's qualified name, the
								// first segment is cut off, and separators become dots. Container
								// "Model::pkg" and name "A" give "Model::pkg::A", then "pkg.A".
								String newName = ((Namespace) containing).getQualifiedName() + "::" + name;
								name = newName.substring(newName.indexOf("::") + "::".length()).replaceAll("::", ".");
							}
						}
						// The first handler seen for a classifier also records that node's
						// imports, descriptor name and label. Later nodes with the same classifier
						// do not overwrite them.
						Map<String, Set<TypeHandler>> want = classMap.get(clazz);
						if (want == null) {
							want = new LinkedHashMap<String, Set<TypeHandler>>();
							classMap.put(clazz, want);
							Collection<String> imported2 = (Collection) org.getProperties().get("imports");
							if( imported2 != null && ! imported2.isEmpty() ) {
								imports.put(clazz, imported2);
							}
							requests.put(clazz, org.getDescriptor().getName());
							sources.put(clazz, org.getLabel());
						}
						Set<TypeHandler> set2 = (Set) want.get(name);
						if(set2 == null) {
							set2 = new LinkedHashSet<TypeHandler>();
							want.put(name, set2);
						}
						set2.add(tph);
					} else {
						// A missing name and a non-string name are reported with different
						// messages, and the handler is not filed.
						reporter.report(rawName == null
								? ReverseMessage.NULL_NAME
								: ReverseMessage.INVALID_NAME);
					}
				} else {
					typeHandlers.add(tph);
				}
				
			}
		}
		for (Iterator<InfoNode> iter = org.childIterator(); iter.hasNext(); ) {
			InfoNode contract = iter.next();
			if (! contract.isFinished())
				collectAssignments(contract, requests, sources, typeHandlers, classMap, imports, reporter);
		}
	}

	/**
	 * Wraps processPhases of the context's root node in a transaction that uses the recording
	 * listener. The runnable clears its context reference in finally, after processing ends.
	 */
	public void resolveInPhases(final LoadState phase, final LoadState target, final ResolverContext context, TransactionalEditingDomain domain) {
		abstract class ContextRunnable implements Runnable {
			protected ResolverContext context;

			public ContextRunnable( ResolverContext context ) {
				this.context = context;
			}
		}
		executeWithListener(new ContextRunnable(context) {
			public void run() {
				try {
					processPhases(this.context.getOwner(), phase, target, this.context);
				} finally {
					this.context = null;
				}
			}
		}, context, domain, "Apply changes to model");
	}

	/**
	 * Iterates over the values in the specified node and resolves
	 * the bindings and assignments phase by phase, including the children,
	 * until the given load state is reached.
	 * 
	 * @see InfoNode#getValues()
	 * 
	 * @param node
	 *            the node to process
	 * @param phase
	 *            the load state to start with
	 * @param until the load state until which processing is allowed
	 * @param context
	 *            the context providing the reporter and the progress monitor
	 */
	@SuppressWarnings("unchecked")
	public boolean processPhases(InfoNode node, LoadState phase, final LoadState until, ResolverContext context) {
		// Drives one node and, recursively, its children until the load state reaches until.
		// Returns whether any iteration changed something. The node is marked finished only once
		// nothing is left to do.
		final ErrorReporter reporter = context.getReporter();
		final IProgressMonitor monitor = context.getMonitor();
		Map<String, Object> map = node.getValues();
		
		// When fragment propagation takes the node over, the node is finished only if it has
		// already created an object, and false is returned.
		if( propagateFragments(node, context) ) {
			if( node.getCreated() != null ) {
				node.setFinished(true);
			}
			return false;
		}

		LoadState current = phase;
		// layer is the node's working copy of its assignments. Entries are removed as they are
		// processed, and new ones are added as they are derived.
		AssignmentMap layer = node.getStoreCopy();
		boolean changed = false;
		Set<MatchKey> dependencies = node.getDependents();
		boolean isIntermediate = false;
		boolean completed = true;
		// Each iteration evaluates bindings, applies dependencies and assignments, advances the
		// children by one state and reinstates deferred assignments. The load state moves on only
		// after an iteration without change. A canceled monitor ends the loop.
		while( monitor == null || ! monitor.isCanceled() ) {
			isIntermediate = isIntermediate || changed;
			
			boolean created2 = false;
			Map<String, Object> creations = new LinkedHashMap<String, Object>();
			Set<String> removers = new LinkedHashSet<String>();
			boolean loaded = false;
			for (Iterator<Map.Entry<String, Object>> iter1 = map.entrySet().iterator(); iter1.hasNext(); ) {
				Map.Entry<String, Object> entry = iter1.next();
				Object binding = entry.getValue();
				// A non-null evaluation result replaces the binding under its key; a binding or
				// NULL_VALUE result is stored as null. On failure, the binding's holder gets
				// NO_VALUE, which later makes processSingleAssignment drop assignments that still
				// carry it, and the key is removed.
				if (binding instanceof ElementBinding) {
					loaded = true;
					ElementBinding binding2 = (ElementBinding) binding;
					try {
						Object created = binding2.evaluate(node, current, context);
						if (created != null) {
							if (created instanceof ElementBinding) {
								if (! (binding2 instanceof DelegatingBinding) ) {
									reporter.report(ReverseMessage.NO_CHILD_CASCADING);
								}
								created = null;
							} else if (created == ElementBinding.NULL_VALUE) {
								created = null;
							}
							String key = entry.getKey();
							// record the changes for later replacement
							creations.put(key, created);
							
							removers.add(key);
							created2 = true;
						}
					} catch (Throwable ex) {
						ObjectValue valueHolder = binding2.getHolder();
						if(valueHolder != null) {
							valueHolder.setValue(NO_VALUE);
						}
						ClassHandler handler = binding2.getHandler();
						String name = handler == null ? binding2.getClass().getName() : handler.getName();
						reporter.reportError(ReverseMessage.ERROR_CREATING_OBJECT, ex, ex.getMessage(), entry.getKey(), name);
						removers.add(entry.getKey());
					}
				}
			}
			// Removal and insertion happen after the loop, because the map cannot be changed while
			// its entry set is being iterated.
			for (Iterator<String> iter = removers.iterator(); iter.hasNext(); ) {
				map.remove(iter.next());
			}
			map.putAll(creations);
			
			// The non-short-circuit | makes applyDependencies run even when the bindings already
			// changed something.
			changed = created2 | applyDependencies(map, node.getAnnotations(), dependencies);
			for(Iterator<Assignment> iter2 = layer.assignmentIterator(); iter2.hasNext(); ) {
				Assignment assignment = iter2.next();
				try {
					// Dependency keys are gathered before the assignment is applied, so
					// applyDependencies can use them in the next iteration.
					collectDependencies(node, assignment);
					
					if (assignment instanceof SingleAssignment) {
						// Any exception is reported and the assignment removed, so the loop still
						// reaches the remaining assignments.
						changed = processSingleAssignment(node, (SingleAssignment) assignment, layer, current, map, context) || changed;
					} else if (assignment instanceof ListAssignment) {
						changed = processLayout(node, (ListAssignment) assignment, layer, current, map, reporter) || changed;
					} else {
						reporter.report(ReverseMessage.WRONG_SUBCLASS, assignment.getClass().getName());
						layer.remove(assignment);
					}
				}
				catch (Throwable ex) {
					reporter.reportError(ReverseMessage.ERROR_APPLYING_ASSIGNMENT, ex, ex.getMessage(), assignment);
					layer.remove(assignment);
				}
			}
			// Each unfinished child gets the parent's created object as ${this} and advances by
			// one load state from the parent's current one. completed stays true only while every
			// visited child finishes.
			for (Iterator<InfoNode> iter1 = node.childIterator(); iter1.hasNext(); ) {
				InfoNode child = iter1.next();
				if( ! child.isFinished() ) {
					propagateThis(node, child);
					boolean started = processPhases(child, current, current.next(false), context);
					changed = started || changed;
					completed = completed && child.isFinished();
				}
			}
			// Assignments deferred because their target already had one are moved back once that
			// slot is free, and this counts as a change.
			for (Iterator<Assignment> iter2 = node.getAnnotations().iterator(); iter2.hasNext(); ) {
				Assignment forLater = iter2.next();
				if( layer.getAssignment(forLater.getTarget().getCache()) == null ) {
					layer.add(forLater);
					iter2.remove();
					changed = true;
				}
			}
			// Only an iteration without change moves to the next state. isIntermediate is set once
			// any iteration has changed something and is passed to next.
			if( ! changed ) {
				current = current.next(isIntermediate);
				if( monitor != null )
					monitor.subTask("Modelmapping in phase '" + current.name() + "'");
			}
			if( current.isAtLeast(until) ) {
				// The node is finished only if all children finished, no assignment is left and
				// this iteration found no binding.
				if( completed && layer.assignmentCount() == 0 && ! loaded ) {
					node.setFinished(true);
				}
				return isIntermediate;
			}
		}
		// Reached only when the monitor was canceled.
		return false;
	}

	/**
	 * For the two EMF field handler types, returns the handler followed by the features it
	 * subsets; if that chain ends in the owner feature, containerGetter is appended. Any other
	 * handler is returned alone.
	 */
	private List<FeatureHandler> expandFeatures(FeatureHandler handler) {
		// the model's feature handlers are the core's (EmfField) or the ecore module's
		if( handler instanceof EcoreFieldHandler || handler instanceof com.velmetia.emf.EmfField) {
			List<FeatureHandler> handlers = new ArrayList<FeatureHandler>();
			collectChainedFeatures(handler, handlers, handler.getClassHandler().getFeatureAccessModule());
			FeatureHandler last = handlers.get(handlers.size()-1);
			if( HandlerFactory.OWNER_FEATURE.equals(last.getName()) ) {
				handlers.add(containerGetter);
			}
			return handlers;
		}
		return Collections.<FeatureHandler>singletonList(handler);
	}

	/**
	 * True when the last feature of the subsets chain is a reference whose associated reference is
	 * the owner feature.
	 */
	public static boolean isAssociatedWithContainer(FeatureHandler handler) {
		List<FeatureHandler> resh = new ArrayList<FeatureHandler>();
		collectChainedFeatures(handler, resh, handler.getClassHandler().getFeatureAccessModule());
		if( ! resh.isEmpty() ) {
			FeatureHandler root = resh.get(resh.size()-1);
			if( root instanceof ReferenceHandler ) {
				ReferenceHandler ref = ((ReferenceHandler) root).getAssociatedReference();
				if( ref != null && HandlerFactory.OWNER_FEATURE.equals(ref.getName()) ) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Collects the handler and the features it subsets, following the first "subsets" annotation.
	 * 
	 * @param handler the handler to start with
	 * @param list the list receiving the chained features
	 * @param module the module used to look up the subsetted features
	 */
	private static void collectChainedFeatures(FeatureHandler handler, List<FeatureHandler> list, FeatureAccessModule module) {
		// The handler is added first. Only the first "subsets" annotation of a supported type is
		// followed. Each structural feature it references is looked up in its containing class's
		// handler and expanded recursively, so the list is in depth-first order.
		list.add(handler);
		for( Iterator iter = handler.iteratorOfDeclaredAnnotations(); iter.hasNext(); ) {
			Annotation subset = (Annotation) iter.next();
			if( "subsets".equals(subset.getName()) && (subset instanceof ModelAnnotation || subset instanceof com.velmetia.emf.EAnnotationWrapper) ) {
				for( Iterator iter2 = (subset instanceof ModelAnnotation ? ((ModelAnnotation) subset).getEAnnotation()
						: ((com.velmetia.emf.EAnnotationWrapper) subset).getEAnnotation()).getReferences().iterator(); iter2.hasNext(); ) {
					EObject parent = (EObject) iter2.next();
					if( parent instanceof EStructuralFeature ) {
						EStructuralFeature eparent = (EStructuralFeature) parent;
						try {
							FeatureHandler parentHandler = module.getClassHandlerForType(eparent.getEContainingClass()).getDeclaredField(eparent.getName());
							collectChainedFeatures(parentHandler, list, module);
						} catch (Exception e) {
							throw new RuntimeException("Classloader problems?!", e);
						}
					}
				}
				return;
			}
		}
	}
	
	private void collectDependencies(InfoNode node, Assignment assign) {
		Expressible key = assign.getTarget();
		if( key instanceof Variable ) {
			Variable attribute = (Variable) key;
			FeatureBinding binding = attribute.getKind();
			if( binding == null ) {
				return;
			}
			FeatureHandler field = binding.getFeatureHandler();
			if( field == null ) {
				return;
			}
			Expressible findAssignment = attribute.getReceiver();
			ClassHandler fieldType = field.getType();
			if( findAssignment == null || (! (field instanceof ReferenceHandler )|| fieldType == null || fieldType.isPlain() )) {
				// only non-plain references with an explicit owner are processed
				return;
			}
			ReferenceHandler refField = (ReferenceHandler) field;
			ReferenceHandler opField = refField.getAssociatedReference();
			String name = key.getCache().getLiteral();
			String fieldName = findAssignment.getCache().getLiteral();
			if( opField != null ) {
				boolean multi = opField instanceof CollectionFieldHandler; 

				for (FeatureHandler oppose: expandFeatures(opField) ) {
					String end = oppose.getName();
					node.getDependents().add(new MatchKey(end, name, fieldName, multi));
				}
			}
			if( refField.getAdornment() == Adornment.COMPOSITION ) {
				node.getDependents().add(new MatchKey("eContainer", name, fieldName, false));
			}
			if( opField == null && ! utilities.getTupleClassHandler().equals(field.getClassHandler()) ) {
				node.getDependents().add(new MatchKey("@namespace", name, fieldName, false));
			}
		}
	}
	
	/**
	 * For each dependency, looks up a binding and a target in the map and pushes the target into
	 * every binding that accepts the feature. The result tells processPhases whether another
	 * iteration is needed.
	 */
	private boolean applyDependencies(Map<String, Object> map, List<Assignment> annotations, Set<MatchKey> dependencies) {
		boolean changed = false;
		for( MatchKey dep: dependencies ) {
			Object binding = map.get(dep.getQualifier());
			Object target = map.get(dep.getPath());
			String feature = dep.getName();
			// For an unresolved "eContainer" dependency, bindings held by deferred annotations
			// with the same qualifier also receive the target.
			if (target != null && ! dep.isResolved() &&("eContainer".equals(feature) || "eContainer".equals(feature))) {
				for( Assignment act: annotations ) {
					if( act instanceof SingleAssignment && dep.getQualifier().equals(act.getTarget().getCache().getLiteral()) ) {
						Value val = ((SingleAssignment) act).firstAssignment();
						if( val instanceof ObjectValue ) {
							Set<ElementBinding> set = asBindings(((ObjectValue) val).getValue());
							for(Iterator<ElementBinding> iter1 = set.iterator(); iter1.hasNext(); ) {
								ElementBinding binding2 = iter1.next();
								if (binding2.accepts(feature) && (! (target instanceof ElementBinding) || binding2 instanceof CascadingBinding) ) {
									binding2.putValue(feature, new ObjectValue(target));
								}
							}
						}
					}
				}
			}
			if( binding != null && target != null ) {
				Set<ElementBinding> set = asBindings(binding);
				if( ! set.isEmpty() ) {
					for(Iterator<ElementBinding> iter1 = set.iterator(); iter1.hasNext(); ) {
						ElementBinding binding2 = iter1.next();
						if (binding2.accepts(feature) && (! (target instanceof ElementBinding) || binding2 instanceof CascadingBinding) ) {
							Object obj = binding2.getValues().get(feature);
							// Nothing is done when the binding already holds this target. When
							// dep.isResolved() is true, the feature is treated as a list: each
							// placeholder binding whose handler accepts the target is replaced by
							// it, otherwise the target is appended. A non-list value is replaced
							// by a new one-element list.
							if (obj instanceof ObjectValue && ((ObjectValue) obj).getValue() == target ) {
								continue;
							} else if( dep.isResolved() ) {
								if( obj instanceof ObjectValue && ((ObjectValue) obj).getValue() instanceof List) {
									List<Object> binding3 = (List) ((ObjectValue) obj).getValue();
									if( ! binding3.contains(target)) {
										int index = 0;
										boolean has = false;
										for( Iterator it = binding3.iterator(); it.hasNext(); ) {
											Object next = it.next();
											if( next instanceof ElementBinding && ((ElementBinding) next).getHandler().isInstance(target) ) {
												binding3.set(index, target);
												changed = true;
												has = true;
											}
											index++;
										}
										if( ! has ) {
											binding3.add(target);
											changed = true;
										}
									}
									continue;
								}
								List<Object> list = new ArrayList<Object>();
								list.add(target);
								changed = binding2.putValue(feature, new ObjectValue(list)) || changed;
							} else {
								// Otherwise the target becomes the single value, and putValue
								// reports whether that changed anything.
								changed = binding2.putValue(feature, new ObjectValue(target)) || changed;
							}
						}
					}
				}
			}
		}
		return changed;
	}
	
	/**
	 * Sentinel written into the holder of a binding that failed. processSingleAssignment drops any
	 * assignment whose value is this object.
	 */
	private final static Object NO_VALUE = new Object();
	
	/**
	 * Filled on first use by getStringHandler.
	 */
	private ClassHandler stringHandler;
	
	/**
	 * Applies one assignment to the model or to pending bindings. Returns true when it derived new
	 * assignments or made progress that needs another iteration. An assignment left in layer is
	 * retried in a later iteration or phase.
	 */
	private boolean processSingleAssignment(InfoNode n, SingleAssignment assignment, 
			AssignmentMap layer, LoadState current, Map<String, Object> map, ResolverContext nestCtx) {
		ErrorReporter reporter = nestCtx.getReporter();
		Expressible key = assignment.getTarget();
		
		// More than one value, or a mutable assignment, is reported, but only the first value is
		// used.
		if( assignment.isMutable() || assignment.assignmentCount() != 1 ) {
			reporter.report(ReverseMessage.NOT_SINGLE, assignment);
		}
		Value assignValue = assignment.firstAssignment();
		boolean issingleAssignment = false;
		Set<ElementBinding> set = null;
		// An object value is recorded in the node's map under the target's literal. For a
		// non-variable target this happens only if nothing is recorded yet.
		if( assignValue instanceof ObjectValue ) {
			Object value = ((ObjectValue) assignValue).getValue();
			if( value == NO_VALUE ) {
				layer.remove(assignment);
				return false;
			}
			set = asBindings(value);
			issingleAssignment = ! set.isEmpty();
			if( key instanceof Variable || map.get(key.getCache().getLiteral()) == null ) {
				map.put(key.getCache().getLiteral(), value);
			}
		}
		if (key instanceof Variable) {
			Variable att = (Variable) key;
			FeatureBinding binding = att.getKind();
			if( binding == null ) {
				reporter.report(ReverseMessage.NO_HANDLER, key.getCache().getLiteral());
				layer.remove(assignment);
				return false;
			}
			ClassHandler type = binding.getClassHandler();
			FeatureHandler field = binding.getFeatureHandler();
			Expressible findAssignment = att.getReceiver();
			// A target without a receiver is a plain variable. Plain and String types are
			// deserialized, with Integer and Long widened to BigInteger, so 42 becomes BigInteger
			// 42. Object values are stored as they are. A false boolean for an unknown class and a
			// null value are dropped silently; anything else is reported.
			if (findAssignment == null) {
				// the target is a plain variable without owner
				if( isPlainOrString(type) ) {
					Object obj = type.deserialize(assignValue.asString());
					if( obj instanceof Integer || obj instanceof Long) {
						obj = BigInteger.valueOf(((Number) obj).longValue());
					}
					map.put(att.getCache().getLiteral(), obj);
				} else if( assignValue instanceof ObjectValue ) {
					map.put(att.getCache().getLiteral(), ((ObjectValue) assignValue).getValue());
				} else if( ! isUnknownClassValue(assignValue, type) && ! (assignValue instanceof NullValue)) {
					reporter.report(ReverseMessage.SINGLE_LHS, type.getName(), assignment);
				}
				layer.remove(assignment);
			} else if( field == null ) {
				reporter.report(ReverseMessage.NO_FEATURE, key.getCache().getLiteral() );
			} else if( field instanceof UnknownField ) {
				reporter.report(ReverseMessage.UNKNOWN_HANDLER, key.getCache().getLiteral() );
			} else {
				Object linkKey = null;
				ClassHandler linkFeature = null;
				// The owner's value comes from the map. A key that is present with a null value
				// means the owner is null, so the assignment is dropped.
				if( findAssignment instanceof Variable ) {
					String qname = ((Variable) findAssignment).getCache().getLiteral();
					linkKey = map.get(qname);
					if( linkKey == null && map.containsKey(qname) ) {
						// the owner is null, so there is nothing to assign
						layer.remove(assignment);
						return false;
					}
					FeatureBinding binding2 = ((Variable) findAssignment).getKind();
					if (binding2 == null) {
						reporter.report(ReverseMessage.NO_HANDLER_FOR_LHS, ((Variable) findAssignment).getCache().getLiteral());
						layer.remove(assignment);
						return false;
					}
					linkFeature = binding2.getClassHandler();
					// Applies when the owner is a real object reached through its own receiver,
					// has no assignment in the layer and was marked as changed. An assignment of
					// the owner variable to that object is then added, so the owner's own path is
					// processed again.
					if( linkKey != null && ! (linkKey instanceof ElementBinding) && findAssignment != null && 
							((Variable) findAssignment).getReceiver() != null && ! layer.hasKey((Variable) findAssignment)) {
						Set changed = n.getChangedKeys();
						if( changed != null && changed.remove(qname) ) {
							SingleAssignment res = new SingleAssignment();
							res.setTarget(findAssignment);
							res.addAssignment(new ObjectValue(linkKey));
							layer.add(res);
						}
					}
				}
				
				// The owner is unknown and needed. Stereotype owners wait until after SIMPLE.
				// Otherwise evaluateWith may produce the owner, which counts as progress; failing
				// that, the owner may be taken from the container of its own receiver. In every
				// case the assignment stays in layer.
				if( linkKey == null && ! field.isStatic() && linkFeature != null && ! isPlainOrString(linkFeature) ) {
					// the owner is not known yet
					Variable parent2 = (Variable) findAssignment;
					FeatureBinding parentBinding = parent2.getKind();
					ClassHandler parentHandler = parentBinding.getClassHandler();
					if( parentHandler instanceof StereotypeClassHandler && ! current.isAfter(LoadState.SIMPLE) ) {
						return false;
					}
					Object found = n.evaluateWith(parentHandler, parent2, layer, this);
					if( found != null ) {
						return true;
					}
					resolveContainer(parent2, parent2.getReceiver(), parentBinding.getFeatureHandler(), map);
				} else {
				
					// A method handler that accesses a field is treated as that field.
					if( field instanceof MethodHandler ) {
						FeatureHandler field2 = ((MethodHandler) field).getAccessedField();
						if( field2 != null ) {
							field = field2;
						}
					}
					AbstractHandler handler2 = getFeatureHandler(field);
					// For collection-like targets, a TrackedList value is bound to the field. With
					// a DefaultActionHandler and no field yet, the list is marked collected;
					// otherwise it is rebound to this field, and a previous different field is
					// reported. A binding value means the object does not exist yet, so the
					// assignment waits.
					if( (field instanceof CollectionFieldHandler || handler2 instanceof EObjectVisitor || handler2 instanceof DefaultActionHandler) && assignValue instanceof ObjectValue ) {
						Object asValue = ((ObjectValue) assignValue).getValue();
						if (asValue instanceof TrackedList) {
							TrackedList list = (TrackedList) asValue;
							FeatureHandler gen = list.getFeatureHandler();
							if( handler2 instanceof DefaultActionHandler && gen == null ) {
								list.setCollected(true);
							} else if( gen != field ) {
								if (gen != null)
									reporter.report(ReverseMessage.REPLACING_FIELD, gen.getName(), field.getName());
								list.setFeatureHandler(field);
								list.setCollected(false);
							}
						} else if( asValue instanceof ElementBinding ) {
							// value is not defined yet
							return false;
						}
					}
					if (handler2 != null) {
						// A null value is dropped unless the handler is a MarkerHandler2. The
						// handler is called only when the owner exists or the handler is a
						// MarkerHandler, and values holding bindings are passed only to a
						// SetHandler.
						if (assignValue instanceof NullValue && ! (handler2 instanceof MarkerHandler2)) {
							layer.remove(assignment);
						}
						else if( (! (linkKey instanceof ElementBinding) || handler2 instanceof MarkerHandler)
								&& (! issingleAssignment || handler2 instanceof SetHandler) ) {
							List<TreeNode> args = new ArrayList<TreeNode>();
							if (att instanceof Method) {
								for( Iterator<Expressible> iter10 = ((Method) att).parameterIterator(); iter10.hasNext(); ) {
									args.add((TreeNode) iter10.next());
								}
							}
							Set<Assignment> annots;
							if( issingleAssignment ) {
								annots = ((SetHandler) handler2).handle(linkKey, args, assignValue, set, att, n, current, nestCtx);
							} else {
								annots = handler2.handle(linkKey, args, assignValue, att, n, current, nestCtx);
							}
							// A non-null result consumes the assignment. Each returned assignment
							// goes into layer, or into the node's deferred annotations if its
							// target is already assigned there. A null result keeps the assignment
							// for a later attempt.
							if( annots != null ) {
								layer.remove(assignment);
								for( Assignment assign1: annots ) {
									if( layer.getAssignment(assign1.getTarget().getCache()) != null ) {
										n.getAnnotations().add(assign1);
									} else {
										layer.add(assign1);
									}
								}
								return true;
							}
						}
					} else if( field instanceof FieldHandler && ! (field instanceof UnknownField) ) {
						// An owner that is still a binding receives the value for its parent
						// container and for each feature in the chain that it accepts. The
						// assignment is removed once a feature takes the value, and false is
						// returned either way.
						if( linkKey instanceof ElementBinding) {
							// the owner is not created yet, so pass the value to its binding
							ElementBinding demands = (ElementBinding) linkKey;

							if( field instanceof ReferenceHandler && ((ReferenceHandler) field).getAdornment() == Adornment.PARENT ) {
								demands.putValue("eContainer", assignValue);
							}
							for( FeatureHandler feature: expandFeatures(field) ) {
								String featureName = feature.getName();
								if( demands.accepts(featureName) && (! issingleAssignment || demands instanceof CascadingBinding) ) {
									demands.putValue(featureName, assignValue);
									layer.remove(assignment);
								}
							}
							
							return false;
						}
						
						if( ! issingleAssignment ) {
							FieldHandler target = (FieldHandler) field;
							Object value2;
							ClassHandler vtype = field.getType();
							boolean remove = true;
							// Converts the value for a direct field write. Booleans are kept only
							// for boolean fields and become null otherwise; object values are
							// unwrapped; strings are deserialized with the field type; a NullValue
							// is used only when it denotes null. A missing field type for a string
							// value is reported.
							if( assignValue instanceof BooleanValue ) {
								BooleanValue bvalue = (BooleanValue) assignValue;
								String fqName = vtype.getName();
								if( "boolean".equals(fqName) || "java.lang.Boolean".equals(fqName) ) {
									value2 = bvalue.isAssigned();
								} else {
									value2 = null;
								}
							} else if( assignValue instanceof ObjectValue ) {
								value2 = ((ObjectValue) assignValue).getValue();
							} else if( assignValue instanceof StringValue ) {
								if( vtype == null ) {
									reporter.report(ReverseMessage.NO_RETURN_TYPE, field.getName());
									layer.remove(assignment);
									return false;
								}
								value2 = vtype.deserialize(assignValue.asString());
							} else if ( assignValue instanceof NullValue ) {
								if( ((NullValue) assignValue).isNull() ) {
									value2 = null;
								} else {
									layer.remove(assignment);
									return false;
								}
							} else {
								throw new UnsupportedOperationException("Unsupported value '" + assignValue + "'.");
							}
							try {
								// When the owner is a containment, the value is reassigned to the
								// owner expression instead of being written.
								if (linkFeature instanceof ContainmentHandler ) {
									SingleAssignment asn = new SingleAssignment();
									asn.setTarget(findAssignment);
									asn.addAssignment(assignValue);
									layer.add(asn);
								} else {
									// A null owner is reported. Plain single fields are written
									// only if the value differs by equals, and other single fields
									// are compared by identity. Collection fields wait until
									// CREATE_CROSSREFERENCE. An IllegalArgumentException from the
									// read keeps the assignment for later.
									if (linkKey == null) {
										reporter.report(ReverseMessage.NULL_INSTANCE, field.getName(), assignment);
									} else if (! target.isReadOnly()) {
										if( vtype.isPlain() && ! (target instanceof CollectionFieldHandler)) {
											try {
												Object get = target.read(linkKey);
												if( ! ((get == null) ? value2 == null : get.equals(value2)) ) {
													target.alter(linkKey, null, null, value2);
												}
											} catch (IllegalArgumentException ex) {
												reporter.report(ReverseMessage.EARLY_EVAL, field.getName(), linkKey.getClass().getName());
												return false;
											}
										} else if (! (target instanceof CollectionFieldHandler)) {
											if( target.read(linkKey) != value2 ) {
												target.alter(linkKey, null, null, value2);
											}
										} else if( ! current.isAtLeast(LoadState.CREATE_CROSSREFERENCE) ) {
											// wait until cross references may be created
											return false;
										} else {
											// Collection fields
											CollectionFieldHandler cfh = (CollectionFieldHandler) target; 
											Collection<Object> value = cfh.getCollection(linkKey);
											if( value2 instanceof Collection ) {
												Collection<Object> t2 = (Collection<Object>) value2;
												// A flagged list first makes the target collection
												// retain only elements the list contains. Missing
												// elements are then appended, and elements already
												// present are moved to follow the assigned order.
												// Example: target [a, b, c] with list [c, a] keeps c
												// at index 2 and moves a to index 2, giving [b, c,
												// a].
												if( t2 instanceof TrackedList && ((TrackedList) t2).isFlagged()) {
													value.retainAll(t2);
												}
												int index = -1;
												EList loList = null;
												if( value instanceof EList ) {
													loList = (EList) value;
												}
												// add missing elements and keep the order of the assigned ones
												for(Iterator<Object> iter2 = t2.iterator(); iter2.hasNext(); ) {
													Object elem = iter2.next();
													if( ! cfh.contains(linkKey, elem) ) {
														cfh.add(linkKey, elem);
														index = cfh.size(linkKey)-1;
													} else if( loList != null ) { 
														int index2 = loList.indexOf(elem);
														if( index2 >= index ) {
															index = index2;
														} else {
															loList.move(index, elem);
														}
													}
												}
											} else {
												// A single value is added to the collection; a null
												// value clears the whole collection.
												if(value2 != null) {
													cfh.add(linkKey, value2);
												} else {
													value.clear();
												}
											}
										}
									}
								}
							} catch( InvocationException ex ) {
								// An InvocationException keeps the assignment for a later attempt.
								// Any other error is reported, and the assignment is removed
								// below.
								return false;
							} catch(Throwable ex) {
								reporter.reportError(ReverseMessage.ERROR_SETTING_FIELD, ex, ex.getMessage(), target.getName(),  assignment);
							}
							if (remove)
								layer.remove(assignment);
						}
					} else {
						reporter.report(ReverseMessage.NO_REVERSE_EXECUTOR, field.getName(), assignment);
						layer.remove(assignment);
					}
				}
			}
		} else if( key instanceof BinaryExpression) {
			// For condition targets, an equality assigned true propagates values, and a
			// disjunction assigned true or a conjunction assigned false goes to evaluateCondition.
			// Every other combination is dropped: "a || b" = true is evaluated, while "a || b" =
			// false is dropped.
			boolean wanted = false;
			if( assignValue instanceof BooleanValue ) {
				boolean conditionValue = ((BooleanValue) assignValue).isAssigned();
				if( key instanceof EqualsOperator && conditionValue) {
					wanted = true;
				}
				else if( conditionValue ? key instanceof Or : key instanceof Conjunction ) {
					return evaluateCondition(key, conditionValue, assignment, layer, n, current, reporter);
				}
			}
			if( ! wanted ) {
				layer.remove(assignment);
				return false;
			}
			// an equality: propagate a known value to both sides
			BinaryExpression equals2 = (BinaryExpression) key;
			Expressible left = equals2.getLeftOperand();
			Expressible right = equals2.getRightOperand();
			// Both operands are looked up, with "${this." accesses also searched on the parent. If
			// both values are known and differ, a binding side becomes pending on the concrete
			// side, two bindings wait, and two concrete values are reported. If only one side is
			// known and concrete, its value is assigned to both operands: left unknown and right
			// "x" assign "x" to both.
			Object leftValue = findReference(left.getCache().getLiteral(), map, n);
			Object rightValue = findReference(right.getCache().getLiteral(), map, n);
			Object val2 = null;
			if (leftValue != null && rightValue != null && leftValue != rightValue) {
				if( leftValue instanceof ElementBinding && ! (rightValue instanceof ElementBinding)) {
					((ElementBinding) leftValue).setPending(rightValue);
				} else if( rightValue instanceof ElementBinding && ! (leftValue instanceof ElementBinding) ) {
					((ElementBinding) rightValue).setPending(leftValue);
				} else if( leftValue instanceof ElementBinding || rightValue instanceof ElementBinding ) {
					// both are bindings, nothing to do yet
				} else {
					reporter.report(ReverseMessage.UNKNOWN_EQUALS, assignment);
					layer.remove(assignment);
				}
			} else if( leftValue != null && ! (leftValue instanceof ElementBinding) ) {
				val2 = leftValue;
			} else if( rightValue != null && ! (rightValue instanceof ElementBinding) ) {
				val2 = rightValue;
			}
			if( val2 != null ) {
				Value value3 = val2 instanceof Value ? (Value) val2 : new ObjectValue(val2);
				map.put(left.getCache().getLiteral(), val2);
				SingleAssignment single0 = new SingleAssignment();
				single0.setTarget(left);
				single0.addAssignment(value3);
				layer.add(single0);
				
				map.put(right.getCache().getLiteral(), val2);
				SingleAssignment single = new SingleAssignment();
				single.setTarget(right);
				single.addAssignment(value3);
				layer.add(single);
				layer.remove(assignment);
				return true;
			}
		} else {
			reporter.report(ReverseMessage.UNHANDLED_ASSIGNMENT, assignment);
			layer.remove(assignment);
		}
		return false;
	}

	/**
	 * Evaluates a condition and, if it does not hold yet, derives assignments
	 * for both operands with the rule engine.<br>
	 * 
	 * @param target the expression describing the condition
	 * @param condition the truth value of the condition 
	 * @param asn the assignment of the condition
	 * @param layer the layer in which the request is issued
	 * @param n the node being processed
	 * @param current the current load state 
	 * @param reporter the error reporter
	 * 
	 * @return <code>true</code> iff new assignments were added
	 */
	private boolean evaluateCondition(Expressible target,
			final boolean condition, 
			SingleAssignment asn,
			final AssignmentMap layer, 
			final InfoNode n,
			LoadState current, ErrorReporter reporter) {
		// Waits until EVALUATE. A condition that already evaluates to the wanted value, or to no
		// Boolean at all, is dropped. Otherwise the rule engine derives assignments for each
		// operand. If neither operand yields any, each operand whose reasoning did not throw is
		// assigned the condition value directly. The assignment fails only when both sides throw.
		if( ! current.isAtLeast(LoadState.EVALUATE) ) {
			return false;
		}
		Object val = null;
		try {
			val = registry.evaluate(target, n);
		} catch( EvaluationException ex ) {
			reporter.report(ReverseMessage.EVALUATION_EXCEPTION, ex.getMessage(), ex.getNode());
			layer.remove(asn);
			return false;
		}
		if( val instanceof Boolean ) {
			if( ((Boolean) val).booleanValue() == condition ) {
				// this condition is already satisfied
				layer.remove(asn);
				return false;
			}
			RuleEngine2 processor = ReversePlugin.getInstance().getReverseEvaluators();
			WalkContext walkCtx = WalkContext.create(null, reporter);
			// The resolver turns the node's stored single assignments into expressions: boolean
			// values become conditions, and string values on variables become variable accesses.
			// Everything else is left to the default resolution.
			Resolver resolver = new Resolver() {
				
				@Override
				public Expression getBinding(Literal key) {
					Assignment as = n.getStore().getAssignment(key);
					if( as instanceof SingleAssignment ) {
						Value val = ((SingleAssignment) as).firstAssignment();
						if( val instanceof BooleanValue ) {
							ConditionExpression cond = new ConditionExpression();
							cond.setVariable(((SingleAssignment) as).getTarget());
							cond.setTruthValue(((BooleanValue) val).asBoolean());
							return cond;
						}
						Expressible var = ((SingleAssignment) as).getTarget();
						if( val instanceof StringValue && var instanceof Variable ) {
							SingleVariableAccess sva = new SingleVariableAccess();
							sva.setTarget((Variable) var);
							sva.setValue(val);
							return sva;
						}
					}
					return super.getBinding(key);
				}
			};
			TriState condState = condition ? TriState.TRUE : TriState.FALSE;
			BinaryExpression be = (BinaryExpression) target;
			boolean resolved = false;
			MatchException ex1 = null;
			try {
				resolved = runReasoner(be.getLeftOperand(), condState, layer, processor, walkCtx, resolver);
			} catch( MatchException ex) {
				ex1 = ex;
			}
			MatchException ex2 = null; 
			try {
				resolved = runReasoner(be.getRightOperand(), condState, layer, processor, walkCtx, resolver) || resolved;
			} catch( MatchException ex) {
				ex2 = ex;
			}
			if( ex1 != null && ex2 != null ) {
				reporter.report(ReverseMessage.REASONER_EXCEPTION, asn, ex1, ex2);
				layer.remove(asn);
				return false;
			}
			if( ! resolved ) {
				if( ex1 == null) {
					SingleAssignment leftE = new SingleAssignment();
					leftE.setTarget(be.getLeftOperand());
					leftE.addAssignment(BooleanValue.of(condition));
					
					layer.add(leftE);
				}
				if( ex2 == null) {
					SingleAssignment rightE = new SingleAssignment();
					rightE.setTarget(be.getRightOperand());
					rightE.addAssignment(BooleanValue.of(condition));
					
					layer.add(rightE);
				}
			}
			layer.remove(asn);
			return true;
		}
		layer.remove(asn);
		return false;
	}

	/**
	 * Evaluates one operand against the wanted truth value. When the resolver has collected
	 * bindings, they are turned into a result node and all of its assignments are copied into the
	 * layer.
	 */
	private boolean runReasoner(Expressible target,
			TriState condState, AssignmentMap layer, RuleEngine2 processor, WalkContext walkCtx,
			Resolver resolver) throws MatchException {
		processor.evaluate(resolver, new ConditionExpression(), target, condState, walkCtx, true);
		if( resolver.bindingCount() != 0 ) {
			ResultNode result = new ResultNode();
			result.setProcessor(resolver);
			FragmentLayout.getHelper().propagate(result, Collections.<ResultNode>emptyList());

			for( Iterator<Assignment> iter = result.getSource().assignmentIterator(); iter.hasNext(); ) {
				Assignment assign = iter.next();
				layer.add(assign);
			}
			
			return true;
		}
		return false;
	}

	/**
	 * Finds the target of a variable in the specified Map.
	 * Accesses to <code>${this.</code> are also looked up on the parent node.
	 * 
	 * @param string
	 *            the access string to resolve
	 * @param map
	 *            the map for value replacement
	 * @param bjs2 the node being processed
	 * @return the replacement object or <code>null</code>, if it cannot be resolved
	 */
	private Object findReference(String string, Map<String, Object> map, InfoNode bjs2) {
		// Example: for "${this.name}", with ${this} stored in the parent under "${foo}", the
		// parent is searched for "${foo.name}". It looks first among the parent's values, then for
		// an assignment whose value is not an object value.
		Object found = map.get(string);
		if( found == null && string.startsWith("${this.")) {
			Object self = map.get("${this}");
			if( self != null ) {
				InfoNode parent = bjs2.getParent();
				Map.Entry result = parent.findKey(self);
				if( result != null ) {
					String str = (String) result.getKey();
					String toCheck = str.substring(0, str.length()-1) + string.substring(6);
					found = parent.getValues().get(toCheck);
					if( found == null ) {
						Literal lit = ExpressionCache.getInstance().getExpression(toCheck);
						Assignment fval = parent.getStore().getAssignment(lit);
						if( fval instanceof SingleAssignment ) {
							Value val = ((SingleAssignment) fval).firstAssignment();
							if ( ! (val instanceof ObjectValue) ) {
								found = val;
							}
						}
					}
				}
			}
		}
		return found;
	}

	/**
	 * When the feature chain of the handler ends in eContainer, the variable is set to the
	 * container of the object held for container. Returns that object, or null.
	 */
	private EObject resolveContainer(Variable attribute,
			Expressible container, FeatureHandler handler, 
			Map<String, Object> map) {
		if( container != null && handler != null ) {
			List<FeatureHandler> handlers = expandFeatures(handler);
			if( "eContainer".equals(handlers.get(handlers.size()-1).getName()) ) {
				Object containerObject = map.get(container.getCache().getLiteral());
				if( containerObject instanceof EObject ) {
					EObject eObject = ((EObject) containerObject).eContainer();
					if( eObject != null ) {
						map.put(attribute.getCache().getLiteral(), eObject);
						return eObject;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Turns a loop assignment into child nodes, one per non-empty item, and a TrackedList of their
	 * values or delegating bindings under the keys "parentKey_index". The loop's LayoutInfo is
	 * stored, so later calls rebuild the list from the same children.
	 */
	private boolean processLayout(InfoNode n, ListAssignment assignment,
			AssignmentMap layer, 
			LoadState current,
			Map<String, Object> map, ErrorReporter reporter) {
		Loop parent = assignment.getFormula();
		LayoutInfo info = n.getBindings().get(parent);
		String parentKey = parent.getHead().getName();
		// The list is flagged, and therefore also collected, only when the loop's flag is FALSE
		// and the loop has a tail.
		boolean tracked = Boolean.FALSE.equals(parent.getFlagValue()) && parent.getTail() != null;
		TrackedList<Object> list = new TrackedList<Object>(tracked);
		int index = 0;
		if( info != null ) {
			// reuse the list and the child nodes created before
			list = info.getValues();
			
			// On later calls the same list object is kept but refilled. Created child values go in
			// directly; the others go in as fresh delegating bindings under the same keys.
			list.clear();
			for(Iterator<InfoNode> iter = info.getDescriptors().iterator(); iter.hasNext(); ) {
				InfoNode child = iter.next();
				Object created = child.getValue();
				if( created != null ) {
					list.add(created);
				} else {
					ElementBinding binding = new DelegatingBinding(child);
					list.add(binding);
					map.put(parentKey + "_" + index, binding);
				}
				index++;
			}
		} else {
			// first create the children
			List<InfoNode> descriptors = new ArrayList<InfoNode>();
			// Keys count only non-empty items: for a head named x, items with 2, 0 and 3
			// assignments give the keys "x_0" and "x_1".
			for( Iterator<CompositeAssignment> iter = assignment.itemIterator(); iter.hasNext(); ) {
				CompositeAssignment item = iter.next();
				if (item.assignmentCount() > 0) {
					InfoNode childDescriptor = n.createChild(item, parentKey);
					descriptors.add(childDescriptor);
					ElementBinding binding = new DelegatingBinding(childDescriptor);
					list.add(binding);
					map.put(parentKey + "_" + index++, binding);
				}
			}
			
			int notNull = assignment.itemCount();
			for(Iterator<CompositeAssignment> iter = assignment.itemIterator(); iter.hasNext(); ) {
				if( iter.next().assignmentCount() == 0 ) {
					notNull--;
				}
			}
			// A loop whose items are all empty is dropped, unless it has no items at all.
			if( notNull == 0 && assignment.itemCount() > 0 ) {
				layer.remove(assignment);
				return false;
			}
			// size stores the non-empty item count, which reportLayout compares with the list
			// size.
			if( n.getBindings().put(parent, new LayoutInfo(list, descriptors, notNull) ) != null ) {
				reporter.report(ReverseMessage.DUPLICATE_LAYOUT_INFO, parent);
			}
		}
		layer.remove(assignment);
		Expressible target = assignment.getTarget();
		// For a composite target, each element is assigned to the matching child and becomes the
		// holder of its binding. The element count must match the child count.
		if( target instanceof Composite ) {
			// assign the elements one by one
			Composite composite = (Composite) target;
			if( composite.getChildCount() == list.size() ) {
				Iterator<Object> listIter = list.iterator();
				Iterator<TreeNode> iter = composite.childIterator();
				while( iter.hasNext() ) {
					TreeNode tree = iter.next();
					SingleAssignment assign = new SingleAssignment();
					Object oo = listIter.next();
					ObjectValue value = new ObjectValue(oo);
					assign.addAssignment(value);
					if( oo instanceof ElementBinding ) {
						((ElementBinding) oo).setHolder(value);
					}
					assign.setTarget((Expressible) tree);
					
					layer.add(assign);
				}
				return true;
			} else {
				throw new RuntimeException("Error in ObjectArray.");
			}
		} else {
			// assign the list as it is
			SingleAssignment assign = new SingleAssignment();

			// Otherwise the list is assigned as a whole. Every binding in it gets the shared value
			// as its holder, and the list is recorded in the map.
			ObjectValue value = new ObjectValue(list);
			assign.addAssignment(value);
			for( Iterator<Object> iter = list.iterator(); iter.hasNext(); ) {
				Object oo = iter.next();
				if( oo instanceof ElementBinding ) {
					((ElementBinding) oo).setHolder(value);
				}
			}
			assign.setTarget(target);
			layer.add(assign);
			map.put(target.getCache().getLiteral(), list);
		}
		
		return true;
	}

	/**
	 * Returns the binding itself, the bindings contained in a collection, or an empty set for
	 * anything else, including null.
	 */
	private Set<ElementBinding> asBindings(Object value) {
		Set<ElementBinding> binding = new LinkedHashSet<ElementBinding>();
		if( value instanceof ElementBinding ) {
			binding.add((ElementBinding) value);
		} else if( value instanceof Collection ) {
			for( Iterator<?> iter = ((Collection) value).iterator(); iter.hasNext(); ) {
				Object o = iter.next();
				if( o instanceof ElementBinding ) {
					binding.add((ElementBinding) o);
				}
			}
		}
		return binding;
	}

	/**
	 * If any linked store belongs to a node whose store is copied, this node takes that node's
	 * created object, through its tuple wrapper or through a new tuple stored under "${name}", and
	 * true is returned. Otherwise the linked assignments are merged into the node's store. New
	 * targets move over; duplicates are removed from the link and reported when their text
	 * differs, except for tuple-typed targets.
	 */
	private boolean propagateFragments(InfoNode node, ResolverContext ctx ) {
		// merge the linked fragments into the evaluation state of the node
		AssignmentMap toDissolve = node.getStore();
		if( toDissolve.linkCount() > 0 ) {
			AssignmentMap map = null;
			for( Iterator<AssignmentMap> iter = toDissolve.linkIterator(); iter.hasNext(); ) {
				map = iter.next();
				InfoNode d = map.getDomain();
				if( d != null && d.isStoreCopied() ) {
					break;
				}
				map = null;
			}
			if( map != null ) {
				MemberFragmentTupleWrapper gen = utilities.asTuple(node.getValue());
				if (gen != null) {
					gen.setElement(map.getDomain().getCreated());
				} else {
					EObject created = utilities.createTuple(map.getDomain().getCreated(), toDissolve.getLevel()).getTupleObject();
					node.getValues().put("${" + node.getName() + "}", created );
				}
				return true;
			}
			map = null;
			for( Iterator<AssignmentMap> iter = toDissolve.linkIterator(); iter.hasNext(); ) {
				map = iter.next();
				for( Iterator<Assignment> iter2 = map.assignmentIterator(); iter2.hasNext(); ) {
					Assignment assign = iter2.next();
					Assignment assign2 = toDissolve.getAssignment(assign.getTarget().getCache());
					if (assign2 != null) {
						if (! assign2.toString().equals(assign.toString())) {
							ClassHandler defaultType = utilities.getTupleClassHandler();
							Expressible target = assign.getTarget();
							if( target instanceof Variable ) {
								FeatureBinding binding = ((Variable) target).getKind();
								if( binding == null || binding.getExtraClassHandler() != defaultType ) {
									ctx.getReporter().report(ReverseMessage.CONFLICTING_FRAGMENTS, assign, assign2);
								}
							}
						}
						map.remove(assign);
					} else {
						toDissolve.add(assign);
						map.remove(assign);
					}
				}
				
			}
		}
		return false;
	}

	/**
	 * Sets the child's ${this} to the parent's created object, unless the child already holds a
	 * real object.
	 */
	private void propagateThis(InfoNode from, InfoNode to) {
		Map<String, Object> values = to.getValues();
		final Object val = values.get("${this}");
		if( val == null || val instanceof ElementBinding ) {
			final EObject created = from.getCreated();
			if (created != null) {
				values.put("${this}", created);
			}
		}
	}

	/**
	 * Walks nodes with copied stores in post-order, and the unnamed root is skipped after its
	 * children. Leftover non-equality assignments and non-delegating bindings are reported. With
	 * commit and a created object, the variables of the store and its links go to the object
	 * handler when the value is an EObject and the store is locked. A node without a real value is
	 * reported as uncreated.
	 */
	public void finalizeNode(InfoNode node, boolean commit, ErrorReporter reporter) {
		if( ! node.isStoreCopied() ) {
			return;
		}
		
		for( Iterator<InfoNode> iter = node.childIterator(); iter.hasNext(); ) {
			InfoNode child = iter.next();
			finalizeNode(child, commit, reporter);
		}
		
		if( node.getName() == null ) {
			return;
		}
		
		for( Iterator<Assignment> iter = node.getStoreCopy().assignmentIterator(); iter.hasNext(); ) {
			Assignment assign = iter.next();
			if( ! ( assign.getTarget() instanceof EqualsOperator )) {
				reporter.report(ReverseMessage.UNPROCESSED_ASSIGNMENT, assign);
			}
		}
		for( Iterator<Map.Entry<String, Object>> iter = node.getValues().entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry<String, Object> mapEntry = iter.next();
			
			Object value = mapEntry.getValue();
			if( value instanceof ElementBinding && ! (value instanceof DelegatingBinding)) {
				ElementBinding creator = (ElementBinding) value;
				reporter.report(ReverseMessage.UNCREATED_OBJECT, mapEntry.getKey(), creator.getHandler().getName(), creator.getValues());
			}
		}
		
		Object value = node.getValue();
		if( value != null && ! (value instanceof ElementBinding) ) {
			if( node.getCreated() != null && commit ) {
				AssignmentMap leftOver = node.getStore();
				List variables = leftOver.getVariables();
				for( Iterator<AssignmentMap> iter2 = leftOver.linkIterator(); iter2.hasNext(); ) {
					AssignmentMap layer = iter2.next();
					List layerVariables = layer.getVariables();
					if( layerVariables != null ) {
						variables.addAll(layerVariables);
					}
				}
				if( value instanceof EObject && leftOver.isLocked() ) {
					ReversePlugin.getInstance().getObjectHandler(node.getPackage()).processAll(variables, node, reporter);
				}
				return;
			}
		} else {
			// there is no object created
			reporter.report(ReverseMessage.UNCREATED_ELEMENT, node.getName());
		}
	}

	/**
	 * Post-order walk that hands each loop list of a created node to the layout processor. It
	 * skips lists whose size differs from the non-empty item count, lists marked collected and
	 * lists without a feature, and reports a node without a reference.
	 */
	public void reportLayout(InfoNode node, ErrorReporter reporter) {
		if( ! node.isStoreCopied() ) {
			return;
		}
		for( Iterator<InfoNode> iter = node.childIterator(); iter.hasNext(); ) {
			InfoNode child = iter.next();
			reportLayout(child, reporter);
		}
		
		EObject obj = node.getCreated();
		if( obj == null ) {
			return;
		}
		LayoutKey fkey = node.getReference();
		if( fkey == null ) {
			reporter.report(ReverseMessage.FILEINFO_IS_NULL, node.getDescriptor().getName());
			return;
		}
		LayoutSnapshotProcessor processor = ReversePlugin.getInstance().getObjectHandler(node.getPackage());
		for( Iterator<Map.Entry<Loop, LayoutInfo>> iter = node.getBindings().entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry<Loop, LayoutInfo> entry = iter.next();
			Loop parent = entry.getKey();
			TrackedList values = entry.getValue().getValues();
			if( entry.getValue().getSize() != values.size() ) {
				continue;
			}
			if( values.isCollected() ) {
				continue;
			}
		
			if( values.getFeatureHandler() == null ) {
				reporter.report(ReverseMessage.NO_FEATURE_FOUND, values);
				continue;
			}
			processor.processElement(fkey, obj, parent, values, reporter);
		}
		
	}
	
	/**
	 * Resolved on first use and kept. A lookup failure is rethrown unchecked.
	 */
	private ClassHandler getStringHandler() {
		if( stringHandler == null ) {
			try {
				stringHandler = Activator.getDefault().getFeatureAccessModule().getClassHandler(String.class.getName());
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		return stringHandler;
	}
	
	/**
	 * True for plain types and for String.
	 */
	private boolean isPlainOrString(ClassHandler fieldType) {
		return fieldType.isPlain() || fieldType.equals(getStringHandler());
	}

	/**
	 * Only a false boolean value for an unknown class counts; callers then drop the assignment
	 * without a report.
	 */
	private boolean isUnknownClassValue(Value assignValue,
			ClassHandler type ) {
		if( type instanceof UnknownClass && 
			assignValue instanceof BooleanValue &&
			! ((BooleanValue) assignValue).isAssigned() ) {
			return true;
		}
		return false;
	}

	/**
	 * A list of assigned values that remembers the feature it belongs to.
	 */
	public static class TrackedList<E> extends ArrayList<E> {
		
		public TrackedList() {
			super();
		}
		
		/**
		 * A flagged list is also marked collected from the start, which makes reportLayout skip
		 * it.
		 */
		public TrackedList(boolean flag) {
			this.flagged = flag;
			if( flagged ) {
				setCollected(true);
			}
		}
		
		/**
		 * Read by processSingleAssignment: a flagged list makes the target collection retain only
		 * the list's elements before missing ones are added.
		 */
		private boolean flagged = false;
		
		/**
		 * Indicates whether this list has been flagged.
		 * @return <code>true</code> iff elements missing from this list are removed from the target collection
		 */
		public boolean isFlagged() {
			return flagged;
		}
		
		public void setFlagged(boolean flag) {
			this.flagged = flag;
		}
		
		/**
		 * Field the list's values belong to. It is set by processSingleAssignment and must be
		 * present for reportLayout to process the list.
		 */
		private FeatureHandler featureHandler;

		public FeatureHandler getFeatureHandler() {
			return featureHandler;
		}

		public void setFeatureHandler(FeatureHandler field2) {
			this.featureHandler = field2;
		}

		/**
		 * When true, reportLayout skips this list.
		 */
		private boolean collected = false;

		public boolean isCollected() {
			return collected;
		}

		public void setCollected(boolean collected) {
			this.collected = collected;
		}
	}
	
	/**
	 * This class can be used to track the assigned values to a layout element.<br>
	 * 
	 *
	 */
	public static class LayoutInfo {
		
		/**
		 * size is the number of non-empty loop items at creation, values holds the current
		 * elements or bindings, and descriptors are the child nodes in item order.
		 */
		private final TrackedList<Object> values;
		private final List<InfoNode> descriptors;
		private final int size;
		
		public LayoutInfo(TrackedList<Object> values, List<InfoNode> descriptors, int size) {
			this.values = values;
			this.descriptors = descriptors;
			this.size = size;
		}
		
		public TrackedList<Object> getValues() {
			return values;
		}
		
		public List<InfoNode> getDescriptors() {
			return descriptors;
		}
		
		public int getSize() {
			return size;
		}
	}
	
	/**
	 * Used for its similarity checker. The options set the distinct-metamodels flag and make the
	 * engine ignore IDs and XMI IDs.
	 */
	private static class SimilarityMatchEngine extends GenericMatchEngine {

		protected void updateSettings(MatchSettings settings, Map<String, Object> options) {
			options.put("match.distinct.metamodels", true);
			options.put("match.ignore.id", true);
			options.put("match.ignore.xmi.id", true);
			super.updateSettings(settings, options);
		}

		/**
		 * <p>
		 * Calls modelMatch once so that the engine is set up before the
		 * similarity checker is prepared.
		 * </p>
		 * <p>
		 * The NullPointerException resulting from this call is expected.
		 * </p>
		 * 
		 * @return the prepared similarity checker
		 */
		public org.eclipse.emf.compare.match.engine.AbstractSimilarityChecker createChecker() {
			// An InterruptedException is rethrown unchecked; any other exception besides these two
			// propagates.
			try {
				this.modelMatch(null, null, new HashMap<String, Object>());
			} catch (NullPointerException t) {
				// expected, the engine is set up anyway
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
			return super.createChecker();
		}
		
	}
	
}
