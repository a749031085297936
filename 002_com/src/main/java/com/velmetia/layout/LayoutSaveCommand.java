/*
 * Saves the layout snapshots recorded for a UML package into a zipped layout store resource at a
 * given URI. When there is nothing to store, it deletes that file instead. doExecute builds the
 * store through buildLayoutStore, which walks every snapshot and converts its entries via
 * convertKey, convertEntry and convertValue. During the walk it collects each store element under
 * its layout node in a map. Only after the walk does resolveDataStore create the nodes, parents
 * first, and attach them. The store is then saved, unloaded and detached, timing is reported, and
 * a background job may copy code details; getSchedulingRule locks the folder holding the target
 * file.
 */
package com.velmetia.layout;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeBlockElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeHolder;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutSequence;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeLayout;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeNode;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ElementContainer;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStore;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStoreElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStoreFactory;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LineSeparator;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ListLayout;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.NodeRef;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.PartIdentifiable;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.RangeElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ReferenceElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SerializedRefElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceFile;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.TextBearing;
import com.velmetia.codegen.util.ChecksumUtil;
import com.velmetia.codegen.util.MemberFragmentTupleAccessor;
import com.velmetia.codegen.util.MemberFragmentTupleWrapper;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.commands.AbstractCommand;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.text.RangedText;
import com.velmetia.obf.text.TextRange;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.emf.util.SafeRunnable;
import com.velmetia.emf.util.DelegatingResourceSet;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.obf.layout.LayoutKey;
import com.velmetia.obf.problem.ResourceUtils;
import com.velmetia.umllab.managers.ModelManager;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.uml2.uml.Package;

public class LayoutSaveCommand extends AbstractCommand<LayoutSaveCommand.SaveParams>
{
    /**
     * Class handlers whose instances are kept in the store's entry list even when they have no
     * resource. The set is filled on the first isSkippedObject call with a non-null argument and
     * reused on later calls of this command instance.
     */
    private Set<ClassHandler> classHandlers;

    public static class SaveParams extends BaseSaveParams
    {
        public SaveParams(URI fileUri, Package umlPackage)
        {
            super(fileUri, umlPackage);
        }
    }

    /**
     * Holds the target layout URI and the UML package as final fields; SaveParams only forwards
     * both to this constructor.
     */
    public static abstract class BaseSaveParams extends CommandParams
    {
        private final URI fileUri;
        private final Package umlPackage;

        public BaseSaveParams(URI fileUri, Package umlPackage)
        {
            this.fileUri = fileUri;
            this.umlPackage = umlPackage;
        }

        public URI getFileUri()
        {
            return fileUri;
        }

        public Package getUmlPackage()
        {
            return umlPackage;
        }
    }

    /**
     * Creates the command from its parameters; every command it creates carries the label "Store
     * layout".
     */
    public static class LayoutSaveCommandCreator extends CommandParamsBase<LayoutSaveCommand, SaveParams>
    {
        @Override
        public LayoutSaveCommand create(SaveParams params)
        {
            return new LayoutSaveCommand("Store layout", params);
        }
    }

    protected LayoutSaveCommand(String label, SaveParams params)
    {
        super(label, params);
    }

    protected CommandKind getKind()
    {
        return CommandKind.DEFAULT;
    }

    /**
     * Saves layout information as a layout store. The layout
     * store uses current model element IDs (as computed by
     * {@link MemberFragmentTupleAccessor}) to reference model elements.
     */
    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable adaptable) throws ExecutionException, CoreException
    {
        // Start time for the timing report, which is only reached when a store was saved, because
        // the empty case returns earlier.
        final long begin = System.currentTimeMillis();

        // buildLayoutStore runs inside the runnable handed to TransactionUtils.executeResult. The
        // built store, or null when no source file was registered, comes back through getResult.
        LayoutStore store = TransactionUtils.executeResult(new SafeRunnable.ResultRunnable<LayoutStore>()
        {
            public LayoutStore calculate()
            {
                return buildStore();
            }

            public LayoutStore buildStore()
            {
                return buildLayoutStore();
            }
        }).getResult();
        SaveParams params = getParams();

        // A null store means no layout node was registered, so an existing layout file at the
        // target URI is deleted rather than kept. This branch returns before the timing report and
        // the copy job.
        if (store == null)
        {
            // Nothing to store: an existing layout file is removed.
            URIConverter converter = ((ModelManager) UmlLabPlugin.getInstance().getManagerService()).getResourceSet().getURIConverter();
            // Deletion is only tried when the file exists, and an IOException from delete still
            // leaves the command returning OK.
            if (converter.exists(params.getFileUri(), null))
            {
                try
                {
                    converter.delete(params.getFileUri(), null);
                }
                catch (IOException e)
                {
                    // delete result is ignored
                }
            }
            return new Status(IStatus.OK, "com.velmetia.codegen.reverse", "Finished saving of layout information");
        }
        else
        {

            ResourceSet resourceSet = ((ModelManager) UmlLabPlugin.getInstance().getManagerService()).getResourceSet();
            // The layout resource lives in a separate DelegatingResourceSet built on the model
            // manager's set, and the finally block removes it from that set again.
            ResourceSet layoutResourceSet = new DelegatingResourceSet(resourceSet);

            Resource layoutResource = layoutResourceSet.createResource(params.getFileUri());
            layoutResource.getContents().add(store);

            try
            {
                // The single option "ZIP" = true matches the key of EMF's Resource.OPTION_ZIP, so
                // the layout file is written compressed.
                layoutResource.save(Collections.singletonMap("ZIP", true));
            }
            catch (IOException e)
            {
                // A failed save is reported but not rethrown, so the method still reaches the
                // timing report and returns OK.
                getErrorReporter().report(LayoutMessage.IO_ERROR_ON_SAVE, e, e.getMessage(), params.getFileUri());
            }
            finally
            {
                try
                {
                    // Cleanup runs whether or not the save succeeded. Clearing the entries drops
                    // the references collected for skipped objects. The resource is then unloaded,
                    // removed from the layout set and disconnected from its editing domain. A
                    // failure here is reported as an error and does not change the returned
                    // status.
                    store.getEntries().clear();
                    layoutResource.unload();
                    layoutResourceSet.getResources().remove(layoutResource);
                    TransactionUtil.disconnectFromEditingDomain(layoutResource);
                }
                catch (Exception e)
                {
                    getErrorReporter().report(ErrorCategory.ERROR, "Error unloading layout store resource.", e);
                }
            }
        }
        final long duration = System.currentTimeMillis() - begin;
        getErrorReporter().report(LayoutMessage.TIMING, "Saving", duration);

        // When copying code details is enabled for the package, the copy is scheduled as a
        // BundleJob and not awaited, so this method returns before the copy finishes.
        if (com.velmetia.layout.CodeDetailsFiles.isCopyCodeDetailsEnabled(params.getUmlPackage()))
        {
            BundleJob job =
                            new BundleJob(
                                            ReversePlugin.getInstance(),
                                            "Copy Code Details")
                            {
                                protected IStatus run(IProgressMonitor monitor)
                                {
                                    com.velmetia.layout.CodeDetailsFiles.copyCodeLayout(params.getUmlPackage());
                                    return Status.OK_STATUS;
                                }
                            };
            job.schedule();
        }

        return new Status(IStatus.OK, "com.velmetia.codegen.reverse", "Finished saving of layout information");
    }

    /**
     * Returns true when the object is an instance of any cached handler: the two UMLLabProfile
     * handlers or the ElementContainer handler. Callers then keep the object in the store's entry
     * list even without a resource. A null argument always yields false and does not trigger
     * filling the cache.
     */
    private boolean isSkippedObject(EObject parent)
    {
        if (parent != null)
        {
            if (classHandlers == null)
            {
                classHandlers = new HashSet<ClassHandler>();
                FeatureAccessModule fam = UmlLabPlugin.getInstance().getFeatureAccessModule();
                try
                {
                    classHandlers.add(fam.getClassHandler("UMLLabProfile::EmptyStatement"));
                    classHandlers.add(fam.getClassHandler("UMLLabProfile::Import"));
                    classHandlers.add(fam.getClassHandlerForType(ElementContainer.class));
                }
                catch (ClassNotFoundException e)
                {
                    // A missing profile class aborts the whole save with an unchecked exception
                    // wrapping the ClassNotFoundException.
                    throw new RuntimeException(e);
                }
            }

            for (Iterator<ClassHandler> iterator = classHandlers.iterator(); iterator.hasNext();)
            {
                ClassHandler classHandler = iterator.next();
                if (classHandler.isInstance(parent))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks every layout snapshot of the package, creating one SourceFile per contained key
     * element, one NodeRef per element layout, and a ListLayout section for each entry and value.
     * Each SourceFile and ListLayout is registered under its LayoutNode. The CodeLayout nodes are
     * created only after the walk, so parents exist before children. Returns null when nothing was
     * registered.
     */
    private LayoutStore buildLayoutStore()
    {
        Package umlPackage = getParams().getUmlPackage();

        MemberFragmentTupleAccessor index = CodegenPlugin.getDefault().getGenerationHelper();

        LayoutStoreFactory storeFactory = LayoutStoreFactory.eINSTANCE;
        LayoutStore store = storeFactory.createPage();
        // The package resource's checksum and its timestamp are stored with the layout; either may
        // be -1 when that information cannot be obtained.
        store.setModified(computeChecksum(umlPackage));
        store.setTimestamp(getTimestamp(umlPackage));

        // Multimap from layout node to the store elements whose node is set once CodeLayouts
        // exist. LinkedHashMap keeps first-registration order, which is the order nodes are
        // resolved in below.
        Map<LayoutNode<?>, Set<LayoutStoreElement>> parentDataStores = new LinkedHashMap<LayoutNode<?>, Set<LayoutStoreElement>>();

        FeatureAccessModule fam = UmlLabPlugin.getInstance().getFeatureAccessModule();
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Map<LayoutKey<?>, LayoutTracker> objectHandler = (Map) ReversePlugin.getInstance().getObjectHandler(umlPackage).getSnapshots();
        for (Map.Entry<LayoutKey<?>, LayoutTracker> objectLayout : objectHandler.entrySet())
        {
            LayoutKey key = (LayoutKey) objectLayout.getKey();
            EObject object = key.getElement();

            // skip elements without container
            if (key.getElement().eContainer() == null)
            {
                continue;
            }

            SourceFile sourceFile = storeFactory.createSection();
            sourceFile.setTarget(object);
            sourceFile.setFileName(key.getFileName());

            @SuppressWarnings("unchecked")
            LayoutNode<EObject> keyNode = (LayoutNode<EObject>) key.getLayoutNode();
            // The SourceFile is registered under the key's layout node, so its node is set after
            // the walk like every other registered element.
            registerEntry(keyNode, sourceFile, parentDataStores);
            store.getFiles().add(sourceFile);

            LayoutTracker layoutTracker = objectLayout.getValue();
            sourceFile.setLineEnding(LineSeparator.fromUtilLineEnding(layoutTracker.getFormatter()));

            for (Map.Entry<EObject, ElementLayout> elementLayout : layoutTracker.getElementLayouts().entrySet())
            {
                // A NodeRef is created for each element layout but attached only after the checks
                // below; a dropped child simply leaves it unused.
                NodeRef nodeRef = storeFactory.createFrame();

                EObject child = elementLayout.getKey();
                // Objects of the skipped kinds are added to the store's entry list so their
                // reference survives even when detached. Any other child without a resource is
                // dropped together with all of its entries and values.
                if (isSkippedObject(child))
                {
                    // make sure the reference is preserved
                    store.getEntries().add(child);
                }
                else
                {
                    if (child.eResource() == null)
                    {
                        continue;
                    }
                }

                nodeRef.setTarget(elementLayout.getKey());
                sourceFile.getEntries().add(nodeRef);

                ElementLayout childLayout = elementLayout.getValue();
                // Each structured entry becomes its own ListLayout section on the NodeRef holding
                // one converted tree, which is built from the top with a null parent node.
                for (Map.Entry<LayoutNode<EObject>, LayoutEntry> layoutEntry : childLayout.getEntries().entrySet())
                {
                    ListLayout list =
                                    convertKey(layoutEntry.getKey(), nodeRef, parentDataStores, storeFactory);
                    CodeHolder top =
                                    convertEntry(layoutEntry.getValue(), fam, index, storeFactory, null, store);
                    list.getItems().add(top);
                }

                for (Map.Entry<LayoutNode<EObject>, Object> layoutValue : childLayout.getValues().entrySet())
                {
                    ListLayout listLayout =
                                    convertKey(layoutValue.getKey(), nodeRef, parentDataStores, storeFactory);

                    Object value = layoutValue.getValue();

                    // A list value marks the section enabled and contributes one item per element,
                    // dropping failed conversions. For example, a three-element list containing
                    // one null yields two items and one NULL_ALIAS warning.
                    if (value instanceof List)
                    {
                        listLayout.setEnabled(true);
                        List<?> valueList = (List<?>) value;
                        for (Object valueEntry : valueList)
                        {
                            CodeNode node = convertValue(valueEntry, fam, index, store);
                            if (node != null)
                            {
                                listLayout.getItems().add(node);
                            }
                        }
                    }
                    else
                    {
                        CodeNode node = convertValue(value, fam, index, store);
                        if (node != null)
                        {
                            listLayout.getItems().add(node);
                        }
                    }
                }
            }
        }
        // An empty map means no SourceFile was added, because every added SourceFile registers its
        // node, so doExecute deletes the layout file instead.
        if (parentDataStores.isEmpty())
        {
            return null;
        }
        // Each registered node is resolved once into a CodeLayout, with its ancestors resolved
        // first. Every element registered under a node then points to that shared CodeLayout.
        Map<LayoutNode<?>, CodeLayout> layouts =
                        new LinkedHashMap<LayoutNode<?>, CodeLayout>();
        for (Map.Entry<LayoutNode<?>, Set<LayoutStoreElement>> dataEntry : parentDataStores.entrySet())
        {
            CodeLayout parent = resolveDataStore(dataEntry.getKey(), layouts);
            for (LayoutStoreElement layoutStoreElement : dataEntry.getValue())
            {
                layoutStoreElement.setNode(parent);
            }
        }

        // The root is the CodeLayout of the template engine's root node. It is null when that node
        // was neither registered nor an ancestor of a registered node.
        store.setRoot(layouts.get(ReversePlugin.getInstance().getTemplateEngine().getRootNode()));
        return store;
    }

    /**
     * Returns the recorded modification stamp of the UML package.<br>
     * If none is recorded, the fallback stamp is returned, encoded as
     * <code>-2 - stamp</code>.<br>
     * If no information is available, -1 is returned.
     */
    protected static long getTimestamp(EObject umlPackage)
    {
        // For example, with no modification stamp and a fallback of 1000 the result is -1002, and
        // a fallback of 0 gives -2. Encoded fallbacks are therefore at most -2 and never collide
        // with -1.
        long stamp = ResourceUtils.getModificationStamp(umlPackage);
        if (stamp == -1)
        {
            stamp = ResourceUtils.getTimeStamp(umlPackage);
            if (stamp > -1)
            {
                stamp = -2 - stamp;
            }
        }
        return stamp;
    }

    /**
     * Calculates the checksum of the resource the passed UML package is stored in.<br>
     * If any error occurs, -1 is returned.
     * 
     * @see ChecksumUtil#checksum(InputStream)
     */
    protected static long computeChecksum(EObject umlPackage)
    {
        URI resourceUri = ResourceUtils.getUri(umlPackage);

        // Without a URI the resource cannot be read, so -1 is stored as the modified value.
        if (resourceUri == null)
        {
            ErrorReporter.getInstance().report(ErrorCategory.ERROR, "Error calculating resource checksum: Cannot determine resource URI.");
            return -1;
        }
        // The converter associated with the package is preferred, and the default converter is
        // only the fallback.
        URIConverter converter = ResourceUtils.getObjectConverter(umlPackage);
        if (converter == null)
        {
            converter = ResourceUtils.getDefaultConverter();
        }
        if (converter == null)
        {
            ErrorReporter.getInstance().report(ErrorCategory.ERROR, "Error calculating resource checksum: Cannot access URIConverter.");
            return -1;
        }
        InputStream inputStream = null;
        try
        {
            inputStream = converter.createInputStream(resourceUri);
            return ChecksumUtil.checksum(inputStream);
        }
        catch (IOException e)
        {
            ErrorReporter.getInstance().report(ErrorCategory.ERROR, "Error calculating resource checksum.", e);
            return -1;
        }
        finally
        {
            // Once opened, the stream is closed on every path. A close failure is ignored because
            // the checksum or -1 has already been determined.
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    // no problem
                }
            }
        }
    }

    /**
     * Memoized resolution of a layout node to its CodeLayout. The parent chain is resolved
     * recursively first, so createDataStore receives the parent's CodeLayout, or null at a node
     * without a unique parent. For a chain root, a, b, resolving b creates root, then a, then b,
     * each kept in processed for reuse. The chain must end at a null parent.
     */
    private CodeLayout resolveDataStore(LayoutNode<?> key,
                    Map<LayoutNode<?>, CodeLayout> processed)
    {
        CodeLayout resolved = processed.get(key);
        if (resolved != null)
        {
            return resolved;
        }
        LayoutNode<?> parent = key.getUniqueParent();
        CodeLayout parentStore = null;
        if (parent != null)
        {
            parentStore = processed.get(parent);
            if (parentStore == null)
            {
                parentStore = resolveDataStore(parent, processed);
            }
        }

        resolved = key.createDataStore(parentStore);

        processed.put(key, resolved);
        return resolved;
    }

    /**
     * Converts a layout entry tree into store elements. An AliasTree becomes a LayoutSequence
     * whose groups are the converted children; each child's key goes through convertValue and is
     * passed down as that child's parent item. A TextValue becomes a TextBearing leaf holding its
     * text, and any other entry kind yields null.
     */
    private CodeHolder convertEntry(LayoutEntry layoutEntry,
                    FeatureAccessModule fam, MemberFragmentTupleAccessor index,
                    LayoutStoreFactory storeFactory, CodeNode parent, LayoutStore layoutRoot)
    {
        if (layoutEntry instanceof AliasTree)
        {
            AliasTree aliasTode = (AliasTree) layoutEntry;

            LayoutSequence list = storeFactory.createGroup();
            list.setItem(parent);
            for (Iterator<Map.Entry<Object, LayoutEntry>> iterator = aliasTode.getChildren().entrySet().iterator(); iterator.hasNext();)
            {
                Map.Entry<Object, LayoutEntry> childEntry = iterator.next();
                CodeNode childNode = convertValue(childEntry.getKey(), fam, index, layoutRoot);
                // A child whose key fails to convert is left out together with its whole subtree.
                if (childNode != null)
                {
                    CodeHolder childHolder =
                                    convertEntry(childEntry.getValue(), fam, index, storeFactory, childNode, layoutRoot);
                    list.getGroups().add(childHolder);
                }
            }

            return list;
        }
        if (layoutEntry instanceof TextValue)
        {
            TextValue textValue = (TextValue) layoutEntry;
            TextBearing text = storeFactory.createLayout();
            text.setText(textValue.getText());
            text.setItem(parent);
            return text;
        }
        return null;
    }

    /**
     * Creates a ListLayout section, attaches it to the NodeRef, and registers it under its layout
     * node so its CodeLayout is set after the walk.
     */
    private ListLayout convertKey(LayoutNode<?> key, NodeRef nodeRef,
                    Map<LayoutNode<?>, Set<LayoutStoreElement>> dataStores,
                    LayoutStoreFactory storeFactory)
    {
        ListLayout list = storeFactory.createBlock();
        nodeRef.getSections().add(list);
        registerEntry(key, list, dataStores);
        return list;
    }

    /**
     * Adds the element to the key's set, creating the set on first use. The LinkedHashSet keeps
     * insertion order and ignores an element added twice.
     */
    private void registerEntry(LayoutNode<?> key, LayoutStoreElement entry,
                    Map<LayoutNode<?>, Set<LayoutStoreElement>> dataStores)
    {
        Set<LayoutStoreElement> entries = dataStores.get(key);
        if (entries == null)
        {
            entries = new LinkedHashSet<LayoutStoreElement>();
            dataStores.put(key, entries);
        }
        entries.add(entry);
    }


    /**
     * Turns one layout value into a CodeNode, choosing by type in this order: null, EObject
     * (indexed tuple or plain reference), RangedText, BigInteger, then anything a class handler
     * can serialize. Returns null for a null value, a detached object that is not skipped, or a
     * failed serialization; every caller drops null results.
     */
    private CodeNode convertValue(Object value, FeatureAccessModule fam,
                    MemberFragmentTupleAccessor index, LayoutStore layoutRoot)
    {
        LayoutStoreFactory storeFactory = LayoutStoreFactory.eINSTANCE;
        if (value == null)
        {
            getErrorReporter().warn(LayoutMessage.NULL_ALIAS);
            return null;
        }

        if (value instanceof EObject)
        {
            // An EObject known to the index is stored as a PartIdentifiable carrying the tuple's
            // element and part id; otherwise the EObject itself is referenced.
            MemberFragmentTupleWrapper indexed = index.asTuple(value);
            if (indexed != null)
            {
                final EObject object = indexed.getElement();
                if (isSkippedObject(object))
                {
                    // make sure the reference is preserved
                    layoutRoot.getEntries().add(object);
                }
                else
                {
                    if (object == null || object.eResource() == null)
                    {
                        return null;
                    }
                }
                PartIdentifiable pi = storeFactory.createRow();

                pi.setOffset(indexed.getPartId());
                pi.setTarget(object);
                return pi;
            }
            {
                EObject elementRef = (EObject) value;
                if (isSkippedObject(elementRef))
                {
                    // make sure the reference is preserved
                    layoutRoot.getEntries().add(elementRef);
                }
                else
                {
                    if (elementRef.eResource() == null)
                    {
                        return null;
                    }
                }
                ReferenceElement ref = storeFactory.createText();
                ref.setTarget(elementRef);
                return ref;
            }
        }

        if (value instanceof RangedText)
        {
            RangedText holder = (RangedText) value;
            CodeBlockElement codeBlock = storeFactory.createCell();
            codeBlock.setText(holder.getContent());
            EList<RangeElement> ranges = codeBlock.getSegments();
            // Each TextRange becomes a RangeElement with the same start and end, appended in the
            // original order.
            for (Iterator<TextRange> iterator = ((List<TextRange>) (List) holder.getRanges()).iterator(); iterator.hasNext();)
            {
                TextRange range = iterator.next();
                RangeElement rangeElement = storeFactory.createStyle();
                rangeElement.setStart(range.getStart());
                rangeElement.setEnd(range.getEnd());
                ranges.add(rangeElement);
            }
            return codeBlock;

        }

        // check for well known EMF types
        if (value instanceof BigInteger)
        {
            BigInteger bigInteger = (BigInteger) value;

            SerializedRefElement ref = storeFactory.createImage();
            ref.setClassName(BigInteger.class.getName());
            ref.setLabel(bigInteger.toString());
            return ref;
        }
        // Any other value is serialized by its class handler into a label string. An exception
        // from the lookup or the serialization is reported, and the value is dropped.
        try
        {
            SerializedRefElement ref = storeFactory.createImage();
            ClassHandler classHandler = fam.getClassHandler(value);

            StringBuilder elementBuilder = new StringBuilder();

            classHandler.serialize(value, elementBuilder);
            ref.setClassName(classHandler.getName());
            ref.setLabel(elementBuilder.toString());
            return ref;
        }
        catch (Exception e)
        {
            getErrorReporter().report(LayoutMessage.PROBLEMS_SERIALIZING_OBJECT, e, value.getClass()
                            .getName());
            return null;
        }
    }

    /**
     * Returns the workspace container holding the layout file as the rule, so the command does not
     * run alongside jobs holding a conflicting rule. Returns null, meaning no rule, when the
     * normalized URI is not a platform resource URI.
     */
    @Override
    public ISchedulingRule getSchedulingRule() throws CoreException
    {
        ResourceSet resourceSet = ((ModelManager) UmlLabPlugin.getInstance().getManagerService()).getResourceSet();
        URIConverter normalizer = resourceSet.getURIConverter();
        // Normalizing first applies the converter's URI mappings before the platform resource
        // test.
        URI layoutUri = normalizer.normalize(getParams().getFileUri());
        if (layoutUri.isPlatformResource())
        {
            // toPlatformString(true) decodes escaped characters, giving a workspace path of the
            // form /project/folder/file.
            Path p = new Path(layoutUri.toPlatformString(true));
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            IWorkspaceRoot root = workspace.getRoot();
            return root.getFile(p).getParent();
        }
        return null;
    }
}
