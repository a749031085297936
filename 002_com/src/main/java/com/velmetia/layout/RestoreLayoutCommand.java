/*
 * Restores stored code layout for a UML package from a zip-compressed layout store resource and
 * hands it to the model's snapshot processor. doExecute loads the resource, applyLayout checks
 * that the model's checksum or timestamp still equals the stored one, and the resource is unloaded
 * again in every path once loading has succeeded. The stored CodeLayout tree is then aligned with
 * the template's LayoutNode tree by GraphMatcher, where only nodes with equal class names can
 * pair. For each stored source file with a matched node, a LayoutTracker is rebuilt from element
 * entries whose aliases deserializeAlias turns back into objects. The operation's result is the
 * number of trackers registered.
 */
package com.velmetia.layout;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeBlockElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeHolder;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeLayout;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeNode;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ListLayout;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStore;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutSequence;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.NodeRef;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.PartIdentifiable;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.RangeElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ReferenceElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SerializedRefElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceFile;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceRefElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.TextBearing;
import com.velmetia.codegen.util.MemberFragmentTupleAccessor;
import com.velmetia.obf.layout.LayoutKey;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.commands.AbstractCommand;
import com.velmetia.obf.commands.AbstractOperation;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.roundtrip.TemplateUpdateJob;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.text.RangedText;
import com.velmetia.obf.text.TextRange;
import com.velmetia.umllab.managers.ModelManager;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.uml2.uml.Package;

/**
 * The reversal of the layout store: based on the saved information, restores the layout
 * information and registers it for the matching layout nodes of the template.
 */
public class RestoreLayoutCommand extends AbstractOperation<RestoreLayoutCommand.RestoreLayoutRequest, Integer> {

   /**
    * Builds the command under the fixed name "Restore layout" from the given request.
    */
   public static class RestoreLayoutCommandFactory extends
      AbstractCommand.CommandParamsBase<RestoreLayoutCommand, RestoreLayoutRequest> {
      @Override
      public RestoreLayoutCommand create(RestoreLayoutRequest params) {
         return new RestoreLayoutCommand("Restore layout", params);
      }
   }

   /**
    * Carries the layout file URI and the model package, through the same base type as the save
    * parameters.
    */
   public static class RestoreLayoutRequest extends LayoutSaveCommand.BaseSaveParams {
      public RestoreLayoutRequest(URI fileName, Package model) {
         super(fileName, model);
      }
   }

   protected RestoreLayoutCommand(String name, RestoreLayoutRequest params) {
      super(name, params);
   }

   /**
    * A proxy package or a missing layout file ends the operation with OK and changes nothing; a
    * load failure is reported and returned as a WARNING status instead of being thrown.
    */
   protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException, CoreException {
      final long tBegin = System.currentTimeMillis();
      if (getParams().getUmlPackage().eIsProxy()) {
         // the model package could not be resolved
         return Status.OK_STATUS;
      }
      // Checking existence first keeps an absent layout file from being treated as a load error.
      if (!((ModelManager) UmlLabPlugin.getInstance().getManagerService()).getResourceSet().getURIConverter().exists(getParams().getFileUri(), null)) {
         return Status.OK_STATUS;
      }

      Resource resource = null;
      try {
         ResourceSet rs = ((ModelManager) UmlLabPlugin.getInstance().getManagerService()).getResourceSet();
         // The false flag looks up an existing resource without loading it on demand.
         resource = rs.getResource(getParams().getFileUri(), false);
         if (null == resource) {
            resource = rs.createResource(getParams().getFileUri());
         } else if (resource.isLoaded()) {
            unloadResource(resource);
            resource = rs.createResource(getParams().getFileUri());
         }
         resource.load(Collections.singletonMap(Resource.OPTION_ZIP, Boolean.TRUE));
      } catch (Exception e) {
         // The half-loaded resource is unloaded and taken out of its resource set so it does not
         // linger in the shared set.
         if (null != resource) {
            resource.unload();
            if (null != resource.getResourceSet()) {
               resource.getResourceSet().getResources().remove(resource);
            }
         }
         Status result = new Status(IStatus.WARNING, "com.velmetia.codegen.reverse",
            "Exception loading code details: " + e.getMessage(), e);
         getErrorReporter().report(result);
         return result;
      }
      // The inner finally unloads the resource after applying, even on early return or exception;
      // the outer finally logs the elapsed time for every path after a successful load.
      try {
         try {
            LayoutStore root = getLayoutRoot(resource);
            if (root == null) {
               // no layout information stored
               return Status.OK_STATUS;
            }
            return applyLayout(root, monitor, info);
         } finally {
            unloadResource(resource);
         }
      } finally {
         long tApplied = System.currentTimeMillis() - tBegin;
         getErrorReporter().log(LayoutMessage.TIMING, "Loading", tApplied);
      }
   }

   /**
    * Does nothing for a resource that is not loaded; otherwise it empties the store's entries
    * before unloading, removes the resource from its set and drops its adapters.
    */
   private void unloadResource(Resource resource) {
      if (!resource.isLoaded())
         return;
      // clear the stored references before unloading and removing the resource
      ResourceSet rs = resource.getResourceSet();
      LayoutStore root = getLayoutRoot(resource);
      if (root != null) {
         root.getEntries().clear();
      }
      resource.unload();
      rs.getResources().remove(resource);
      resource.eAdapters().clear();
   }

   LayoutStore getLayoutRoot(Resource resource) {
      EList<EObject> contents = resource.getContents();
      if (contents.isEmpty())
         return null;
      // The first content object is cast directly, so any other type there throws
      // ClassCastException.
      return (LayoutStore) contents.get(0);
   }

   /**
    * Apply all stored layout information of the model. Steps: a) verify that the
    * current UML model still has the same checksum or modification stamp, b) match
    * the stored layout tree to the layout nodes of the template, c) register the
    * restored layout trackers.
    * @param root the loaded layout store
    * @param monitor the progress monitor
    * @param info the adaptable passed to the operation
    * @throws OperationExecutor.OperationException
    */
   private IStatus applyLayout(LayoutStore root, IProgressMonitor monitor, IAdaptable info)
      throws OperationExecutor.OperationException {
      final Package model = getParams().getUmlPackage();
      LayoutSnapshotProcessor processor = ReversePlugin.getInstance().getObjectHandler(model);
      LayoutNode<?> startNode = ReversePlugin.getInstance().getTemplateEngine().getRootNode();

      // A stored modified value above zero is a checksum; zero or below means only timestamps are
      // compared.
      boolean checkingSuccessfull;
      long storedModificationStamp = root.getModified();
      if (storedModificationStamp > 0) {
         long modificationStamp = LayoutSaveCommand.computeChecksum(model);
         // A negative current checksum means it could not be computed, so the check falls back to
         // timestamps.
         if (modificationStamp < 0) {
            ErrorReporter.getInstance().log(ErrorCategory.WARNING,
               "Cannot access resource checksum - falling back to modification stamp based versioning.");
            checkingSuccessfull = checkStamp(root, model);
         } else {
            checkingSuccessfull = checksumsMatch(storedModificationStamp, modificationStamp);
         }
      } else {
         checkingSuccessfull = checkStamp(root, model);
      }
      // On a mismatch nothing is registered and the operation ends with CANCEL.
      if (!checkingSuccessfull) {
         getErrorReporter()
            .log(
               ErrorCategory.WARNING,
               "Found code details, but the model was modified since the code details have been stored.");
         return new Status(IStatus.CANCEL, "com.velmetia.codegen.reverse",
            "Found code details, but the model was modified since the code details have been stored.");
      }

      // match the stored layout tree to the layout nodes of the template
      GraphMatcher.MatchResult<CodeLayout, LayoutNode<?>> matches = matchTree(root.getRoot(), startNode,
         monitor);
      // Cancellation is checked only after matching, so a cancelled match still runs to its end
      // first.
      if (monitor.isCanceled()) {
         return new Status(IStatus.CANCEL, "com.velmetia.codegen.reverse", "Loading of code details aborted");
      }

      Map<CodeLayout, LayoutNode<?>> matchMap = matches.getMatches();

      FeatureAccessModule featureAccessModule = UmlLabPlugin.getInstance().getFeatureAccessModule();
      MemberFragmentTupleAccessor codeUtil = CodegenPlugin.getDefault().getGenerationHelper();

      // Insertion order keeps the file order for registration; two files that yield equal keys
      // leave only the later tracker.
      Map<LayoutKey, LayoutTracker> result = new LinkedHashMap<LayoutKey, LayoutTracker>();
      for (SourceFile singleFileInfo : root.getFiles()) {
         LayoutTracker tracker = new com.velmetia.obf.layout.LayoutStore();
         tracker.setFormatter(singleFileInfo.getLineEnding().toUtilLineEnding());

         LayoutNode<?> layoutPackage = matchMap.get(singleFileInfo.getNode());

         // A file whose stored node has no template match gets no tracker at all.
         if (null == layoutPackage)
            continue;

         EObject matchingModel = singleFileInfo.getTarget();
         result.put(new LayoutKey(layoutPackage, matchingModel, singleFileInfo.getFileName()), tracker);

         for (NodeRef ref : singleFileInfo.getEntries()) {
            ElementLayout el = new com.velmetia.obf.layout.ElementInfo();
            EObject matchingElement = ref.getTarget();
            // ignore nodes that are deleted at this point
            if (null == matchingElement || null == matchingElement.eContainer()
               && !(matchingElement instanceof Package)) {
               continue;
            }

            tracker.getElementLayouts().put(matchingElement, el);
            // add path information
            for (ListLayout li : ref.getSections()) {
               // Sections whose node found no match in the template are dropped for this element.
               LayoutNode<?> pathChild = matchMap.get(li.getNode());
               if (null == pathChild)
                  continue;

               Object valueAlias = null;
               // An enabled section becomes a list of all its deserialized items, with nulls left
               // out, so it can be empty; otherwise only the first item is used, and a null result
               // drops the section.
               if (li.isEnabled()) {
                  List<Object> valueAliases = new ArrayList<Object>();
                  for (CodeNode codeEntry : li.getItems()) {
                     Object deserialized = deserializeAlias(codeEntry, featureAccessModule, codeUtil);
                     if (null != deserialized) {
                        valueAliases.add(deserialized);
                     }
                  }
                  valueAlias = valueAliases;
               } else {
                  Object deserialized = deserializeAlias(li.getItems().get(0), featureAccessModule, codeUtil);
                  if (null != deserialized) {
                     valueAlias = deserialized;
                  } else {
                     continue;
                  }
               }
               // AliasTree and TextValue results go into the node-keyed entry map; any other
               // value, including the list built above, is stored through setValue.
               if (valueAlias instanceof LayoutEntry) {
                  el.getEntries().put((LayoutNode) pathChild, (LayoutEntry) valueAlias);
               } else {
                  el.setValue(pathChild, valueAlias);
               }
            }
         }
      }
      // register the collected layout trackers
      for (Map.Entry<LayoutKey, LayoutTracker> entry : result.entrySet()) {
         processor.putSnapshot(entry.getKey(), entry.getValue());
      }
      // Counts registered trackers, so three stored files of which one has no matched node give 2.
      setResult(result.values().size());
      return Status.OK_STATUS;
   }

   private boolean checkStamp(LayoutStore root, Package model) {
      long lastModified = root.getTimestamp();
      long modificationStamp = LayoutSaveCommand.getTimestamp(model);
      // The argument order does not matter, since checksumsMatch is symmetric.
      return checksumsMatch(modificationStamp, lastModified);
   }

   /**
    * Compares a stored checksum or modification stamp with the current one. A value
    * of -1 means that no value is available.
    * @param storedModificationStamp
    * @param modificationStamp
    * @return true if both values are available and match
    */
   protected static boolean checksumsMatch(long storedModificationStamp, long modificationStamp) {
      // -1 marks an unavailable value, so either side missing yields false.
      if(modificationStamp == -1 || storedModificationStamp == -1) {
         return false;
      }
      // values with different signs never match
      if (storedModificationStamp < 0 ^ modificationStamp < 0) {
         return false;
      } else {
         if (storedModificationStamp == modificationStamp) {
            return true;
         } else
            return false;
      }
   }

   /**
    * Uses adapters for both tree types; the anonymous subclass makes two nodes matchable only when
    * both class names are non-null and equal, so an unnamed node never pairs.
    */
   private GraphMatcher.MatchResult<CodeLayout, LayoutNode<?>> matchTree(final CodeLayout leftRoot,
      final LayoutNode<?> rightRoot, IProgressMonitor monitor) {

      LayoutStoreAdapter leftAccessor = new LayoutStoreAdapter();
      LayoutNodeAdapter rightAccessor = new LayoutNodeAdapter();
      GraphMatcher matcher = new GraphMatcher(leftAccessor, rightAccessor) {
         protected boolean hasSameClassName(CodeLayout first, LayoutNode<?> second) {
            String name1 = first.getClassName();
            String name2 = second.getClassName();
            if (null == name1 || null == name2) {
               return false;
            } else {
               return name1.equals(name2);
            }
         }

         @Override
         protected boolean isMatchable(Object o1, Object o2) {
            return hasSameClassName((CodeLayout) o1, (LayoutNode<?>) o2);
         }
      };
      return matcher.match(leftRoot, rightRoot, monitor);
   }

   /**
    * Prints one HTML line per node, bold for nodes present in the match map, adding two
    * non-breaking spaces of indent per level; every child must be a SourceRefElement or the cast
    * fails.
    */
   private void printTree(SourceRefElement root, String indent,
      GraphMatcher.MatchResult<CodeLayout, LayoutNode<?>> matches) {
      System.out.println(indent);
      boolean matched = matches.getMatches().containsKey(root);
      if (matched) {
         System.out.println("<b>");
      }
      System.out.println(root.getName());
      if (matched) {
         System.out.println("</b>");
      }
      System.out.println("<br />");

      for (CodeLayout cl : root.getChildren()) {
         printTree((SourceRefElement) cl, indent + "&nbsp;&nbsp;", matches);
      }
   }

   public ISchedulingRule getSchedulingRule() throws CoreException {
      // block template updates, and for workspace files also the container of the layout file
      ResourceSet resourceSet = ((ModelManager) UmlLabPlugin.getInstance().getManagerService()).getResourceSet();
      URIConverter uriConverter = resourceSet.getURIConverter();
      // Normalizing maps the URI to its final form, so a platform resource URI can be resolved to
      // a workspace file.
      URI resolvedPath = uriConverter.normalize(getParams().getFileUri());
      if (resolvedPath.isPlatformResource()) {
         IPath containerPath = new Path(resolvedPath.toPlatformString(true));
         IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(containerPath);
         IContainer parent = file.getParent();
         // For workspace files, the container holding the layout file is locked together with
         // template updates.
         return MultiRule.combine(TemplateUpdateJob.SCHEDULING_RULE, parent);
      } else {
         return TemplateUpdateJob.SCHEDULING_RULE;
      }
   }

   /**
    * Checks the node's type in a fixed order, and the first matching branch decides the result; an
    * unknown type logs UNKNOWN_ALIAS and returns null.
    */
   private Object deserializeAlias(final CodeNode ln, FeatureAccessModule binding, MemberFragmentTupleAccessor codeUtil) {
      if (ln instanceof PartIdentifiable) {
         PartIdentifiable el = (PartIdentifiable) ln;
         EObject element = el.getTarget();
         // Rebuilds the tuple object from the stored target element and its offset.
         return codeUtil.createTuple(element, el.getOffset()).getTupleObject();
      } else if (ln instanceof ReferenceElement) {
         ReferenceElement rel = (ReferenceElement) ln;
         return rel.getTarget();
      } else if (ln instanceof SerializedRefElement) {
         SerializedRefElement sre = (SerializedRefElement) ln;
         String serializedValue = sre.getLabel();
         String clazz = sre.getClassName();
         if (BigInteger.class.getName().equals(clazz)) {
            // BigInteger values are parsed from their decimal form, e.g. "42" gives 42.
            return new BigInteger(serializedValue);
         }
         try {
            // Other serialized values go through the class handler for their class name;
            // ClassNotFoundException is rethrown unchecked.
            return binding.getClassHandler(clazz).deserialize(serializedValue);
         } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
         }
      } else if (ln instanceof CodeBlockElement) {
         CodeBlockElement cbe = (CodeBlockElement) ln;
         List<RangeElement> sourceRange = cbe.getSegments();
         // Each stored segment becomes a TextRange with the same start and end, kept in order next
         // to the block text.
         List<TextRange> converted = new ArrayList<TextRange>(sourceRange.size());
         for (RangeElement range : sourceRange) {
            converted.add(new TextRange(range.getStart(), range.getEnd()));
         }
         return new RangedText(cbe.getText(), converted);
      } else if (ln instanceof LayoutSequence) {
         LayoutSequence ml = (LayoutSequence) ln;
         AliasTree mapAlias = new AliasTree();
         Map<Object, LayoutEntry> children = mapAlias.getChildren();
         for (CodeHolder entry : ml.getGroups()) {
            // Each group's value is restored recursively and cast to LayoutEntry, so any other
            // result throws ClassCastException; the group's item becomes its key, and a repeated
            // key keeps the last value.
            LayoutEntry value = (LayoutEntry) deserializeAlias(entry, binding, codeUtil);
            Object alias = deserializeAlias(entry.getItem(), binding, codeUtil);
            children.put(alias, value);
         }
         return mapAlias;
      } else if (ln instanceof TextBearing) {
         TextBearing tb = (TextBearing) ln;
         return new TextValue(tb.getText());
      } else {
         // Returning null lets callers drop the entry instead of failing.
         getErrorReporter().log(LayoutMessage.UNKNOWN_ALIAS, ln.getClass().getName());
         return null;
      }
   }
}
