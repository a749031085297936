package com.velmetia.modelmapping;

import com.velmetia.obf.matching.ReverseMessage;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.codegen.util.StereotypedElement;
import com.velmetia.features.Adornment;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.features.ReferenceHandler;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.obf.access.FeatureBinding;
import com.velmetia.obf.ast.AndOperation;
import com.velmetia.obf.ast.ArrayNode;
import com.velmetia.obf.ast.BinaryExpression;
import com.velmetia.obf.ast.EqualsOperator;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.MethodCall;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.NotEqualsOperator;
import com.velmetia.obf.ast.Scope;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.bindings.Binding;
import com.velmetia.obf.bindings.BooleanBinding;
import com.velmetia.obf.bindings.StringBinding;
import com.velmetia.obf.umlelements.BuilderMarker;
import com.velmetia.obf.builders.BuilderParameters;
import com.velmetia.obf.umlelements.ElementWrapper;
import com.velmetia.obf.umlelements.ParameterizedBuilder;
import com.velmetia.obf.umlelements.TypeMapper;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.evaluation.EvaluationException;
import com.velmetia.obf.factories.ClassHandlerFactory;
import com.velmetia.obf.factories.FieldHandlerFactory;
import com.velmetia.obf.fragments.CodegenSource;
import com.velmetia.obf.fragments.LayoutChild;
import com.velmetia.obf.fragments.LayoutOperation;
import com.velmetia.obf.fragments.OperationResult;
import com.velmetia.obf.fragments.ReplacementResult;
import com.velmetia.codegen.frontend.matching.FrontendResult;
import com.velmetia.codegen.frontend.matching.MatchedResult;
import com.velmetia.codegen.frontend.matching.ResultNode;
import com.velmetia.obf.keys.HandlerKey;
import com.velmetia.obf.keys.HandlerKeyFactory;
import com.velmetia.obf.layout.LayoutStore;
import com.velmetia.obf.layout.ReverseElement;
import com.velmetia.obf.layout.SourceInfo;
import com.velmetia.obf.locator.ElementLocator;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.uml.handlers.AbstractUmlOperation;
import com.velmetia.uml.handlers.ActionHandler;
import com.velmetia.uml.handlers.ClassifierActionMarker;
import com.velmetia.uml.handlers.ExtendedMappingOperation;
import com.velmetia.uml.handlers.GeneralizationOperation;
import com.velmetia.uml.handlers.StereotypeMarker;
import com.velmetia.obf.plugin.MatchEngine;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.codegen.preferences.ReversePreferences;
import com.velmetia.obf.walker.ParseFrame;
import com.velmetia.obf.walker.WalkContext;
import com.velmetia.obf.registry.FileIndex;
import com.velmetia.obf.registry.ModelRegistry;
import com.velmetia.obf.resources.ModelResource;
import com.velmetia.obf.rules.ConditionOutcome;
import com.velmetia.obf.rules.EvaluatorStore;
import com.velmetia.obf.rules.RuleException;
import com.velmetia.obf.subsets.DerivedHandler;
import com.velmetia.obf.subsets.SubsetHandler;
import com.velmetia.obf.subsets.SubsetsAnnotation;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.obf.umlmodel.TemporaryResourceSet;
import com.velmetia.obf.umlmodel.UmlModelService;
import com.velmetia.obf.umlutil.FieldAccess;
import com.velmetia.obf.umlutil.PackageUtils;
import com.velmetia.obf.jz.StereotypeClassHandler;
import com.velmetia.values.AssignmentState;
import com.velmetia.values.NullState;
import com.velmetia.values.StringValue;
import com.velmetia.values.Value;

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
import org.eclipse.uml2.uml.Parameter;
import org.eclipse.uml2.uml.ParameterDirectionKind;
import org.eclipse.uml2.uml.ProfileApplication;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * Keeps three pieces of per-instance state used by the mapping passes: the eContainer handler
 * fetched in the constructor, the replaceable qualified-name rules, and a lazily cached handler
 * for java.lang.String; all other work flows through method arguments, the InfoNode tree and the
 * Diagnostics object.
 */
public class UmlModelSynchronizer extends Factory {

  /**
   * Outcome of determineFileStatus; createsFiles() is true for ADDITIONAL_NEW_FILES and
   * EMPTY_MODEL, which makes synchronize map directly into the shared editing domain, while the
   * two false values select the copy, match and remap path.
   */
  private enum FileStatus {
    EXISTING_FILES(false), POTENTIALLY_EXISTING_FILES(false),
    ADDITIONAL_NEW_FILES(true), EMPTY_MODEL(true);

    private final boolean newFiles;

    FileStatus(boolean newFiles) {
      this.newFiles = newFiles;
    }

    public boolean createsFiles() {
      return this.newFiles;
    }
  }

  protected final ReversePreferences configuration = ReversePlugin.getInstance()
      .getPreferenceStore();

  /**
   * Fails construction with a RuntimeException if the EObject class handler or its eContainer
   * method cannot be obtained, so an instance always has a non-null containerHandler.
   */
  public UmlModelSynchronizer() {
    FeatureAccessModule module = UmlLabPlugin.getInstance().getFeatureAccessModule();

    try {
      // The empty String array selects the no-argument eContainer method; expandSubsets appends
      // this handler whenever a subset chain ends at the container feature.
      this.containerHandler = module.getClassHandlerForType(EcorePackage.Literals.EOBJECT)
          .getMethod("eContainer", new String[0]);
    } catch (Exception e) {
      throw new RuntimeException("Classloader problems", e);
    }

    // Qualified-name rules are a composite of five resolvers added in this order; resolveTypes
    // reads them through getRules, so a resolver installed via setRules replaces the whole chain
    // for later synchronizations.
    CompositeResolver resolver = new CompositeResolver();

    resolver.getResolvers().add(new EmptyResolver());

    resolver.getResolvers().add(new ImportResolver());

    resolver.getResolvers().add(new PackageResolver());

    resolver.getResolvers().add(new DefaultPackageResolver());

    resolver.getResolvers().add(new SimpleNameResolver());

    this.rules = resolver;
  }

  public QualifiedNameResolver getRules() {
    return this.rules;
  }

  public void setRules(QualifiedNameResolver rules) {
    this.rules = rules;
  }

  /**
   * Sorts the results into files that are already known and elements that a MatchedResult points
   * at, picks a FileStatus, then either maps directly or runs the temporary-copy path. That path
   * rebuilds the mapping between copied and original elements, deletes originals that are no
   * longer produced, and repeats the mapping on the real model. Returns early without completing
   * when prepareSynchronization or the monitor signals cancellation.
   */
  @Override
  public void synchronize(final org.eclipse.uml2.uml.Package pkg,
      List<? extends FrontendResult> results, final ErrorReporter log, boolean finish,
          final IProgressMonitor monitor) {
    // A null or empty package name is replaced before anything else, so later qualified-name work
    // on this package always starts from a non-empty name.
    if (pkg.getName() == null || pkg.getName().length() == 0) {
      pkg.setName("ReverseEngineeredProject");
    }

    final ModelRegistry registry = ModelRegistry.getInstance();
    FileIndex index = registry.getFileIndex();
    ElementLocator locator = registry.getElementLocator();
    // This layout store belongs to the original package; the remapping steps further down remove
    // sources from it, while the copied package gets its own store lookup at the remap call.
    LayoutStore layoutStore = registry.getLayoutStore((EObject) pkg);

    final Collection<IFile> files = index.getFiles(pkg);
    final Set<IFile> touchedFiles = new LinkedHashSet<IFile>();
    Set<EObject> elements = new LinkedHashSet<EObject>();

    // Results that did not match, have no resource, or whose resource does not adapt to an IFile
    // contribute nothing to the file status.
    for (FrontendResult result : results) {
      if (!result.isMatch()) {
        continue;
      }

      ModelResource resource = result.getSourceUnit().getResource();
      if (resource != null) {
        Object adapted = resource.getAdapter(IFile.class);

        if ((adapted instanceof IFile)) {
          IFile file = (IFile) adapted;

          // For a MatchedResult the model element for the file is looked up first in the layout
          // store by workspace path (backslashes turned into forward slashes, e.g. "\p\A.java"
          // becomes "/p/A.java"), then through the locator at offset 0; a result found by neither
          // is dropped.
          if ((result instanceof MatchedResult)) {
            String path = file.getFullPath().toString()
                .replaceAll("\\\\", "/");

            EObject element = layoutStore.findElement(pkg, path);
            if (element == null) {
              element = locator.locate(file, 0, pkg);
            }
            if (element != null) {
              elements.add(element);
            }

          } else if (files.contains(file)) {
            touchedFiles.add(file);
          }
        }
      }
    }

    final FileStatus status = determineFileStatus(pkg, files, touchedFiles, elements);

    final Diagnostics diagnostics;
    // Direct path: the mapping runs in the shared domain, and a null Diagnostics means the monitor
    // was cancelled, so neither fixAssociations nor complete runs.
    if (status.createsFiles()) {
      diagnostics = prepareSynchronization(pkg, results, log, monitor,
          TransactionUtils.getEditingDomain());
      if (diagnostics == null) {
        return;
      }
    } else {
      Resource old = pkg.eResource();

      // The whole resource content is deep-copied into a temporary resource set with its own
      // transactional editing domain and the same URI, so the mapping can freely add and destroy
      // elements in the copy while the original model is changed only at the end.
      final Collection<EObject> contents = EcoreUtil.copyAll(old.getContents());
      TemporaryResourceSet resourceSet = new TemporaryResourceSet(old.getResourceSet());

      TransactionalEditingDomain domain = new TransactionalEditingDomainImpl.FactoryImpl()
          .createEditingDomain(resourceSet);
      final Resource result = resourceSet.createResource(old.getURI());

      // The copy is added inside a transaction because a TransactionalEditingDomain rejects
      // unprotected writes to its resources.
      TransactionUtils.executeRunnable(domain, new Runnable() {
        @Override
        public void run() {
          result.getContents().addAll(contents);
        }
      }, "Create temporary model-mapping resource");

      // resultToOriginal links every copied element to its original and later drives remapping;
      // originalToResult is kept only for properties and associations, which the association-end
      // rescue below looks up in reverse.
      final Map<EObject, EObject> resultToOriginal = new LinkedHashMap<EObject, EObject>();
      Map<EObject, EObject> originalToResult = new LinkedHashMap<EObject, EObject>();
      // Both trees are walked in step, so the pairing stays correct only while the copy's
      // traversal yields the same sequence as the original minus the AnyType entries skipped
      // below.
      Iterator<EObject> first = old.getAllContents();
      Iterator<EObject> second = result.getAllContents();

      org.eclipse.uml2.uml.Package remappedPackage = null;
      final Set<Element> touchedElements = new LinkedHashSet<Element>();

      while (first.hasNext()) {
        EObject original = first.next();

        // AnyType contents are reported and the copy iterator is not advanced for them.
        if ((original instanceof AnyType)) {
          log.report(ReverseMessage.ANY_TYPE_ELEMENT_FOUND, new Object[] { original });
        } else {
          EObject mapped = second.next();

          // The copy of the synchronized package becomes the root for the temporary mapping.
          if (original == pkg) {
            remappedPackage = (org.eclipse.uml2.uml.Package) mapped;
          }

          resultToOriginal.put(mapped, original);
          if (((mapped instanceof Property)) || ((mapped instanceof Association))) {
            originalToResult.put(original, mapped);
          }

          // Only copies of elements located for MatchedResult files are gathered; they are
          // destroyed before the mapping so it sees the model without them.
          if (!elements.contains(original)) {
            continue;
          }

          touchedElements.add((Element) mapped);
        }
      }

      if (!touchedElements.isEmpty()) {
        TransactionUtils.executeRunnable(domain, new Runnable() {
          @Override
          public void run() {
            for (Element element : touchedElements) {
              element.destroy();
            }
          }
        }, "Remove element because file was deleted.");
      }

      // Second mapping call, this time against the copied package in the temporary domain; null
      // again means cancellation.
      diagnostics = prepareSynchronization(remappedPackage, results, log, monitor, domain);
      if (diagnostics == null) {
        return;
      }

      // Layouts are stored while the InfoNodes still reference elements of the copy; the copied
      // package's layout store is given resultToOriginal further down.
      storeLayouts(diagnostics.getRootNode(), log);

      final org.eclipse.uml2.uml.Package mappedPackage = remappedPackage;
      // Deletion detection runs through executeTracked so every object it adds or removes in the
      // copy is recorded in the diagnostics sets.
      executeTracked(new Runnable() {
        @Override
        public void run() {
          // POTENTIALLY_EXISTING_FILES passes null instead of a file set to the deletion detector;
          // the other status on this path (EXISTING_FILES) passes the touched files, which may be
          // empty when only located elements caused the status.
          Set<IFile> filesToCheck = status == FileStatus.POTENTIALLY_EXISTING_FILES ? null
              : touchedFiles;

          registry.getDeletionDetector()
          .detectDeletions(mappedPackage, filesToCheck, monitor, log);
        }
      }, diagnostics, domain, "Detect elements to delete.");

      // unmatchResult starts as every copied element; walking the copy after mapping removes each
      // survivor, and anything not found there was created by the mapping and goes into
      // unmatchedOriginal despite its name. What stays in unmatchResult are copies that the
      // mapping or deletion detection removed.
      Set<EObject> unmatchResult = new LinkedHashSet<EObject>(resultToOriginal.keySet());
      Set<EObject> unmatchedOriginal = new LinkedHashSet<EObject>();

      Iterator<EObject> it = result.getAllContents();
      while (it.hasNext()) {
        EObject resourceContent = it.next();

        if (!unmatchResult.remove(resourceContent)) {
          unmatchedOriginal.add(resourceContent);
        }
        else if ((resourceContent instanceof Association)) {
          Association association = (Association) resourceContent;

          if (association.getMemberEnds().size() < 2) {
            unmatchResult.add(association);
          }
        }

      }

      // Rescue of association ends: a removed copy whose original property belongs to an
      // association as a member end, is not owned by the association, has an other end whose copy
      // survived and is also not association-owned, is kept by moving the original into the
      // association's owned ends instead of destroying it.
      for (EObject unmatchedElement : new ArrayList<EObject>(unmatchResult)) {
        if ((unmatchedElement instanceof Property)) {
          Property element = (Property) resultToOriginal
              .get(unmatchedElement);

          Association elementAssociation = element.getAssociation();
          if ((elementAssociation == null)
              || (element.eContainer() == elementAssociation))
          {

            continue;
          }

          Property oldElementOtherEnd = element.getOtherEnd();
          if (oldElementOtherEnd == null)
          {
            continue;
          }

          Property other = (Property) originalToResult
              .get(oldElementOtherEnd);
          if (unmatchResult.contains(other))
          {
            continue;
          }

          if (oldElementOtherEnd.eContainer() == elementAssociation)
          {
            continue;
          }

          // Both the property copy and the association's copy leave the unmatched set so neither
          // original is destroyed below, the name is cleared, and the mapping entry is dropped so
          // remapping does not redirect to the moved property.
          unmatchResult.remove(unmatchedElement);
          unmatchResult.remove(originalToResult.get(elementAssociation));

          elementAssociation.getOwnedEnds().add(element);
          element.setName("");

          resultToOriginal.remove(unmatchedElement);
        }

      }

      // Properties of associations stereotyped UMLLabProfile::Reference that gain a match are
      // collected here and added to the diagnostics' added objects after the final run, so
      // fixAssociations visits them.
      Set<EObject> preserved = new HashSet<EObject>();
      // Similarity matching is attempted only when there are both new elements and removed copies;
      // otherwise every removed copy's original is destroyed below.
      if ((!unmatchedOriginal.isEmpty()) && (!unmatchResult.isEmpty())) {
        ModelMatchEngine engine = new ModelMatchEngine();

        AbstractSimilarityChecker checker = engine.createChecker();
        try
        {
          // Removed copies are grouped by getMetaClass, which puts classes, interfaces and
          // enumerations into one Classifier group; pairs whose exact eClass differs are still
          // skipped when matches are applied.
          Map<EClass, Set<EObject>> resultMap = new LinkedHashMap<EClass, Set<EObject>>();

          for (EObject metaElement : unmatchResult) {
            EClass metaClass = getMetaClass(metaElement);

            Set<EObject> resultContents = resultMap
                .get(metaClass);
            if (resultContents == null) {
              resultContents = new LinkedHashSet<EObject>();
              resultMap.put(metaClass, resultContents);
            }
            resultContents.add(metaElement);
          }

          Map<EObject, EObject> resultMatches = new LinkedHashMap<EObject, EObject>();

          // Each new element is compared with the originals of the removed copies in its group,
          // and the best-scoring copy is remembered in match with its score in maxSimilarity.
          for (EObject original : unmatchedOriginal) {
            double maxSimilarity = 0.0D;
            EObject match = null;

            Set<EObject> differents = resultMap
                .get(getMetaClass(original));
            if (differents != null) {
              for (EObject different : differents) {
                // Parameters are only compared when their directions agree or neither is a return
                // parameter; e.g. in vs out is compared, in vs return is skipped.
                if ((original instanceof Parameter)) {
                  ParameterDirectionKind originalDirection = ((Parameter) original)
                      .getDirection();

                  ParameterDirectionKind differentDirection = ((Parameter) resultToOriginal
                      .get(different)).getDirection();
                  if ((originalDirection != differentDirection)
                      && ((originalDirection == ParameterDirectionKind.RETURN_LITERAL) || (differentDirection == ParameterDirectionKind.RETURN_LITERAL)))
                  {
                    continue;
                  }
                }

                // A new classifier carrying the UMLLabProfile::Reference stereotype may only match
                // a removed classifier whose original carries it too.
                if (((original instanceof Classifier))
                    && (((Classifier) original)
                        .getAppliedStereotype("UMLLabProfile::Reference") != null)
                        && (((Classifier) resultToOriginal
                            .get(different))
                            .getAppliedStereotype("UMLLabProfile::Reference") == null))
                {
                  continue;
                }

                double similarity = checker.absoluteMetric(original, resultToOriginal.get(different));

                // A strictly better score wins; an equal score replaces the current candidate only
                // when that candidate is already claimed in resultMatches by an earlier new
                // element.
                if ((similarity > maxSimilarity)
                    || ((similarity == maxSimilarity) && (match != null) && (resultMatches
                        .get(match) != null)))
                {
                  match = different;
                  maxSimilarity = similarity;
                }
              }
            }

            // Scores of 0.3 or less leave the new element unmatched; e.g. a best score of 0.25
            // keeps it as a new element, while 0.6 lets it claim the removed copy.
            if (maxSimilarity > 0.3D)
            {
              // If another new element already claimed this copy, the later one takes over only
              // when it scores strictly higher than the earlier claimant; the displaced element is
              // not matched again.
              EObject originalMatch = resultMatches.get(match);
              if (originalMatch != null) {
                if (checker.absoluteMetric(originalMatch,
                    resultToOriginal.get(match)) < maxSimilarity)
                {
                  resultMatches.put(match, original);
                }
              } else {
                resultMatches.put(match, original);
              }
            }
          }

          // Each entry pairs a removed copy (key) with the new element that claimed it (value).
          for (Map.Entry<EObject, EObject> entry : resultMatches.entrySet()) {
            EObject unmatchedElement = entry.getKey();
            EObject clonedContainer = entry.getValue();

            if (unmatchedElement.eClass() != clonedContainer.eClass())
            {
              continue;
            }

            unmatchedOriginal.remove(clonedContainer);
            unmatchResult.remove(unmatchedElement);

            // The new element is mapped to the removed copy's original, so remapping below makes
            // the parse tree and layouts treat it as that existing model element, and the original
            // escapes destruction.
            resultToOriginal.put(clonedContainer,
                resultToOriginal.get(unmatchedElement));

            if ((unmatchedElement instanceof Property)) {
              Property element = (Property) resultToOriginal.get(unmatchedElement);
              Association association = element.getAssociation();
              if ((association != null)
                  && (association
                      .getAppliedStereotype("UMLLabProfile::Reference") != null)) {
                preserved.add(element);
              }
            }
          }
        }
        catch (FactoryException e) {
          throw new RuntimeException(e);
        }
      }

      // Originals of copies that remain unmatched are destroyed in the real model and their
      // entries removed, so remapping never points at destroyed elements.
      for (EObject unmatchedElement : unmatchResult) {
        EObject oldElement = resultToOriginal.remove(unmatchedElement);

        if ((oldElement instanceof Element)) {
          if ((oldElement instanceof Operation)) {
            Operation originalOperation = (Operation) oldElement;

            // The behaviors implementing a removed operation are destroyed with it; the list is
            // copied first because destroying a behavior changes getMethods during iteration.
            for (Behavior method : new ArrayList<Behavior>(originalOperation.getMethods())) {
              method.destroy();
            }
          }

          ((Element) oldElement).destroy();
        } else if (oldElement != null) {
          EcoreUtil.remove(oldElement);
        }

      }

      registry.getLayoutStore((EObject) remappedPackage).remapElements(resultToOriginal);

      // Each top-level parse node drops its source from the original package's layout store and is
      // remapped from copied to original elements before the real run.
      Iterator it2 = diagnostics.getRootNode().childIterator();
      while (it2.hasNext()) {
        InfoNode node = (InfoNode) it2.next();

        layoutStore.removeSource(node.getSourceRef());

        node.remap(resultToOriginal);
      }

      // The diagnostics are reset and the temporary resource is unloaded, removed and disconnected
      // so the copy does not stay attached to the temporary domain.
      diagnostics.reset();
      result.unload();
      resourceSet.getResources().remove(result);
      TransactionUtil.disconnectFromEditingDomain(result);

      // The remapped nodes are mapped once more, now into the real model through the shared
      // domain; cancellation returns before fixAssociations and complete.
      runSynchronization(diagnostics, TransactionUtils.getEditingDomain());
      if ((monitor != null) && (monitor.isCanceled())) {
        return;
      }

      diagnostics.getAddedObjects().addAll(preserved);
    }

    // Both branches end here: association fixes for every added property, then recursive
    // completion with the finish flag.
    fixAssociations(diagnostics);
    complete(diagnostics.getRootNode(), finish, log);
  }

  /**
   * Maps Class, Interface and Enumeration instances to the shared CLASSIFIER metaclass and
   * anything else to its own eClass, so similarity candidates of those three kinds share one
   * group.
   */
  private EClass getMetaClass(EObject metaElement) {
    if ((!(metaElement instanceof org.eclipse.uml2.uml.Class))
        && (!(metaElement instanceof Interface)) && (!(metaElement instanceof Enumeration)))
      return metaElement.eClass();
    return UMLPackage.Literals.CLASSIFIER;
  }

  /**
   * No touched files and no located elements: with no indexed files, a package holding only
   * profile applications and element imports is EMPTY_MODEL, otherwise POTENTIALLY_EXISTING_FILES;
   * with indexed files it is ADDITIONAL_NEW_FILES. Any touched file or located element gives
   * EXISTING_FILES.
   */
  private FileStatus determineFileStatus(org.eclipse.uml2.uml.Package pkg, Collection<IFile> files,
      Set<IFile> touchedFiles, Set<EObject> elements)
  {
    if ((touchedFiles.isEmpty()) && (elements.isEmpty())) {
      if (files.isEmpty()) {
        if (hasOnlyImports(pkg)) {
          return FileStatus.EMPTY_MODEL;
        }
        return FileStatus.POTENTIALLY_EXISTING_FILES;
      }

      return FileStatus.ADDITIONAL_NEW_FILES;
    }

    return FileStatus.EXISTING_FILES;
  }

  /**
   * Returns true for a package whose owned elements are all profile applications or element
   * imports, including a package that owns nothing.
   */
  private boolean hasOnlyImports(org.eclipse.uml2.uml.Package pkg) {
    for (Element element : pkg.getOwnedElements())
      if ((!(element instanceof ProfileApplication)) && (!(element instanceof ElementImport)))
        return false;
    return true;
  }

  /**
   * Runs the given runnable in a transaction while recording added and removed objects in the diagnostics.
   */
  private void executeTracked(Runnable runnable, final Diagnostics diagnostics, TransactionalEditingDomain domain,
      String label) {
    // Listens to non-touch notifications of event types 3 to 6, which are EMF's Notification.ADD,
    // REMOVE, ADD_MANY and REMOVE_MANY; because other types are filtered out, the switch's default
    // branch is not reached with this filter.
    NotificationFilter filter = NotificationFilter.NOT_TOUCH.and(
        NotificationFilter.createEventTypeFilter(3).or(
            NotificationFilter.createEventTypeFilter(4)).or(
                NotificationFilter.createEventTypeFilter(5)).or(
                    NotificationFilter.createEventTypeFilter(6)));

    ResourceSetListenerImpl listener = new ResourceSetListenerImpl(
        filter) {
      // Precommit-only: the listener collects changes just before each transaction commits and
      // never runs after it.
      public boolean isPrecommitOnly() {
        return true;
      }

      public Command transactionAboutToCommit(
          ResourceSetChangeEvent event) throws RollbackException
          {
        // The local named removed is the diagnostics' added-objects set and unset is its
        // removed-objects set. An add first cancels an earlier removal of the same object, so a
        // move (remove from one owner, add to another) leaves no entry in either set; otherwise
        // the object is recorded as added.
        Set<EObject> removed = diagnostics.getAddedObjects();
        Set<EObject> unset = diagnostics.getRemovedObjects();

        for (Object item : event.getNotifications()) {
          Notification notification = (Notification) item;
          Object oldValue = notification.getOldValue();
          Object newValue = notification.getNewValue();

          switch (notification.getEventType()) {
            case 3:
              // Single adds are counted only when the notification carries a feature and the new
              // value is an EObject.
              if (notification.getFeature() != null) {
                if ((newValue instanceof EObject)) {
                  if (!unset.remove(newValue)) {
                    removed.add((EObject) newValue);
                  }
                }
              }

              break;
            case 6:
              for (Object removedObject : (Collection) oldValue) {
                if ((removedObject instanceof EObject)) {
                  unset.add((EObject) removedObject);
                }
              }
              break;
            case 5:
              for (Object addedObject : (Collection) newValue) {
                if ((addedObject instanceof EObject)) {
                  if (!unset.remove(addedObject)) {
                    removed.add((EObject) addedObject);
                  }
                }
              }

              break;
            case 4:
              if ((oldValue instanceof EObject)) {
                unset.add((EObject) oldValue);
              }
              break;
            default:
              throw new UnsupportedOperationException();
          }
        }

        // Returning null adds no extra command to the transaction.
        return null;
          }
    };
    // The listener is attached only for this one runnable and removed in finally even if the
    // runnable throws.
    domain.addResourceSetListener(listener);
    try {
      TransactionUtils.executeRunnable(domain, runnable, label);
    } finally {
      domain.removeResourceSetListener(listener);
    }
  }

  /**
   * Maps a single element without the copy and match path, in the shared domain; it skips
   * storeLayouts and fixAssociations and completes only when the mapping was not cancelled.
   */
  @Override
  public void synchronizeElement(Element element, List<? extends FrontendResult> results,
      ErrorReporter log, boolean finish, IProgressMonitor monitor) {
    Diagnostics diagnostics = prepareSynchronization(element, results, log, monitor, TransactionUtils.getEditingDomain());
    if (diagnostics != null)
      complete(diagnostics.getRootNode(), finish, log);
  }

  private Diagnostics prepareSynchronization(final Element element,
      List<? extends FrontendResult> results, final ErrorReporter log,
      final IProgressMonitor monitor, final TransactionalEditingDomain domain)
  {
    // The root node has no parse result; each matching, non-MatchedResult result becomes one child
    // node named "this" bound to the target element, its language and source unit.
    InfoNode root = new InfoNode(null, null);

    final Set<String> languages = new LinkedHashSet<String>();

    for (FrontendResult result : results) {
      if ((!result.isMatch()) || ((result instanceof MatchedResult)))
        continue;

      String language = result.getFrontend().getLanguageName();

      languages.add(language);
      InfoNode child = new InfoNode(result.getParseResult(), "this", element,
          language, result.getSourceUnit());

      root.addChild(child);
    }

    // For a package with at least one parsed language, the package's existing target languages are
    // merged in and "JDTDisassembled" is dropped. They are written back only when more than one
    // language remains or the single one is not "java"; e.g. {"java"} writes nothing,
    // {"java","cpp"} writes both.
    if (((element instanceof org.eclipse.uml2.uml.Package)) && (!languages.isEmpty())) {
      languages.addAll(UmlModelService.getInstance().getTargetLanguages((org.eclipse.uml2.uml.Package) element));
      languages.remove("JDTDisassembled");

      if ((languages.size() > 1)
          || ((languages.size() == 1) && (!"java".equals(languages
              .iterator().next()))))
      {
        TransactionUtils.executeRunnable(domain, new Runnable() {
          @Override
          public void run() {
            UmlModelService.getInstance().setTargetLanguages(
                (org.eclipse.uml2.uml.Package) element,
                languages);
          }
        }, "Set target language");
      }
    }

    // Diagnostics bundles the log, monitor and root node and collects added and removed objects
    // during the passes.
    Diagnostics diagnostics = new Diagnostics(log, monitor, root);

    return runSynchronization(diagnostics, domain);
  }

  /**
   * Runs two mapping passes around type resolution: the first from SIMPLE up to
   * CREATE_UNKNOWN_CLASSES, then collection of unresolved type resolvers, qualified-name
   * resolution and handler assignment, then the rest up to FINISH. Returns null when cancelled
   * after either pass.
   */
  private Diagnostics runSynchronization(Diagnostics diagnostics,
      TransactionalEditingDomain domain) {
    IProgressMonitor monitor = diagnostics.getMonitor();

    applyChanges(EvaluationOptions.SIMPLE, EvaluationOptions.CREATE_UNKNOWN_CLASSES, diagnostics, domain);
    if ((monitor != null) && (monitor.isCanceled())) {
      return null;
    }

    Set<TypeMapper.TypeResolver> unmappedResolvers = new LinkedHashSet<TypeMapper.TypeResolver>();
    Map<Classifier, String> classifier2QName = new LinkedHashMap<Classifier, String>();
    Map<Classifier, String> classifier2Language = new LinkedHashMap<Classifier, String>();
    Map<Classifier, Map<String, Set<TypeMapper.TypeResolver>>> classifier2Proposals = new LinkedHashMap<Classifier, Map<String, Set<TypeMapper.TypeResolver>>>();
    Map<Classifier, Collection<String>> classifier2Imports = new LinkedHashMap<Classifier, Collection<String>>();

    collectTypeResolvers(diagnostics.getRootNode(), classifier2QName, classifier2Language,
        unmappedResolvers, classifier2Proposals, classifier2Imports, diagnostics.getLog());

    Map<String, Set<TypeMapper.TypeResolver>> newClassifiers = resolveTypes(
        classifier2QName, classifier2Language, classifier2Proposals,
        classifier2Imports, diagnostics.getLog());

    resolveHandlers(unmappedResolvers, newClassifiers, diagnostics.getLog());

    applyChanges(EvaluationOptions.CREATE_UNKNOWN_CLASSES, EvaluationOptions.FINISH, diagnostics, domain);
    if ((monitor != null) && (monitor.isCanceled())) {
      return null;
    }
    return diagnostics;
  }

  private Map<String, Set<TypeMapper.TypeResolver>> resolveTypes(
      Map<Classifier, String> classifier2QName,
      Map<Classifier, String> classifier2Language,
      Map<Classifier, Map<String, Set<TypeMapper.TypeResolver>>> classifier2Proposals,
      Map<Classifier, Collection<String>> classifier2Imports, ErrorReporter log){

    QualifiedNameResolver resolver = getRules();

    Map<Classifier, Map<String, Set<QualifiedNameResolver.Candidate>>> classifierMap = new LinkedHashMap<Classifier, Map<String, Set<QualifiedNameResolver.Candidate>>>();
    Map<String, Map<String, Double>> classifierWeights = new LinkedHashMap<String, Map<String, Double>>();
    // qNameCache and similarityCache also store null results; the containsKey checks keep an
    // absent classifier or similarity from being looked up again.
    Map<String, Classifier> qNameCache = new LinkedHashMap<String, Classifier>();
    Map<String, Double> similarityCache = new LinkedHashMap<String, Double>();

    for (Map.Entry<Classifier, Map<String, Set<TypeMapper.TypeResolver>>> entry : classifier2Proposals
        .entrySet()) {
      Classifier classifier = entry.getKey();
      Map<String, Set<TypeMapper.TypeResolver>> proposalMap = entry.getValue();

      // Classifiers without recorded imports get an empty list so the rules always receive a
      // collection.
      Collection<String> imports = classifier2Imports.get(classifier);
      if (imports == null) {
        imports = Collections.emptyList();
      }

      Map<String, Set<QualifiedNameResolver.Candidate>> candidates = classifierMap
          .get(classifier);
      if (candidates == null) {
        candidates = new LinkedHashMap<String, Set<QualifiedNameResolver.Candidate>>();
        classifierMap.put(classifier, candidates);
      }

      String classifierName = classifier2QName.get(classifier);
      // The rules can reject a classifier for its language and source-unit name, in which case
      // none of its proposals get candidates; reset is called after each accepted classifier.
      if (resolver.accepts(classifier2Language.get(classifier), classifierName, null, log)) {
        for (String proposal : proposalMap.keySet()) {
          List<QualifiedNameResolver.Candidate> proposalCandidates = resolver.resolve(classifier, proposal, imports,
              null, log);

          Map<String, Double> weights = classifierWeights
              .get(proposal);
          Set<QualifiedNameResolver.Candidate> changes = candidates.get(proposal);
          if (changes == null) {
            changes = new LinkedHashSet<QualifiedNameResolver.Candidate>();
            candidates.put(proposal, changes);
          }
          if (weights == null) {
            weights = new LinkedHashMap<String, Double>();
            classifierWeights.put(proposal, weights);
          }

          for (QualifiedNameResolver.Candidate proposalCandidate : proposalCandidates) {
            String candidateName = proposalCandidate.getQualifiedName();

            // weights is keyed by proposal text shared across all classifiers, so a candidate name
            // already weighted for the same proposal, from this or another classifier, takes the
            // stored value plus 0.1; e.g. 4.0 becomes 4.1 the second time.
            Double similarity = weights.get(candidateName);
            Double weight;
            if (similarity == null) {
              Classifier existingClassifier = qNameCache
                  .get(candidateName);
              if ((existingClassifier == null)
                  && (!qNameCache.containsKey(candidateName))) {
                existingClassifier = findClassifier(candidateName,
                    classifier);
                qNameCache.put(candidateName, existingClassifier);
              }

              if (existingClassifier == null) {
                similarity = similarityCache
                    .get(candidateName);
                if ((similarity == null)
                    && (!similarityCache.containsKey(candidateName))) {
                  similarity = computeSimilarity(candidateName,
                      classifier);
                  similarityCache.put(candidateName, similarity);
                }

              }

              // Fresh weights: 4.0 when a classifier with that qualified name already exists in
              // the owning package, otherwise the namespace similarity from computeSimilarity, or
              // 0.0 when none exists.
              if (existingClassifier != null)
                weight = 4.0D;
              else if (similarity != null)
                weight = similarity.doubleValue();
              else
                weight = 0.0D;
            } else {
              weight = similarity.doubleValue() + 0.1D;
            }

            weights.put(candidateName, weight);
            changes.add(proposalCandidate);
          }

        }

        resolver.reset();
      }
    }

    // newMetaclasses tracks the metaclass chosen for each qualified name, merged across every
    // proposal that resolves to it.
    Map<String, Set<TypeMapper.TypeResolver>> newClassifiers = new LinkedHashMap<String, Set<TypeMapper.TypeResolver>>();
    Map<String, EClass> newMetaclasses = new LinkedHashMap<String, EClass>();

    for (Map.Entry<Classifier, Map<String, Set<TypeMapper.TypeResolver>>> entry : classifier2Proposals
        .entrySet()) {
      Classifier classifier = entry.getKey();
      Map<String, Set<TypeMapper.TypeResolver>> proposalMap = entry.getValue();
      Map<String, Set<QualifiedNameResolver.Candidate>> candidates = classifierMap.get(classifier);

      for (Map.Entry<String, Set<TypeMapper.TypeResolver>> proposalEntry : proposalMap
          .entrySet()) {
        String proposalName = proposalEntry.getKey();

        Set<QualifiedNameResolver.Candidate> changes = candidates
            .get(proposalName);
        Map<String, Double> weights = classifierWeights
            .get(proposalName);

        QualifiedNameResolver.Candidate bestCandidate = null;
        // Looks up each candidate's computed weight; candidates of a classifier the rules rejected
        // have no weights and keep their own weight.
        for (QualifiedNameResolver.Candidate candidateOperations : changes) {
          Double candidateWeight = null;
          if (weights != null) {
            candidateWeight = weights.get(candidateOperations
                .getQualifiedName());
          }
          if ((candidateWeight != null)
              && (candidateWeight.doubleValue() != 0.0D)) {
            // Folds the computed weight into the candidate's own weight in place as (w + c) / (1 +
            // c); e.g. w = 0.5 with c = 4.0 gives 0.9, with c = 0.8 about 0.72, and c = 0 leaves w
            // unchanged.
            candidateOperations.weight = (candidateOperations.weight + candidateWeight)
                / (1.0D + candidateWeight.doubleValue());
          }

          // The comparison is strict, so among equal weights the first candidate in set order is
          // kept.
          if ((bestCandidate == null)
              || (bestCandidate.weight < candidateOperations.weight))
          {
            bestCandidate = candidateOperations;
          }
        }

        if (bestCandidate != null) {
          String qName = bestCandidate.getQualifiedName();

          // Several proposals may resolve to the same qualified name; their resolvers are pooled
          // under that name.
          Set<TypeMapper.TypeResolver> operations = newClassifiers.get(qName);
          if (operations == null) {
            operations = new LinkedHashSet<TypeMapper.TypeResolver>();
            newClassifiers.put(qName, operations);
          }
          operations.addAll(proposalEntry.getValue());

          EClass metaclass = bestCandidate.getType();
          if (metaclass != null) {
            EClass existingMetaclass = newMetaclasses.get(qName);
            // The more specific metaclass wins: a new subtype replaces a stored supertype, a new
            // supertype keeps the stored subtype, and unrelated metaclasses are reported with the
            // new one overwriting the stored one.
            if ((existingMetaclass != null)
                && (!existingMetaclass.isSuperTypeOf(metaclass))) {
              if (metaclass.isSuperTypeOf(existingMetaclass)) {
                metaclass = existingMetaclass;
              } else {
                log.report(ReverseMessage.CONFLICTING_WITH_EXISTING_CLASS,
                    new Object[] { qName, metaclass.getName(),
                    existingMetaclass.getName() });
              }
            }

            newMetaclasses.put(qName, metaclass);
          }
        }
      }
    }

    for (Map.Entry<String, Set<TypeMapper.TypeResolver>> newClassifier : newClassifiers
        .entrySet()) {
      String classifierName = newClassifier.getKey();
      Set<TypeMapper.TypeResolver> operations = newClassifier
          .getValue();

      EClass metaclass = newMetaclasses.get(classifierName);
      ClassHandler handler = null;
      Classifier existingClassifier = qNameCache.get(classifierName);
      // When the name already exists and every resolver for it has an abstract handler, the
      // existing classifier's metaclass is used, and a conflicting proposed metaclass is reported
      // first.
      if (existingClassifier != null) {
        boolean createNewClassifier = false;
        for (TypeMapper.TypeResolver operation : operations) {
          if (!operation.getHandler().isAbstract()) {
            createNewClassifier = true;
            break;
          }

        }

        if (!createNewClassifier) {
          if ((metaclass != null)
              && (metaclass != existingClassifier.eClass()))
          {
            log.report(ReverseMessage.CONFLICTING_WITH_EXISTING_CLASS,
                new Object[] { existingClassifier.getQualifiedName(),
                metaclass.getName(),
                existingClassifier.eClass().getName() });
          }

          metaclass = existingClassifier.eClass();
        }
      }

      // A metaclass without a class handler is reported and leaves each resolver's current handler
      // unchanged.
      if (metaclass != null) {
        try {
          handler = UmlLabPlugin.getInstance().getFeatureAccessModule().getClassHandlerForType(metaclass);
        } catch (ClassNotFoundException e) {
          log.report(ReverseMessage.WRONG_SUBCLASS, new Object[] { metaclass });
        }
      }

      for (TypeMapper.TypeResolver operation : operations) {
        if (handler != null) {
          operation.setHandler(handler);
        }

        // Resolvers already given an eContainer keep their parameters; the others get "@qname" for
        // a classifier still to be created, or the existing classifier's owner as eContainer.
        if (operation.getParameters().get("eContainer") != null) {
          continue;
        }

        if (existingClassifier == null) {
          operation.putParameter("@qname", new StringValue(
              classifierName));
        } else {
          operation.putParameter("eContainer", new ObjectValue(
              existingClassifier.getOwner()));
        }
      }
    }

    return newClassifiers;
  }

  /**
   * Returns the first classifier that UmlModelService finds under the given qualified name inside
   * the package owning the context, or null when there is no owning package or no hit.
   */
  private Classifier findClassifier(String qName, Element context) {
    org.eclipse.uml2.uml.Package pkg = PackageUtils.findOwningPackage(context);

    if (pkg != null) {
      Collection local = UmlModelService.findElements(pkg, qName,
          false, UMLPackage.Literals.CLASSIFIER);

      if (!local.isEmpty()) {
        return (Classifier) local.iterator().next();
      }

    }

    return null;
  }

  /**
   * Rates how close the nearest existing namespace of the given qualified name is.
   */
  private Double computeSimilarity(String qname, Element context) {
    // Strips trailing segments until a namespace exists, with levels counting the segments removed
    // and cost the owner depth of the namespace found. The result is 1 - levels² / (cost² +
    // levels²). E.g. "M::p::q::C" with "M::p::q" found three deep (cost 2, levels 1) gives 1 - 1/5
    // = 0.8, with only "M::p" found (cost 1, levels 2) gives 0.2, and a root hit (cost 0) gives 0.
    org.eclipse.uml2.uml.Package pkg = PackageUtils.findOwningPackage(context);

    if (pkg != null) {
      int levels = 0;

      Collection owner = null;
      while (true) {
        // Returns null once no "::" is left or it is at position 0, i.e. no enclosing namespace of
        // the name exists.
        int index = qname.lastIndexOf("::");
        if ((index == -1) || (index == 0)) {
          return null;
        }

        qname = qname.substring(0, index);
        ++levels;

        owner = UmlModelService.findElements(pkg, qname,
            false, UMLPackage.Literals.NAMESPACE);
        if (!owner.isEmpty()) {
          break;
        }
      }
      // cost starts at -1 so the found namespace itself is not counted; each owner above it adds
      // one.
      int cost = -1;

      for (Element current = (Element) owner.iterator().next(); 
      current != null; 
      current = current.getOwner())
      {
        ++cost;
      }

      return Double.valueOf(1.0D - (double) levels * levels / (cost * cost + levels * levels));
    }

    return null;
  }

  /**
   * Returns the first UML package among the resource's root contents, or null.
   */
  private org.eclipse.uml2.uml.Package findPackage(Resource resource) {
    for (EObject content : resource.getContents())
      if ((content instanceof org.eclipse.uml2.uml.Package))
        return (org.eclipse.uml2.uml.Package) content;
    return null;
  }

  /**
   * Runs UmlModelService.fixAssociation for every property recorded as added during the passes,
   * including the preserved properties added in synchronize.
   */
  private void fixAssociations(Diagnostics diagnostics) {
    for (EObject untouched : diagnostics.getAddedObjects())
      if ((untouched instanceof Property))
        UmlModelService.fixAssociation((Property) untouched);
  }

  /**
   * Picks one concrete handler per qualified-name group: abstract handlers and repeats of the
   * chosen one are skipped, a second distinct concrete handler is reported and replaces the first,
   * and a group with none gets the UML Class handler. Resolvers with no classifier that still hold
   * an abstract handler also fall back to Class.
   */
  private void resolveHandlers(Set<TypeMapper.TypeResolver> unmappedResolvers, Map<String, Set<TypeMapper.TypeResolver>> newClassifiers,
      ErrorReporter log)
  {
    ClassHandler classHandler;
    try
    {
      classHandler = UmlLabPlugin.getInstance().getFeatureAccessModule()
          .getClassHandlerForType(UMLPackage.eINSTANCE.getClass_());
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }

    for (Set<TypeMapper.TypeResolver> nameOperations : newClassifiers
        .values()) {
      ClassHandler foundHandler = null;
      for (TypeMapper.TypeResolver nameOperation : nameOperations) {
        ClassHandler handler = nameOperation.getHandler();

        if ((handler.isAbstract()) || (((Object) handler).equals(foundHandler))) {
          continue;
        }

        if (foundHandler != null) {
          log.report(ReverseMessage.CONFLICTING_CLASS_INFORMATION, new Object[] {
            nameOperation.getParameters().get("@qname"),
            foundHandler.getName(), handler.getName() });
        }

        foundHandler = handler;
      }

      if (foundHandler == null) {
        foundHandler = classHandler;
      }

      for (TypeMapper.TypeResolver nameOperation : nameOperations) {
        nameOperation.setHandler(foundHandler);
      }

    }

    for (TypeMapper.TypeResolver op : unmappedResolvers) {
      if (op.getHandler().isAbstract()) {
        op.setHandler(classHandler);
      }

    }

  }

  /**
   * Walks the node tree collecting type resolvers from each node's values. Those without a
   * classifier go to unmappedResolvers; those with a string name are filed per classifier under a
   * proposal name. The first resolver seen for a classifier also records its node's imports,
   * source-unit name and language. Recursion enters only children not yet completed, while the
   * starting node's own values are always read.
   */
  private void collectTypeResolvers(InfoNode node, Map<Classifier, String> classifier2QName,
      Map<Classifier, String> classifier2Language,
      Set<TypeMapper.TypeResolver> unmappedResolvers,
      Map<Classifier, Map<String, Set<TypeMapper.TypeResolver>>> classifier2Proposals,
      Map<Classifier, Collection<String>> classifier2Imports, ErrorReporter log)
  {
    for (Object child : node.getValues().values()) {
      if ((child instanceof TypeMapper.TypeResolver)) {
        TypeMapper.TypeResolver op = (TypeMapper.TypeResolver) child;

        Classifier classifier = op.getClassifier();
        Object name = op.getParameters().get(BuilderParameters.NAME);

        if (classifier == null) {
          unmappedResolvers.add(op);
        }
        else if ((name instanceof StringValue)) {
          String qname = ((StringValue) name).getStringValue();

          // When the resolver's eContainer is a namespace, the proposal becomes the namespace's
          // qualified name plus the name with the first segment dropped and "::" turned into ".";
          // e.g. namespace "M::com::acme" and name "Foo" give "com.acme.Foo".
          Object ns = op.getParameters().get("eContainer");
          if ((ns instanceof ObjectValue)) {
            Object o = ((ObjectValue) ns).getValue();

            if ((o instanceof Namespace)) {
              qname = new StringBuilder(String.valueOf(((Namespace) o).getQualifiedName())).append("::").append(qname).toString();

              int startIndex = qname.indexOf("::");
              qname = qname.substring(startIndex + "::".length())
                  .replaceAll("::", ".");
            }

          }

          Map<String, Set<TypeMapper.TypeResolver>> proposalMap = classifier2Proposals
              .get(classifier);
          if (proposalMap == null) {
            proposalMap = new LinkedHashMap<String, Set<TypeMapper.TypeResolver>>();
            classifier2Proposals.put(classifier, proposalMap);

            Collection<String> imports = (Collection<String>) node
                .getOptions().get("imports");
            if ((imports != null) && (!imports.isEmpty())) {
              classifier2Imports.put(classifier, imports);
            }

            classifier2QName.put(classifier, node.getSourceUnit()
                .getName());
            classifier2Language.put(classifier, node.getLanguage());
          }

          Set<TypeMapper.TypeResolver> operations = proposalMap
              .get(qname);
          if (operations == null) {
            operations = new LinkedHashSet<TypeMapper.TypeResolver>();
            proposalMap.put(qname, operations);
          }

          operations.add(op);
        } else {
          // Names that are null or not StringValues are reported and the resolver is not filed
          // anywhere.
          log.reportMessage(name == null ? ReverseMessage.NULL_NAME : ReverseMessage.INVALID_NAME);
        }

      }

    }

    Iterator it = node.childIterator();
    while (it.hasNext()) {
      InfoNode subNode = (InfoNode) it.next();
      if (!subNode.isCompleted())
        collectTypeResolvers(subNode, classifier2QName, classifier2Language,
            unmappedResolvers, classifier2Proposals, classifier2Imports,
            log);
    }
  }

  /**
   * Runs processNode on the whole tree inside executeTracked, so every model change of the pass
   * lands in the diagnostics' added and removed sets, with the phase range min to max.
   */
  public void applyChanges(final EvaluationOptions min, final EvaluationOptions max,
      Diagnostics diagnostics, TransactionalEditingDomain domain)
  {
    // Local runnable type that carries the diagnostics into the transaction; the reference is
    // cleared in finally once the pass ends.
    abstract class ModelRunnable implements Runnable {
      protected Diagnostics diagnosticsRef;

      public ModelRunnable(Diagnostics diagnostics) {
        this.diagnosticsRef = diagnostics;
      }

    }

    executeTracked(new ModelRunnable(diagnostics) {
      @Override
      public void run() {
        try {
          UmlModelSynchronizer.this.processNode(this.diagnosticsRef.getRootNode(), min, max, this.diagnosticsRef);
        }
        finally
        {
          this.diagnosticsRef = null;
        }
      }
    }
    , diagnostics, domain, "Apply changes to model");
  }

  /**
   * Repeatedly evaluates builders, applies feature links, processes replacement and layout
   * fragments, recurses into children and re-queues deferred actions for one node. A step
   * returning true restarts the current phase; otherwise the phase advances, and once it reaches
   * max the node is marked completed if nothing is left. Returns whether any restart happened
   * (recheckAll), or false when merged sources short-circuit the node or the monitor cancels.
   */
  public boolean processNode(InfoNode info, EvaluationOptions min, EvaluationOptions max, Diagnostics diagnostics)
  {
    ErrorReporter log = diagnostics.getLog();
    IProgressMonitor monitor = diagnostics.getMonitor();

    Map<String, Object> variables = info.getValues();

    // A node whose source merges with an already started node is handled entirely by mergeSources,
    // and is completed only if it has a model element.
    if (mergeSources(info, diagnostics)) {
      if (info.getModelElement() != null) {
        info.setCompleted(true);
      }
      return false;
    }

    EvaluationOptions basicOptions = min;
    CodegenSource source = info.getSource();

    boolean restart = false;
    Set<FeatureLink> pendingFragments = info.getLinks();
    boolean recheckAll = false;
    // subCompleted is accumulated over all loop iterations, so one incomplete child visit keeps
    // this node from being marked completed in this call.
    boolean subCompleted = true;

    while (monitor == null || !monitor.isCanceled()) {
      recheckAll |= restart;

      boolean tryHard = false;

      Map<String, Object> newValues = new LinkedHashMap<String, Object>();
      Set<String> untrackedValues = new LinkedHashSet<String>();
      boolean hasBuilders = false;

      for (Map.Entry<String, Object> entry : variables
          .entrySet()) {
        Object value = entry.getValue();

        // Only builder variables are evaluated; a null result means the builder cannot produce its
        // object yet and stays in place.
        if (!(value instanceof ParameterizedBuilder)) {
          continue;
        }

        hasBuilders = true;

        ParameterizedBuilder builder = (ParameterizedBuilder) value;
        try {
          Object object = builder.evaluate(info, basicOptions,
              diagnostics);

          if (object == null) {
            continue;
          }

          // A builder that yields another builder is not cascaded: the variable becomes null,
          // reported unless the builder is an ElementWrapper; NULL_OBJECT also becomes null.
          if ((object instanceof ParameterizedBuilder)) {
            if (!(builder instanceof ElementWrapper)) {
              log.reportMessage(ReverseMessage.NO_CHILD_CASCADING);
            }
            object = null;
          } else if (object == ParameterizedBuilder.NULL_OBJECT) {
            object = null;
          }

          String objectName = entry.getKey();

          newValues.put(objectName, object);
          untrackedValues.add(objectName);

          tryHard = true;
        }
        catch (Throwable e) {
          // On any failure the builder's holder is marked with NO_VALUE so applyReplacement drops
          // fragments that refer to it, the error names the variable and the class, and the
          // variable is removed.
          ObjectValue holder = builder.getHolder();
          if (holder != null) {
            holder.setValue(NO_VALUE);
          }

          ClassHandler handler1 = builder.getHandler();
          String className;
          if (handler1 == null) {
            className = builder.getClass().getName();
          } else {
            className = handler1.getName();
          }
          log.reportError(ReverseMessage.ERROR_CREATING_OBJECT, e, new Object[] { e.getMessage(), entry.getKey(), className });

          untrackedValues.add(entry.getKey());
        }
      }

      // Removing before putAll drops failed builders and replaces evaluated ones in one step.
      for (String untracked : untrackedValues) {
        variables.remove(untracked);
      }

      variables.putAll(newValues);
      
      // Any evaluated builder or changed link parameter forces a restart of the phase.
      restart = tryHard | applyLinks(variables, info.getActions(), pendingFragments);

      // Each fragment first registers the links its expression implies, then is applied; unknown
      // fragment kinds and fragments whose handling throws are reported and removed so they are
      // not retried.
      Iterator fragmentIterator = source.fragmentIterator();
      while (fragmentIterator.hasNext()) {
        OperationResult fragment = (OperationResult) fragmentIterator.next();
        try {
          registerLinks(info, fragment);

          if ((fragment instanceof ReplacementResult)) {
            restart |= applyReplacement(info, (ReplacementResult) fragment, source, basicOptions,
                variables, diagnostics);
          } else if ((fragment instanceof LayoutOperation)) {
            restart |= applyLayout(info, (LayoutOperation) fragment, source, basicOptions,
                variables, log);
          } else {
            log.report(ReverseMessage.WRONG_SUBCLASS, new Object[] { fragment
                .getClass().getName() });
            source.removeFragment(fragment);
          }
        }
        catch (Throwable e) {
          log.reportError(ReverseMessage.ERROR_APPLYING_ASSIGNMENT, e, new Object[] { e.getMessage(), fragment });
          source.removeFragment(fragment);
        }

      }

      Iterator childIterator = info.childIterator();
      while (childIterator.hasNext()) {
        InfoNode tmpNode = (InfoNode) childIterator.next();

        // Children receive "${this}" from this node and are processed over a phase window from the
        // current phase to the next one.
        if (!tmpNode.isCompleted()) {
          inheritThis(info, tmpNode);

          restart = processNode(tmpNode, basicOptions, basicOptions
              .next(false), diagnostics)
              || restart;
          subCompleted = subCompleted && tmpNode.isCompleted();
        }
      }

      // Deferred follow-up actions move into the source as soon as no fragment with the same key
      // is present, each move forcing a restart.
      Iterator pendingIterator = info.getActions().iterator();
      
      while (pendingIterator.hasNext()) {
        OperationResult pending = (OperationResult) pendingIterator.next();
        HandlerKey key = pending.getExpression()
            .getKey();

        if (source.findFragment(key) != null) continue;
        source.addFragment(pending);
        pendingIterator.remove();

        restart = true;
      }

      // Without a restart the phase advances, and recheckAll tells next() whether earlier phases
      // must be revisited.
      if (!restart) {
        basicOptions = basicOptions.next(recheckAll);
        if (monitor != null) {
          monitor.subTask(new StringBuilder("Modelmapping in phase '").append(basicOptions.name()).append("'").toString());
        }
      }

      // At the maximum phase the node counts as completed only with all children completed, no
      // fragments left and no builders evaluated in this iteration.
      if (basicOptions.reached(max)) {
        if (subCompleted && (source.getFragmentCount() == 0)
            && (!hasBuilders)) {
          info.setCompleted(true);
        }

        return recheckAll;
      }
    }

    return false;
  }

  /**
   * Expands a subset feature into its chain of subsetted features, appending the eContainer
   * handler when the chain ends at the container feature; a non-subset feature is returned alone.
   */
  private List<FeatureHandler> expandSubsets(FeatureHandler start)
  {
    List<FeatureHandler> handlers;

    if ((start instanceof SubsetHandler)) {
      handlers = new ArrayList<FeatureHandler>();

      collectSubsetChain(start, handlers, start.getClassHandler()
          .getFeatureAccessModule());

      FeatureHandler last = handlers
          .get(handlers.size() - 1);
      if (BuilderParameters.CONTAINER.equals(last.getName())) {
        handlers.add(this.containerHandler);
      }

    }
    else {
      handlers = Collections.singletonList(start);
    }

    return handlers;
  }

  /**
   * A feature is containment when the last feature of its subset chain is a reference whose
   * associated reference is named as the container parameter.
   */
  public static boolean isContainmentFeature(FeatureHandler feature) {
    List<FeatureHandler> handlers = new ArrayList<FeatureHandler>();

    collectSubsetChain(feature, handlers, feature.getClassHandler().getFeatureAccessModule());

    if (!handlers.isEmpty()) {
      FeatureHandler last = handlers
          .get(handlers.size() - 1);
      if ((last instanceof ReferenceHandler)) {
        ReferenceHandler handler = (ReferenceHandler) last;
        ReferenceHandler related = handler.getAssociatedReference();
        if ((related != null) && (BuilderParameters.CONTAINER.equals(related.getName()))) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Depth-first: adds the handler, then follows the referenced structural features of its first
   * "subsets" annotation that is a SubsetsAnnotation and stops looking at further annotations;
   * lookup failures become RuntimeExceptions.
   */
  private static void collectSubsetChain(FeatureHandler handler, List<FeatureHandler> result, FeatureAccessModule module)
  {
    result.add(handler);

    Iterator it = handler.iteratorOfDeclaredAnnotations();
    while (it.hasNext()) {
      Annotation annotation = (Annotation) it.next();
      if ((!"subsets".equals(annotation.getName()))
          || (!(annotation instanceof SubsetsAnnotation)))
        continue;
      SubsetsAnnotation subset = (SubsetsAnnotation) annotation;
      Iterator it2 = subset.getSubsetTarget().getReferences()
          .iterator();

      while (it2.hasNext()) {
        EObject ref = (EObject) it2.next();

        if ((ref instanceof EStructuralFeature)) {
          EStructuralFeature feature = (EStructuralFeature) ref;
          try {
            collectSubsetChain(module.getClassHandlerForType(feature.getEContainingClass())
                .getDeclaredField(feature.getName()), result, module);
          } catch (Exception ex) {
            throw new RuntimeException(
                "Classloader problems?!", ex);
          }
        }

      }

      break;
    }
  }

  private void registerLinks(InfoNode node, OperationResult oper)
  {
    Expressible expression = oper.getExpression();
    if ((expression instanceof Variable)) {
      Variable variable = (Variable) expression;

      FeatureBinding op = variable.getBinding();
      if (op == null) {
        return;
      }

      FeatureHandler field = op.getFeatureHandler();
      if (field == null) {
        return;
      }

      Expressible owner = variable.getOwner();

      ClassHandler fieldType = field.getType();
      if ((owner != null) && ((field instanceof ReferenceHandler))
          && (fieldType != null) && (!fieldType.isPlain()))
      {
        ReferenceHandler handler = (ReferenceHandler) field;
        ReferenceHandler related = handler.getAssociatedReference();

        String instanceName = expression.getKey().getLiteral();
        String valueName = owner.getKey().getLiteral();

        if (related != null) {
          boolean multiple = related instanceof CollectionFieldHandler;

          for (FeatureHandler feature : expandSubsets(related)) {
            String featureFqName = feature.getName();
            node.getLinks().add(
                new FeatureLink(featureFqName,
                    instanceName, valueName, multiple));
          }

        }

        if (handler.getAdornment() == Adornment.COMPOSITION) {
          node
          .getLinks()
          .add(
              new FeatureLink("eContainer", instanceName, valueName,
                  false));
        }

        if ((related == null)
            && (!((Object) stereotypes.getStereotypeHandler()).equals(field.getClassHandler()))) {
          node.getLinks().add(
              new FeatureLink("@namespace", instanceName,
                  valueName, false));
        }
      }
    }
  }

  /**
   * Pushes linked objects into builders as parameters. For each link, the object under valueName
   * is set on the builders under instanceName: appended to a list for multiple links (replacing
   * placeholder builders the object satisfies), otherwise put directly. Builder values are only
   * handed to BuilderMarker builders. Returns true when any parameter changed.
   */
  private boolean applyLinks(Map<String, Object> variables, List<OperationResult> operationResults, Set<FeatureLink> assignments)
  {
    boolean result = false;

    for (FeatureLink fragment : assignments) {
      Object container = variables.get(fragment.getInstanceName());

      Object containing = variables.get(fragment.getValueName());

      String fieldName = fragment.getFeatureName();

      // A single-valued eContainer link also reaches builders held inside this node's deferred
      // replacement actions for the same instance.
      if ((containing != null) && (!fragment.isMultiple()) && (("eContainer".equals(fieldName)) || ("eContainer".equals(fieldName))))
      {
        for (OperationResult oper : operationResults) {
          if ((oper instanceof ReplacementResult) && 
              (fragment
                  .getInstanceName()
                  .equals(oper.getExpression().getKey()
                      .getLiteral())))
          {
            Value value = ((ReplacementResult) oper).getValue();
            if (!(value instanceof ObjectValue))
              continue;
            for (ParameterizedBuilder element : asElements(((ObjectValue) value)
                .getValue())) {
              if (!element.acceptsParameter(fieldName) || 
                  (((containing instanceof ParameterizedBuilder)) && (!(element instanceof BuilderMarker))))
                continue;
              element.putParameter(fieldName,
                  new ObjectValue(containing));
            }

          }

        }

      }

      // Links whose either end is still unbound are skipped and tried again on a later pass.
      if ((container == null) || (containing == null))
        continue;
      Set<ParameterizedBuilder> parsedElements = asElements(container);

      if (parsedElements.isEmpty())
        continue;
      for (ParameterizedBuilder element : parsedElements) {
        if (!element.acceptsParameter(fieldName)
            || (((containing instanceof ParameterizedBuilder)) && (!(element instanceof BuilderMarker))))
          continue;
        Object alreadySet = element.getParameters().get(
            fieldName);
        // A parameter already holding this exact object is left alone, so repeated passes do not
        // report changes.
        if (((alreadySet instanceof ObjectValue))
            && (((ObjectValue) alreadySet).getValue() == containing)) {
          continue;
        }

        if (fragment.isMultiple()) {
          if (((alreadySet instanceof ObjectValue))
              && ((((ObjectValue) alreadySet)
                  .getValue() instanceof List)))
          {
            List list = (List) ((ObjectValue) alreadySet)
                .getValue();

            if (list.contains(containing)) {
              continue;
            }

            // An existing list entry that is a builder whose handler accepts the linked object is
            // replaced by it; only when no entry was replaced is the object appended. E.g.
            // [builder of type T] with a T instance becomes [instance].
            boolean handled = false;
            int i = 0;
            Iterator localIterator3 = list.iterator();
            while (localIterator3.hasNext()) {
              Object object = localIterator3.next();

              if (((object instanceof ParameterizedBuilder))
                  && (((ParameterizedBuilder) object)
                      .getHandler().isInstance(containing))) {
                list.set(i, containing);
                result = true;
                handled = true;
              }

              ++i;
            }

            if (handled) continue;
            list.add(containing);
            result = true;

          }
          else
          {
            List values = new ArrayList();
            values.add(containing);

            result = element.putParameter(fieldName,
                new ObjectValue(values))
            || result;
          }
        } else {
          result = element.putParameter(fieldName,
              new ObjectValue(containing))
          || result;
        }
      }
    }
    return result;
  }

  /**
   * Applies one replacement fragment to the node's variables or the model. Most outcomes remove
   * the fragment; returning true asks processNode to restart the phase, and a kept fragment is
   * retried on a later pass.
   */
  private boolean applyReplacement(InfoNode info, ReplacementResult fragment, CodegenSource source,
      EvaluationOptions basicoptions, Map<String, Object> variables, Diagnostics diagnostics)
  {
    ErrorReporter log = diagnostics.getLog();

    Expressible expression = fragment.getExpression();

    // Mutable or non-single-cardinality fragments are only reported; processing continues.
    if ((fragment.isMutable()) || (fragment.getCardinality() != 1))
    {
      log.report(ReverseMessage.NOT_SINGLE, new Object[] { fragment });
    }

    Value value = fragment.getValue();
    boolean multi = false;
    Set<ParameterizedBuilder> composites = null;

    // An ObjectValue holding NO_VALUE comes from a failed builder and is discarded; otherwise any
    // builders it holds make it a multi-element value.
    if ((value instanceof ObjectValue)) {
      Object o = ((ObjectValue) value).getValue();
      if (o == NO_VALUE) {
        source.removeFragment(fragment);
        return false;
      }
      composites = asElements(o);
      multi = !composites.isEmpty();

      // The value is bound under the expression key for variables, and for other expressions only
      // when that key is still unbound.
      if ((expression instanceof Variable)
          || 
          (variables.get(expression.getKey().getLiteral()) == null))
      {
        variables.put(expression.getKey().getLiteral(), o);
      }
    }

    if ((expression instanceof Variable)) {
      Variable variable = (Variable) expression;

      FeatureBinding op = variable.getBinding();
      if (op == null) {
        log.report(ReverseMessage.NO_HANDLER, new Object[] { expression.getKey().getLiteral() });
        source.removeFragment(fragment);
        return false;
      }

      ClassHandler conceptHandler = op.getClassHandler();
      FeatureHandler metaHandler = op.getFeatureHandler();
      Expressible left = variable.getOwner();
      // Without an owner the fragment just binds a variable: plain and string types are
      // deserialized, with Integer and Long widened to BigInteger; objects are bound as is, and
      // other values are reported unless they are an unassigned flag or a NullState. The fragment
      // is removed in each case.
      if (left == null) {
        if (isValueType(conceptHandler)) {
          Object instance = conceptHandler.deserialize(value
              .getStringValue());
          if (((instance instanceof Integer)) || ((instance instanceof Long)))
            instance = BigInteger.valueOf(((Number) instance)
                .longValue());
          variables.put(variable.getKey().getLiteral(),
              instance);
        }
        else if ((value instanceof ObjectValue)) {
          variables.put(variable.getKey().getLiteral(),
              ((ObjectValue) value).getValue());
        } else if (!isUnassignedFlag(value, conceptHandler)
            && !(value instanceof NullState)) {
          log.report(ReverseMessage.SINGLE_LHS, new Object[] { conceptHandler
              .getName(), fragment });
        }

        source.removeFragment(fragment);
      } else if (metaHandler == null) {
        log.report(ReverseMessage.NO_FEATURE, new Object[] { expression.getKey()
            .getLiteral() });
      } else if ((metaHandler instanceof FieldHandlerFactory)) {
        log.report(ReverseMessage.UNKNOWN_HANDLER, new Object[] { expression
            .getKey().getLiteral() });
      } else {
        Object instance = null;

        ClassHandler firstOperationHandler = null;
        if ((left instanceof Variable)) {
          Variable ownerExpr = (Variable) left;
          String ownerName = ownerExpr.getKey()
              .getLiteral();

          instance = variables.get(ownerName);

          // An owner explicitly bound to null means the assignment has no target, so the fragment
          // is dropped.
          if (instance == null && variables.containsKey(ownerName)) {
            source.removeFragment(fragment);

            return false;
          }

          FeatureBinding ownerBinding = ownerExpr.getBinding();
          if (ownerBinding == null) {
            log.report(ReverseMessage.NO_HANDLER_FOR_LHS, new Object[] { ownerExpr.getKey().getLiteral() });
            source.removeFragment(fragment);

            return false;
          }

          firstOperationHandler = ownerBinding.getClassHandler();

          // When the owner resolved to a real object, itself has an owner, has no fragment yet and
          // was pending, a replacement fragment binding it is added so its own feature assignment
          // gets processed.
          if ((instance != null) && !(instance instanceof ParameterizedBuilder)
              && (ownerExpr != null)
              && (ownerExpr.getOwner() != null)
              && !source.containsFragmentFor(ownerExpr)
              && (info.getPendingKeys() != null)
              && info.getPendingKeys().remove(ownerName)) {
            ReplacementResult cast = new ReplacementResult();

            cast.setExpression(ownerExpr);
            cast.setValue(new ObjectValue(instance));

            source.addFragment(cast);
          }

        }

        // With no instance yet for a non-static feature on an object type, the node tries to
        // create the owner element; stereotype owners wait until a phase beyond SIMPLE. A created
        // element restarts the phase, otherwise the owner is looked up through an eContainer
        // chain.
        if ((instance == null) && (!metaHandler.isStatic()) && (firstOperationHandler != null)
            && (!isValueType(firstOperationHandler))) {
          Variable sourceVariable = (Variable) left;
          FeatureBinding sourceBinding = sourceVariable.getBinding();

          ClassHandler ch = sourceBinding.getClassHandler();
          if (((ch instanceof StereotypeClassHandler))
              && (!basicoptions.isBeyond(EvaluationOptions.SIMPLE))) {
            return false;
          }

          if (info.createElement(ch, sourceVariable, source, this) != null)
          {
            return true;
          }

          resolveContainer(sourceVariable, sourceVariable.getOwner(),
              sourceBinding.getFeatureHandler(), variables);
        }
        else
        {
          // Method features are applied through the field they access when there is one.
          if ((metaHandler instanceof MethodHandler)) {
            FeatureHandler setter = ((MethodHandler) metaHandler).getAccessedField();
            if (setter != null) {
              metaHandler = setter;
            }

          }

          AbstractUmlOperation metaModelOper = findOperation(metaHandler);
          if (((metaHandler instanceof CollectionFieldHandler)
              || (metaModelOper instanceof GeneralizationOperation)
              || (metaModelOper instanceof ExtendedMappingOperation))
              && (value instanceof ObjectValue))
          {
            // An ObjectList value is tagged with the feature that receives it; storeLayouts needs
            // that feature. An extended-mapping operation with no feature marks the list forced,
            // and a change of feature is reported when one was set before. A builder value here
            // defers the fragment.
            Object val = ((ObjectValue) value).getValue();
            if ((val instanceof ObjectList)) {
              ObjectList history = (ObjectList) val;

              FeatureHandler storedFeature = history.getFeature();
              if (((metaModelOper instanceof ExtendedMappingOperation))
                  && (storedFeature == null)) {
                history.setForced(true);
              }
              else if (storedFeature != metaHandler) {
                if (storedFeature != null) {
                  log.report(ReverseMessage.REPLACING_FIELD, new Object[] { storedFeature.getName(), metaHandler.getName() });
                }

                history.setFeature(metaHandler);
                history.setForced(false);
              }
            } else if ((val instanceof ParameterizedBuilder)) {
              return false;
            }
          }

          if (metaModelOper != null) {
            // NullState values are dropped unless the operation is a StereotypeMarker; the
            // operation runs only on a real instance (or a ClassifierActionMarker) and, for multi
            // values, only as an ActionHandler over all builders.
            if ((value instanceof NullState) && !(metaModelOper instanceof StereotypeMarker))
            {
              source.removeFragment(fragment);
            } else if ((!(instance instanceof ParameterizedBuilder) || (metaModelOper instanceof ClassifierActionMarker))
                && (!multi || (metaModelOper instanceof ActionHandler))) {
              List<Node> parameters = new ArrayList<Node>();
              if ((variable instanceof MethodCall)) {
                Iterator params = ((MethodCall) variable).argumentIterator();
                while (params.hasNext()) {
                  parameters.add((Node) params.next());
                }
              }

              Set operations;
              if (multi)
                operations = ((ActionHandler) metaModelOper)
                    .applyToAll(instance, parameters,
                        value, composites, variable,
                        info, basicoptions, diagnostics);
              else {
                operations = metaModelOper.apply(instance, parameters, value, variable, info, basicoptions, diagnostics);
              }

              // A non-null result set means the operation ran; each follow-up either enters the
              // source or, when its key is taken, waits in the node's actions. A null result keeps
              // the fragment for a later pass.
              if (operations != null) {
                source.removeFragment(fragment);

                for (OperationResult op2 : (Set<OperationResult>) operations) {
                  HandlerKey key = op2.getExpression()
                      .getKey();
                  if (source.findFragment(key) != null)
                  {
                    info.getActions().add(op2);
                  } else {
                    source.addFragment(op2);
                  }
                }
                return true;
              }
            }

          }
          else if (((metaHandler instanceof FieldHandler))
              && (!(metaHandler instanceof FieldHandlerFactory)))
          {
            // When the owner is still a builder, the value becomes a builder parameter for the
            // feature and each subsetted feature the builder accepts, with a PARENT reference also
            // setting eContainer; the fragment is removed only if some parameter was set.
            if ((instance instanceof ParameterizedBuilder)) {
              ParameterizedBuilder builder = (ParameterizedBuilder) instance;

              if (((metaHandler instanceof ReferenceHandler))
                  && (((ReferenceHandler) metaHandler)
                      .getAdornment() == Adornment.PARENT))
              {
                builder.putParameter("eContainer", value);
              }

              for (FeatureHandler feature : expandSubsets(metaHandler)) {
                String featureName = feature.getName();

                if ((builder.acceptsParameter(featureName)) && ((!multi) || ((builder instanceof BuilderMarker))))
                {
                  builder.putParameter(featureName, 
                      value);

                  source.removeFragment(fragment);
                }
              }

              return false;
            }

            if (!multi) {
              FieldHandler f = (FieldHandler) metaHandler;

              ClassHandler metaHandlerType = metaHandler.getType();
              boolean checkAfterOperation = true;
              Object modelValue;

              // AssignmentState becomes a Boolean only for boolean-typed features and null
              // otherwise; strings are deserialized through the feature type; a NullState that is
              // not null discards the fragment.
              if ((value instanceof AssignmentState)) {
                AssignmentState status = (AssignmentState) value;

                String typeName = metaHandlerType.getName();
                if (!"boolean".equals(typeName)
                    && !"java.lang.Boolean".equals(typeName))
                {
                  modelValue = null;
                } else {
                  modelValue = Boolean.valueOf(status
                      .isAssigned());
                }
              }
              else if ((value instanceof ObjectValue)) {
                modelValue = ((ObjectValue) value).getValue();
              } else if ((value instanceof StringValue)) {
                if (metaHandlerType == null) {
                  log.report(ReverseMessage.NO_RETURN_TYPE, new Object[] { metaHandler.getName() });
                  source.removeFragment(fragment);
                  return false;
                }

                modelValue = metaHandlerType.deserialize(value
                    .getStringValue());
              } else {
                if (!(value instanceof NullState)) {
                  throw new UnsupportedOperationException(new StringBuilder("Unsupported value '")
                      .append(value).append("'.").toString());
                }

                if (!((NullState) value).isNull()) {
                  source.removeFragment(fragment);
                  return false;
                }

                modelValue = null;
              }

              try {
                // A derived owner forwards the same value to the owner expression as a new
                // fragment instead of writing to the model.
                if ((firstOperationHandler instanceof DerivedHandler))
                {
                  ReplacementResult cast = new ReplacementResult();
                  cast.setExpression(left);
                  cast.setValue(value);

                  source.addFragment(cast);
                }
                else if (instance == null) {
                  log.report(ReverseMessage.NULL_INSTANCE, new Object[] {
                    metaHandler.getName(), fragment
                  });
                } else if (!f.isReadOnly()) {
                  // Plain single values are written only when they differ by equals; other single
                  // values compare by identity. An IllegalArgumentException means the value came
                  // too early, is reported, and the fragment is kept.
                  if (metaHandlerType.isPlain() && !(f instanceof CollectionFieldHandler)) {
                    try {
                      Object oldValue = f.read(instance);
                      boolean changed;
                      if (oldValue == null) {
                        changed = modelValue != null;
                      }
                      else {
                        changed = !oldValue.equals(modelValue);
                      }

                      if (changed) {
                        f.alter(instance, null, null, modelValue);
                      }
                    } catch (IllegalArgumentException e) {
                      log.report(ReverseMessage.EARLY_EVAL, new Object[] { metaHandler.getName(),
                          instance.getClass().getName() });
                      return false;
                    }
                  }
                  else if (!(f instanceof CollectionFieldHandler)) {
                    if (f.read(instance) != modelValue) {
                      f.alter(instance, null, null, modelValue);
                    }
                  }
                  else {
                    // Collection features wait until CREATE_CROSSREFERENCE is reached.
                    if (!basicoptions.reached(EvaluationOptions.CREATE_CROSSREFERENCE)) {
                      return false;
                    }
                    CollectionFieldHandler cHandler = (CollectionFieldHandler) f;
                    Collection oldCollection = cHandler
                        .getCollection(instance);

                    if ((modelValue instanceof Collection)) {
                      Collection newCollection = (Collection) modelValue;

                      // A complete ObjectList first prunes old entries that are not in the new
                      // list. Missing entries are appended; entries already present are moved so
                      // the list follows the new order. E.g. old [A,B,C] and complete new [C,A]:
                      // retain gives [A,C], C at 1 sets the mark, A at 0 is moved to 1, giving
                      // [C,A].
                      if (((newCollection instanceof ObjectList))
                          && (((ObjectList) newCollection)
                              .isComplete()))
                      {
                        oldCollection.retainAll(newCollection);
                      }

                      EList eoldCollection = null;
                      int lastPosition = -1;

                      if ((oldCollection instanceof EList)) {
                        eoldCollection = (EList) oldCollection;
                      }

                      for (Object toAdd : newCollection) {
                        if (!cHandler.contains(instance,
                            toAdd)) {
                          cHandler.add(instance, toAdd);

                          lastPosition = cHandler.size(instance) - 1;

                        }
                        else if (eoldCollection != null) {
                          int position = eoldCollection
                              .indexOf(toAdd);
                          if (position >= lastPosition) {
                            lastPosition = position;
                          }
                          else {
                            eoldCollection.move(
                                lastPosition,
                                toAdd);
                          }
                        }
                      }

                    }
                    else if (modelValue != null) {
                      // A single non-collection value is added; a null value clears the
                      // collection.
                      cHandler.add(instance, modelValue);
                    } else {
                      oldCollection.clear();
                    }
                  }

                }

              }
              catch (FieldAccess.SkipException localSkipException)
              {
                // SkipException keeps the fragment for a later pass; any other failure is reported
                // and the fragment removed.
                return false;
              } catch (Throwable e) {
                log.reportError(ReverseMessage.ERROR_SETTING_FIELD, e, new Object[] {
                  e.getMessage(), f.getName(), fragment });
              }

              if (checkAfterOperation)
                source.removeFragment(fragment);
            }
          }
          else {
            log.report(ReverseMessage.NO_REVERSE_EXECUTOR, new Object[] {
              metaHandler.getName(), fragment });
            source.removeFragment(fragment);
          }
        }
      }

    }
    else if ((expression instanceof BinaryExpression)) {
      boolean logicalAssign = false;

      // An assigned Equals unifies both sides; an assigned NotEquals or unassigned And is handed
      // to applyCondition; every other combination is dropped.
      if ((value instanceof AssignmentState)) {
        boolean state = ((AssignmentState) value).isAssigned();
        if (((expression instanceof EqualsOperator)) && (state)) {
          logicalAssign = true;
        }
        else if (((state) && ((expression instanceof NotEqualsOperator)))
                || ((!state) && ((expression instanceof AndOperation)))) {
          return applyCondition(expression, state, fragment, source, info, basicoptions, log);
        }

      }

      if (!logicalAssign) {
        source.removeFragment(fragment);
        return false;
      }

      BinaryExpression binaryExpr = (BinaryExpression) expression;
      Expressible left = binaryExpr.getLeft();
      Expressible right = binaryExpr.getRight();

      // Sides are looked up, including "${this.…}" names through the parent node.
      Object leftObject = lookupValue(left.getKey().getLiteral(), variables, info);
      Object rightObject = lookupValue(right.getKey().getLiteral(), variables, info);

      Object result = null;
      // When one side is missing or both are identical, the first non-builder side becomes the
      // shared result; a builder facing a real object caches that object as its result; two
      // distinct real objects are reported and dropped.
      if ((leftObject == null) || (rightObject == null) || (leftObject == rightObject)) {
        if ((leftObject != null) && (!(leftObject instanceof ParameterizedBuilder)))
          result = leftObject;
        else if ((rightObject != null) && (!(rightObject instanceof ParameterizedBuilder)))
          result = rightObject;
      }
      else if (((leftObject instanceof ParameterizedBuilder)) && (!(rightObject instanceof ParameterizedBuilder))) {
        ((ParameterizedBuilder) leftObject).setCachedResult(rightObject);
      }
      else if (((rightObject instanceof ParameterizedBuilder)) && (!(leftObject instanceof ParameterizedBuilder))) {
        ((ParameterizedBuilder) rightObject).setCachedResult(leftObject);
      }
      else if ((!(leftObject instanceof ParameterizedBuilder)) && (!(rightObject instanceof ParameterizedBuilder))) {
        log.report(ReverseMessage.UNKNOWN_EQUALS, new Object[] { fragment });

        source.removeFragment(fragment);
      }

      // The shared result is bound to both keys and re-emitted as a replacement fragment for each
      // side, which restarts the phase.
      if (result != null) {
        Value valueResult;
        if ((result instanceof Value))
          valueResult = (Value) result;
        else {
          valueResult = new ObjectValue(result);
        }

        variables.put(left.getKey().getLiteral(), result);

        ReplacementResult leftResult = new ReplacementResult();
        leftResult.setExpression(left);
        leftResult.setValue(valueResult);

        source.addFragment(leftResult);

        variables.put(right.getKey().getLiteral(),	result);

        ReplacementResult rightResult = new ReplacementResult();
        rightResult.setExpression(right);
        rightResult.setValue(valueResult);

        source.addFragment(rightResult);

        source.removeFragment(fragment);

        return true;
      }
    } else {
      log.report(ReverseMessage.UNHANDLED_ASSIGNMENT, new Object[] { fragment });
      source.removeFragment(fragment);
    }
    return false;
  }

  /**
   * Enforces a boolean condition only from the EVALUATE phase on. An evaluation already matching
   * the wanted state drops the fragment. Otherwise both sides are reasoned over with the evaluator
   * registry toward the expected outcome, and any new matches become fragments; without matches,
   * each side that did not throw is marked with the wanted state. Returns true unless evaluation
   * failed, both sides threw, the result was not boolean, or the state already matched.
   */
  private boolean applyCondition(Expressible expression, boolean before, ReplacementResult fragment,
      CodegenSource source, final InfoNode info, EvaluationOptions basicoptions, ErrorReporter log)
  {
    if (!basicoptions.reached(EvaluationOptions.EVALUATE)) {
      return false;
    }

    Object result;
    try {
      result = evaluator.evaluate(expression, info);
    } catch (EvaluationException e) {
      log.report(ReverseMessage.EVALUATION_EXCEPTION, new Object[] { e.getMessage(),
          e.getExpression() });

      source.removeFragment(fragment);
      return false;
    }
    if ((result instanceof Boolean)) {
      boolean resultBoolean = ((Boolean) result).booleanValue();

      if (resultBoolean == before)
      {
        source.removeFragment(fragment);
        return false;
      }

      EvaluatorStore mgr = ReversePlugin.getInstance()
          .getEvaluatorRegistry();
      WalkContext ctx = WalkContext.create(null, log);
      // The frame resolves keys against the node's parsed source: AssignmentState replacements
      // become boolean bindings and string replacements of variables become string bindings;
      // anything else falls back to the frame's default resolution.
      ParseFrame frame = new ParseFrame() {
        @Override
        public Binding resolve(HandlerKey key) {
          OperationResult operation = info.getParsedSource().findFragment(key);
          if ((operation instanceof ReplacementResult)) {
            ReplacementResult replacement = (ReplacementResult) operation;
            Value boundValue = replacement.getValue();

            if ((boundValue instanceof AssignmentState)) {
              BooleanBinding c = new BooleanBinding();
              c.setExpression(replacement.getExpression());
              c
              .setResult(((AssignmentState) boundValue)
                  .getBooleanValue());

              return c;
            }

            Expressible boundExpression = replacement.getExpression();
            if (((boundValue instanceof StringValue))
                && ((boundExpression instanceof Variable)))
            {
              StringBinding pending = new StringBinding();
              pending.setVariable((Variable) boundExpression);
              pending.setValue(boundValue);

              return pending;
            }
          }

          return super.resolve(key);
        }
      };
      ConditionOutcome cond = before ? ConditionOutcome.EXPECTED_TRUE
          : ConditionOutcome.EXPECTED_FALSE;

      BinaryExpression binaryExpr = (BinaryExpression) expression;
      boolean restart = false;
      RuleException leftException = null;
      try {
        restart = evaluateSide(binaryExpr.getLeft(), cond, source, mgr,
            ctx, frame);
      }
      catch (RuleException e) {
        leftException = e;
      }

      RuleException rightException = null;
      try {
        restart |= evaluateSide(binaryExpr.getRight(), cond, source, mgr,
            ctx, frame);
      }
      catch (RuleException e) {
        rightException = e;
      }

      if ((leftException != null) && (rightException != null)) {
        log.report(ReverseMessage.REASONER_EXCEPTION, new Object[] { fragment,
            leftException, rightException });

        source.removeFragment(fragment);
        return false;
      }

      if (!restart) {
        if (leftException == null) {
          ReplacementResult out = new ReplacementResult();
          out.setExpression(binaryExpr.getLeft());
          out.setValue(AssignmentState.of(before));

          source.addFragment(out);
        }

        if (rightException == null) {
          ReplacementResult out = new ReplacementResult();
          out.setExpression(binaryExpr.getRight());
          out.setValue(AssignmentState.of(before));

          source.addFragment(out);
        }

      }

      source.removeFragment(fragment);
      return true;
    }

    source.removeFragment(fragment);
    return false;
  }

  /**
   * Evaluates one side into the shared frame; when the frame has matches, the match engine turns
   * them into replacement fragments that are added to the source, and true is returned.
   */
  private boolean evaluateSide(Expressible expression, ConditionOutcome cond,
      CodegenSource source, EvaluatorStore mgr, WalkContext ctx, ParseFrame frame)
          throws RuleException
  {
    mgr.evaluate(frame, new BooleanBinding(), expression, cond, ctx,
        true);

    if (frame.getMatchCount() != 0)
    {
      ResultNode matchTree = new ResultNode();
      matchTree.setFragment(frame);

      MatchEngine.instance().match(matchTree, Collections.emptyList());

      Iterator localIterator = matchTree.getTarget().fragmentIterator();
      while (localIterator.hasNext()) {
        OperationResult replacement = (OperationResult) localIterator
            .next();
        source.addFragment(replacement);
      }

      return true;
    }

    return false;
  }

  /**
   * Returns the variable's value or, for an unbound "${this.x}" name, rewrites it relative to the
   * key under which "${this}" is stored in the parent. E.g. key "${foo}" and name "${this.bar}"
   * give "${foo.bar}", read from the parent's values or from a non-object replacement in the
   * parent's parsed source.
   */
  private Object lookupValue(String name, Map<String, Object> variables, InfoNode info)
  {
    Object result = variables.get(name);
    if ((result == null) && (name.startsWith("${this.")))
    {
      Object thisObject = variables.get("${this}");
      if (thisObject != null) {
        InfoNode parent = info.getParent();

        Map.Entry entry = parent.findKeyOf(thisObject);
        if (entry != null) {
          String key = (String) entry.getKey();

          String newKey = new StringBuilder(String.valueOf(key.substring(0, key.length() - 1))).append(name.substring(6)).toString();

          result = parent.getValues().get(newKey);
          if (result == null) {
            HandlerKey newKeyHandlerKey = HandlerKeyFactory.getInstance().parse(newKey);

            OperationResult operation = parent.getParsedSource().findFragment(
                newKeyHandlerKey);
            if ((operation instanceof ReplacementResult)) {
              Value value = ((ReplacementResult) operation).getValue();
              if (!(value instanceof ObjectValue))
                result = value;
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * When the owner's feature chain ends at eContainer and the key variable holds an EObject with a
   * container, that container is bound to the owner variable and returned; otherwise null.
   */
  private EObject resolveContainer(Variable owner, Expressible key, FeatureHandler value, Map<String, Object> variables)
  {
    if ((key == null) || (value == null))
      return null;
    List<FeatureHandler> fields = expandSubsets(value);
    FeatureHandler field = fields.get(fields.size() - 1);
    if ("eContainer".equals(field.getName())) {
      Object object = variables.get(key.getKey().getLiteral());

      if ((object instanceof EObject)) {
        EObject container = ((EObject) object).eContainer();

        if (container != null) {
          variables.put(owner.getKey().getLiteral(), container);
          return container;
        }

      }

    }

    return null;
  }

  /**
   * Turns a layout fragment into a list of elements or wrappers. On first sight it creates one
   * child node and wrapper per non-empty child and records the entry. Later it refills the same
   * list from the entries' current elements. It then emits replacement fragments binding the list
   * or each array item, and returns true.
   */
  private boolean applyLayout(InfoNode info, LayoutOperation fragment, CodegenSource source,
      EvaluationOptions basicoptions, Map<String, Object> variables, ErrorReporter log)
  {
    Scope scope = fragment.getScope();
    Map<Scope, LayoutEntry> layouts = info.getLayouts();

    LayoutEntry layout = layouts.get(scope);
    String lName = scope.getTarget().getName();
    // A scope that is explicitly unordered and has an order key yields a complete (and forced)
    // list, so later collection writes prune entries missing from it.
    boolean selfLayout = (Boolean.FALSE.equals(scope.getOrdered()))
        && (scope.getOrderKey() != null);

    ObjectList<Object> objects = new ObjectList<Object>(selfLayout);
    int index = 0;
    if (layout != null) {
      objects = layout.getValues();
      objects.clear();

      for (InfoNode current : layout.getEntries()) {
        Object element = current.getElement();
        if (element != null) {
          objects.add(element);
        } else {
          ElementWrapper wrapper = new ElementWrapper(current);

          objects.add(wrapper);
          // Wrappers are exposed as variables named lName_index, e.g. "items_0", so fragments can
          // refer to individual entries.
          variables.put(new StringBuilder(String.valueOf(lName)).append("_").append(index).toString(), wrapper);
        }
        ++index;
      }

    }
    else {
      List<InfoNode> list = new ArrayList<InfoNode>();

      Iterator localIterator2 = fragment.childIterator();
      while (localIterator2.hasNext()) {
        LayoutChild child = (LayoutChild) localIterator2.next();

        if (child.getFragmentCount() > 0) {
          InfoNode wrapperInfo = info.createLayoutNode(child, lName);

          list.add(wrapperInfo);

          ElementWrapper wrapper = new ElementWrapper(wrapperInfo);
          objects.add(wrapper);
          variables.put(new StringBuilder(String.valueOf(lName)).append("_").append(index++).toString(), wrapper);
        }
      }
      // size counts the children that carry fragments; a layout with children but none non-empty
      // is dropped without recording an entry.
      int size = fragment.getChildCount();
      localIterator2 = fragment.childIterator();
      while (localIterator2.hasNext()) {
        LayoutChild child = (LayoutChild) localIterator2.next();

        if (child.getFragmentCount() == 0)
          --size;
      }
      if ((size == 0) && (fragment.getChildCount() > 0)) {
        source.removeFragment(fragment);

        return false;
      }
      LayoutEntry old = layouts.put(scope, new LayoutEntry(objects, list, size));
      if (old != null) {
        log.report(ReverseMessage.DUPLICATE_LAYOUT_INFO, new Object[] { scope });
      }
    }
    source.removeFragment(fragment);

    Expressible expression = fragment.getExpression();
    if ((expression instanceof ArrayNode)) {
      ArrayNode arrayNode = (ArrayNode) expression;
      // An array expression must have exactly one element per list entry; each entry gets its own
      // replacement, and builders keep the ObjectValue as their holder.
      if (arrayNode.getElementCount() != objects.size()) {
        throw new RuntimeException("Error in ObjectArray.");
      }

      Iterator<Object> listIterator = objects.iterator();
      Iterator arrayIt = arrayNode.elementIterator();
      while (arrayIt.hasNext()) {
        Node item = (Node) arrayIt.next();

        ReplacementResult result = new ReplacementResult();

        Object listElement = listIterator.next();

        ObjectValue ref = new ObjectValue(listElement);

        result.setValue(ref);

        if ((listElement instanceof ParameterizedBuilder)) {
          ((ParameterizedBuilder) listElement).setHolder(ref);
        }
        result.setExpression((Expressible) item);

        source.addFragment(result);
      }
    } else {
      ReplacementResult result = new ReplacementResult();

      ObjectValue ref = new ObjectValue(objects);

      result.setValue(ref);

      for (Object listElement : objects) {
        if (!(listElement instanceof ParameterizedBuilder)) {
          continue;
        }
        ParameterizedBuilder builder = (ParameterizedBuilder) listElement;
        builder.setHolder(ref);
      }

      result.setExpression(expression);

      source.addFragment(result);
      variables.put(expression.getKey().getLiteral(), objects);
    }
    return true;
  }

  /**
   * Collects the builders of a single builder or of a collection's elements into an ordered set;
   * anything else yields an empty set.
   */
  private Set<ParameterizedBuilder> asElements(Object source)
  {
    Set<ParameterizedBuilder> result = new LinkedHashSet<ParameterizedBuilder>();

    if ((source instanceof ParameterizedBuilder))
      result.add((ParameterizedBuilder) source);
    else if ((source instanceof Collection)) {
      for (Object element : (Collection) source) {
        if ((element instanceof ParameterizedBuilder)) {
          result.add((ParameterizedBuilder) element);
        }
      }

      return result;
    }

    return result;
  }

  /**
   * Binds the node to an already started source node, or else moves the fragments of the merged sources into its
   * own source.
   */
  private boolean mergeSources(InfoNode info, Diagnostics diagnostics)
  {
    // First pass: a merged source whose node has already started takes over, either by pointing
    // this element's stereotyped wrapper at that node's model element or by binding
    // "${elementName}" to the stereotype applied there. Second pass: fragments move from the
    // merged sources into this source, and differing duplicates are reported unless bound to the
    // stereotype handler.
    CodegenSource source = info.getParsedSource();
    if (source.getSourceCount() > 0) {
      Iterator sources = source.sourceIterator();
      while (sources.hasNext()) {
        InfoNode sourceInfo = ((CodegenSource) sources.next()).getInfoNode();
        if (sourceInfo == null) continue; if (sourceInfo.isStarted()) {
          StereotypedElement stereotypedObject = stereotypes.findStereotypedElement(info.getElement());
          if (stereotypedObject != null) {
            stereotypedObject.setElement(sourceInfo.getModelElement());
            return true;
          }

          EObject merged = stereotypes.applyStereotype(sourceInfo.getModelElement(), source.getContext())
              .getAppliedElement();
          info.getValues().put(
              new StringBuilder("${")
              .append(info.getElementName()).append("}")
              .toString(), merged);
          return true;
        }
      }
      sources = source.sourceIterator();
      while (sources.hasNext()) {
        CodegenSource s = (CodegenSource) sources.next();

        Iterator fragments = s.fragmentIterator();
        while (fragments.hasNext()) {
          OperationResult fragment = (OperationResult) fragments
              .next();

          OperationResult targetFragment = source.findFragment(fragment.getExpression().getKey());
          if (targetFragment != null)
          {
            if (!targetFragment.toString().equals(fragment.toString()))
            {
              ClassHandler stereotypeHandler = stereotypes.getStereotypeHandler();

              Expressible expression = fragment.getExpression();
              if ((expression instanceof Variable)) {
                FeatureBinding operation = ((Variable) expression)
                    .getBinding();

                if ((operation == null)
                    || (operation.getDeclaringHandler() != stereotypeHandler)) {
                  diagnostics.getLog().report(
                      ReverseMessage.CONFLICTING_FRAGMENTS,
                      new Object[] { fragment,
                          targetFragment });
                }

              }

            }

            s.removeFragment(fragment);
          } else {
            source.addFragment(fragment);
            s.removeFragment(fragment);
          }
        }
      }

    }

    return false;
  }

  /**
   * A child whose "${this}" is unset or still a builder receives the parent's model element, when
   * the parent has one.
   */
  private void inheritThis(InfoNode parent, InfoNode child) {
    String thisRef = "${this}";

    Map<String, Object> variables = child.getValues();
    Object value = variables.get("${this}");
    if ((value == null) || ((value instanceof ParameterizedBuilder))) {
      EObject container = parent.getModelElement();
      if (container != null)
        variables.put("${this}", container);
    }
  }

  /**
   * Depth-first over started nodes, children first. Named nodes report every leftover fragment
   * other than Equals and every builder that never produced an object (wrappers excepted). With a
   * real element, a model element and the finish flag, the bodies of merged sources are appended
   * to the parsed body and handed to the package's reverse element. Named nodes without an element
   * are reported as uncreated.
   */
  public void complete(InfoNode info, boolean max, ErrorReporter log)
  {
    if (!(info.isStarted())) {
      return;
    }

    Iterator it = info.childIterator();
    while (it.hasNext()) {
      InfoNode child = (InfoNode) it.next();
      complete(child, max, log);
    }

    if (info.getElementName() == null) {
      return;
    }

    for (Iterator assigmentIt = info.getSource()
        .fragmentIterator(); assigmentIt.hasNext(); ) {
      OperationResult fragment = (OperationResult) assigmentIt.next();

      if (!(fragment.getExpression() instanceof EqualsOperator))
      {
        log.report(ReverseMessage.UNPROCESSED_ASSIGNMENT,
            new Object[] { fragment });
      }
    }
    for (Map.Entry<String, Object> entry : info.getValues().entrySet()) {
      Object value = entry.getValue();
      if (((value instanceof ParameterizedBuilder))
          && (!(value instanceof ElementWrapper))) {
        ParameterizedBuilder builder = (ParameterizedBuilder) value;
        log.report(ReverseMessage.UNCREATED_OBJECT, new Object[] { entry.getKey(),
            builder.getHandler().getName(), builder.getParameters() });
      }
    }

    Object element = info.getElement();
    if ((element != null) && !(element instanceof ParameterizedBuilder))
    {
      if ((info.getModelElement() != null) && (max)) {
        CodegenSource concreteSource = info.getParsedSource();
        List parsedBody = concreteSource.getBody();
        for (Iterator siblingIt = concreteSource.sourceIterator(); siblingIt.hasNext(); ) {
          CodegenSource currentSource = (CodegenSource) siblingIt.next();
          List alternateBody = currentSource.getBody();
          if (alternateBody != null) {
            parsedBody.addAll(alternateBody);
          }
        }

        if ((element instanceof EObject) && (concreteSource.hasBody()))
          ReversePlugin.getInstance().getReverseElement(info.getPackage())
          .processBody(parsedBody, info, log);
        return;
      }
    } else {
      log.report(ReverseMessage.UNCREATED_ELEMENT,
          new Object[] { info.getElementName() });
    }
  }

  /**
   * Depth-first over started nodes with a model element and a source reference, persisting each
   * layout whose recorded size equals the list size, that is not forced and has a feature
   * assigned.
   */
  public void storeLayouts(InfoNode info, ErrorReporter log)
  {
    if (!(info.isStarted())) {
      return;
    }

    Iterator it = info.childIterator();
    while (it.hasNext()) {
      InfoNode child = (InfoNode) it.next();
      storeLayouts(child, log);
    }

    EObject container = info.getModelElement();
    if (container == null) {
      return;
    }
    SourceInfo sourceRef = info.getSourceRef();
    if (sourceRef == null) {
      log.report(ReverseMessage.FILEINFO_IS_NULL, new Object[] { info
          .getSourceUnit().getName() });

      return;
    }
    ReverseElement rootElement = ReversePlugin.getInstance()
        .getReverseElement(info.getPackage());

    for (Map.Entry<Scope, LayoutEntry> entry : info.getLayouts().entrySet()) {
      Scope scope = entry.getKey();

      ObjectList<Object> objects = entry.getValue().getValues();

      if (entry.getValue().getSize() != objects.size())
        continue;
      if (objects.isForced()) {
        continue;
      }

      if (objects.getFeature() == null) {
        log.report(ReverseMessage.NO_FEATURE_FOUND, new Object[] { objects });

        continue;
      }

      rootElement.storeLayout(sourceRef, container, scope, objects, log);
    }
  }

  /**
   * containerHandler is the eContainer method appended by expandSubsets; NO_VALUE marks builder
   * holders whose evaluation threw; stringHandler is cached by getStringHandler.
   */
  private final FeatureHandler containerHandler;
  private QualifiedNameResolver rules;
  private static final Object NO_VALUE = new Object();
  private ClassHandler stringHandler;

  /**
   * List of layout elements carrying the feature it is assigned to, whether it is complete
   * (missing entries are pruned on write) and whether it is forced, in which case storeLayouts
   * skips it.
   */
  public static class ObjectList<E> extends ArrayList<E>
  {
    private boolean isComplete;
    private FeatureHandler feature;

    public ObjectList()
    {
      this.isComplete = false;
    }

    /**
     * Complete lists start forced; applyReplacement clears forced when a different feature takes
     * the list.
     */
    public ObjectList(boolean completeType) {
      this.isComplete = completeType;
      if (completeType) {
        this.forced = true;
      }
    }

    public boolean isComplete() {
      return this.isComplete;
    }

    public void setComplete(boolean complete) {
      this.isComplete = complete;
    }

    public FeatureHandler getFeature() {
      return this.feature;
    }

    public void setFeature(FeatureHandler feature) {
      this.feature = feature;
    }

    private boolean forced = false;

    public boolean isForced() {
      return this.forced;
    }

    public void setForced(boolean forced) {
      this.forced = forced;
    }
  }

  /**
   * A layout scope's element list, the InfoNodes behind its entries and the number of non-empty
   * children expected; storeLayouts persists only when the list size matches that count.
   */
  public static class LayoutEntry
  {
    private final UmlModelSynchronizer.ObjectList<Object> values;
    private final List<InfoNode> entries;
    private final int size;

    public LayoutEntry(UmlModelSynchronizer.ObjectList<Object> elements, List<InfoNode> entries, int size)
    {
      this.values = elements;
      this.entries = entries;
      this.size = size;
    }

    public UmlModelSynchronizer.ObjectList<Object> getValues() {
      return this.values;
    }

    public List<InfoNode> getEntries() {
      return this.entries;
    }

    public int getSize() {
      return this.size;
    }
  }

  /**
   * Looks up the java.lang.String class handler on first use and caches it; a lookup failure is
   * rethrown unchecked.
   */
  private ClassHandler getStringHandler() {
    if (this.stringHandler == null) {
      try {
        this.stringHandler = UmlLabPlugin.getInstance().getFeatureAccessModule()
            .getClassHandler(String.class.getName());
      } catch (ClassNotFoundException e) {
        throw new RuntimeException(e);
      }
    }
    return this.stringHandler;
  }

  /**
   * Plain types and String count as value types, which are deserialized from strings instead of
   * being created as elements.
   */
  private boolean isValueType(ClassHandler conceptHandler) {
    if ((conceptHandler.isPlain()) || (((Object) conceptHandler).equals(getStringHandler()))) {
      return true;
    }

    return false;
  }

  /**
   * True only for a handler factory paired with an AssignmentState that is not assigned, letting
   * such fragments be dropped without a SINGLE_LHS report.
   */
  private boolean isUnassignedFlag(Value value, ClassHandler conceptHandler)
  {
    if (((conceptHandler instanceof ClassHandlerFactory))
        && ((value instanceof AssignmentState))
        && (!((AssignmentState) value).isAssigned()))
      return true;
    return false;
  }

  /**
   * EMF Compare engine used only for its similarity checker, configured to treat metamodels as
   * distinct and to ignore IDs and XMI IDs.
   */
  private static class ModelMatchEngine extends GenericMatchEngine
  {
    @Override
    protected void updateSettings(MatchSettings options, Map<String, Object> configuration)
    {
      configuration.put("match.distinct.metamodels", Boolean.valueOf(true));

      configuration.put("match.ignore.id", Boolean.valueOf(true));
      configuration.put("match.ignore.xmi.id", Boolean.valueOf(true));

      super.updateSettings(options, configuration);
    }

    public AbstractSimilarityChecker createChecker()
    {
      // modelMatch is called with null models and an empty option map before prepareChecker; a
      // NullPointerException from that call is swallowed and interruption is rethrown unchecked.
      try {
        modelMatch(null, null,
            new HashMap<String, Object>());
      }
      catch (NullPointerException localNullPointerException) {
      }
      catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      return super.prepareChecker();
    }
  }
}
