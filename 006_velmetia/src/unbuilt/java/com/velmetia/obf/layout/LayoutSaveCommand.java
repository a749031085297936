/*
 * Saves the layout information recorded during reverse engineering of a UML package into a zipped
 * EMF layout-store document at the request's URI, or deletes the existing file when there is
 * nothing to store. doExecute runs buildLayoutStore as a progress task. buildLayoutStore walks
 * every file and module entry of the package's reverse element, turns each stored value into group
 * entries and serialized items, and records in a shared ownedNodes map which owners belong to each
 * tree node. Only after the walk are SymbolNodes created for those trees, parents first, and
 * handed to their owners. The handler set that decides which objects are embedded in the document
 * is filled lazily on first use.
 */
package com.velmetia.obf.layout;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeFragment;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CompositeContainer;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.Document;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.EObjectReference;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ElementHolder;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.FileEntry;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.GroupEntry;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.IndexedReference;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutItem;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStoreFactory;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LineDelimiter;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ModuleEntry;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.NameReference;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.NodeOwner;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ObjectCollection;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SymbolNode;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.TextElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.TextRange;
import com.velmetia.codegen.util.ChecksumUtil;
import com.velmetia.codegen.util.ReferenceResolver;
import com.velmetia.codegen.util.ResolvedReference;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.code.CodeFragmentSource;
import com.velmetia.obf.code.TextChange;
import com.velmetia.obf.context.AppContext;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.commands.AbstractCommand;
import com.velmetia.obf.logging.LogEvent;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.model.ModelRegistry;
import com.velmetia.obf.progress.ProgressTasks;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.obf.util.EditingResourceSet;
import com.velmetia.obf.util.ModelLoadTask;
import com.velmetia.obf.util.ModelResources;
import com.velmetia.obf.util.PluginRegistry;
import com.velmetia.umllab.managers.UmlLabManager;

import java.io.File;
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
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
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

public class LayoutSaveCommand extends AbstractCommand<LayoutSaveCommand.SaveRequest>
{
	/**
	 * Creates the command under the fixed name "Store layout" for a given request.
	 */
	public static class Factory extends CommandParamsBase<LayoutSaveCommand, SaveRequest>
	{
		@Override
		public LayoutSaveCommand create(SaveRequest request) {
			return new LayoutSaveCommand("Store layout", request);
		}
	}
	
	public static class SaveRequest extends SaveContext
	{
		public SaveRequest(URI uri, Package p)
		{
			super(uri, p);
		}

	}

	/**
	 * Holds the target URI of the layout file and the package whose layout is saved; both are
	 * fixed at construction.
	 */
	public static abstract class SaveContext extends CommandParams
	{
		private final URI uri;
		private final Package pkg;

		public SaveContext(URI uri, Package p)
		{
			this.uri = uri;
			this.pkg = p;
		}

		public URI getUri() {
			return uri;
		}

		public Package getPackage()
		{
			return pkg;
		}
	}
	
	/**
	 * Class handlers whose instances are added to the document's own children rather than only
	 * referenced; null until isRegisteredType first runs with a non-null object.
	 */
	private Set<ClassHandler> handlers;
	
	protected LayoutSaveCommand(String name, SaveRequest request)
	{
		super(name, request);
	}

	@Override
	protected CommandKind getKind()
	{
		return CommandKind.DEFAULT;
	}

	/**
	 * Builds the store in a progress task, then either deletes the stale file or writes the
	 * document, and finally schedules a copy of code details if the package needs one.
	 */
	@SuppressWarnings("resource")
	@Override
	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable adaptable) throws ExecutionException, CoreException
	{
		long time = System.currentTimeMillis();
		
		Document doc = (Document) ProgressTasks.run(new ModelLoadTask<Document>()
			{
				public Document loadLayoutStore()
				{
					return buildLayoutStore();
				}
			
				@Override
				public Object calculate()
				{
					return loadLayoutStore();
				}}).getResult();

		final SaveRequest request = getParams();
		// A null document means no file entry was created, so any existing layout file is removed;
		// a platform URI is mapped to its local file through the workspace, and any other URI is
		// taken as a file path. This branch returns before the timing report.
		if (doc == null) 
		{
			URI uri = request.getUri();
			File file = uri.isPlatformResource()
					? ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(uri.toPlatformString(true))).getLocation().toFile()
					: new File(uri.toFileString());
			if (file.exists())
			{
				file.delete();
			}
			return new Status(Status.OK, "com.velmetia.codegen.reverse", "Finished saving of layout information");
		} else {
			UmlLabManager resources = (UmlLabManager) AppContext.getContext().getResources();
			ResourceSet resourceSet = resources.getResourceSet();
			// The document is written through a separate editing resource set wrapped around the
			// shared one, in a resource created fresh at the request URI.
			ResourceSet editResourceSet = new EditingResourceSet(resourceSet);
			Resource resource = editResourceSet.createResource(request.getUri());
			resource.getContents().add(doc);
			try
			{
				// The "ZIP" save option set to true asks EMF to write the resource as a zip
				// archive.
				resource.save(Collections.singletonMap("ZIP", (Object) true));
			}
			catch (IOException e)
			{
				// A failed save is reported, not thrown, so the cleanup below, the timing report
				// and the success status still follow.
				getReporter().report(LayoutError.IO_ERROR_ON_SAVE, e, e.getMessage(), request.getUri());
			}
			finally
			{
				try
				{
					// Cleanup runs whether or not saving worked: the embedded children are cleared
					// from the document, then the resource is unloaded, removed from the editing
					// set and disconnected from its editing domain; any failure here is only
					// logged.
					doc.getChildren().clear();
					resource.unload();
					editResourceSet.getResources().remove(resource);
					TransactionUtil.disconnectFromEditingDomain(resource);
				}
				catch (Exception e)
				{
					getReporter().log(LogEvent.Level.ERROR, "Error unloading layout store resource.", e);
				}
			}
		}
		time = System.currentTimeMillis() - time;
		getReporter().report(LayoutError.TIMING, "Saving", time);
		
		// Copying code details runs as a separate background job, so this command can return
		// before the copy finishes.
		if (CodeDetails.needsCopy(request.getPackage())) {
			new PluginRegistry(ReversePlugin.getInstance(), "Copy Code Details")
			{
				@Override
				protected IStatus run(IProgressMonitor monitor)
				{
					CodeDetails.copyDetails(request.getPackage());
					return Status.OK_STATUS;
				}}.schedule();
		}
		
		return new Status(Status.OK, "com.velmetia.codegen.reverse", "Finished saving of layout information");
	}

	/**
	 * Returns true when o is an instance of any of three handlers: the profile's empty statement
	 * type, its import type and the ObjectCollection type; null gives false. A missing class
	 * handler surfaces as a RuntimeException.
	 */
	private boolean isRegisteredType(EObject o)
	{
		if (o != null)
		{
			if (handlers == null) {
				handlers = new HashSet<>();
				FeatureAccessModule featureAccessModule = UmlLabPlugin.getInstance().getFeatureAccessModule();
				try
				{
					handlers.add(featureAccessModule.getClassHandler("UMLLabProfile::EmptyStatement"));
					handlers.add(featureAccessModule.getClassHandler("UMLLabProfile::Import"));
					handlers.add(featureAccessModule.getClassHandlerForType(ObjectCollection.class));
				}
				catch (ClassNotFoundException e)
				{
					throw new RuntimeException(e);
				}
			}
			for (ClassHandler ch: handlers) {
				if (ch.isInstance(o)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Builds the whole document; returns null when no file entry was created, which makes
	 * doExecute delete the file instead of saving.
	 */
	private Document buildLayoutStore()
	{
		final SaveRequest request = getParams();
		Package parentPkg = request.getPackage();
		
		ReferenceResolver resolver = ModelRegistry.getInstance().getResolver();
		LayoutStoreFactory factory = LayoutStoreFactory.eINSTANCE;
		Document document = factory.createDocument();
		// The document records the content checksum and the modification stamp of the package's
		// resource; either is -1 when it cannot be determined.
		document.setTimestamp(computeChecksum(parentPkg));
		document.setModificationStamp(getModificationStamp(parentPkg));
		// Maps each tree node to every owner (file entry or group entry) that must later point at
		// its SymbolNode; the linked map keeps first-seen order, so SymbolNodes are created in
		// walk order.
		Map<Tree<?>, Set<NodeOwner>> ownedNodes = new LinkedHashMap<>();
		FeatureAccessModule featureAccessModule = UmlLabPlugin.getInstance().getFeatureAccessModule();
		Set<Entry<ElementKey, LayoutStore>> entries = ReversePlugin.getInstance().getReverseElement(parentPkg).getEntries().entrySet();
		for (Entry<ElementKey, LayoutStore> entry: entries)
		{
			ElementKey key = entry.getKey();
			EObject keyObject = key.getElement();
			// Entries whose element has been removed from its container are skipped entirely,
			// adding neither a file entry nor an owner.
			if (key.getElement().eContainer() == null) {
				continue;
			}
			
			FileEntry fileEntry = factory.createFileEntry();
			fileEntry.setEObject(keyObject);
			fileEntry.setFileName(key.getFileName());
			registerStore(key.getTree(), fileEntry, ownedNodes);
			document.getFiles().add(fileEntry);
			
			LayoutStore layoutStore = entry.getValue();
			LineDelimiter lineDelimiter = LineDelimiter.fromCodegenDelimiter(layoutStore.getFormatting());
			fileEntry.setLineDelimiter(lineDelimiter);
			Set<Entry<EObject, NodeData>> infos = layoutStore.getInfos().entrySet();
			for (Entry<EObject, NodeData> moduleInfo: infos)
			{
				ModuleEntry moduleEntry = factory.createModuleEntry();
				EObject e = moduleInfo.getKey();
				// Objects of a registered type are added to the document's own children; any other
				// object without a resource is dropped together with all its values.
				if (isRegisteredType(e))
				{
					document.getChildren().add(e);
				}
				else if (e.eResource() == null) {
					continue; // Nicht zu serialisieren
				}
				moduleEntry.setEObject(moduleInfo.getKey());
				fileEntry.getModules().add(moduleEntry);
				
				NodeData nodeData = moduleInfo.getValue();
				Map<Tree<?>, ValueNode> values = nodeData.getValues();
				for (Entry<Tree<?>, ValueNode> valueEntry: values.entrySet())
				{
					// Each single value gets its own group entry owned by the tree key; the
					// top-level value node has no key element.
					GroupEntry keyNode = createKeyNode(valueEntry.getKey(), moduleEntry, ownedNodes, factory);
					ElementHolder valueNode = buildValueNode(valueEntry.getValue(), featureAccessModule, resolver, factory, null, document);
					keyNode.getItems().add(valueNode);
				}
				for (Entry<Tree<?>, Object> listValueEntry: nodeData.getListValues().entrySet())
				{
					GroupEntry keyNode = createKeyNode(listValueEntry.getKey(), moduleEntry, ownedNodes, factory);
					Object aliases = listValueEntry.getValue();
					// A list value marks the group as enabled and serializes each element in
					// order; elements that serialize to null are left out, so the group may hold
					// fewer items than the list, or none.
					if (aliases instanceof List<?>) {
						keyNode.setEnabled(true);
						List<?> list = (List<?>) aliases;
						for (Iterator<?> i= list.iterator(); i.hasNext();)
						{
							LayoutItem serializedAlias = serializeAlias(i.next(), featureAccessModule, resolver, document);
							if (serializedAlias != null) {
								keyNode.getItems().add(serializedAlias);
							}
						}
					}
					else {
						LayoutItem serializedAlias = serializeAlias(aliases, featureAccessModule, resolver, document);
						if (serializedAlias != null) {
							keyNode.getItems().add(serializedAlias);
						}
					}
				}
				
			}
		}
		// Every file entry registers its tree, so an empty map means no entry passed the container
		// check above.
		if (ownedNodes.isEmpty()) {
			return null;
		}
		// Second pass: one SymbolNode per tree, shared by all owners of that tree; corrMap also
		// collects the parents created along the way.
		Map<Tree<?>, SymbolNode> corrMap = new LinkedHashMap<>();
		for (Entry<Tree<?>, Set<NodeOwner>> ownerEntry: ownedNodes.entrySet())
		{
			SymbolNode symbolNode = getOrCreateDataStore(ownerEntry.getKey(), corrMap);
			for (NodeOwner owner: ownerEntry.getValue()) {
				owner.setOwnedNode(symbolNode);
			}
		}
		Tree<?> rootNode = ReversePlugin.getInstance().getDataProvider().getRootNode();
		// The root SymbolNode is found only if the root tree was reached as a key or as an
		// ancestor of one; otherwise the document's root is set to null.
		SymbolNode rootSymbolNode = corrMap.get(rootNode);
		document.setRoot(rootSymbolNode);
		
		return document;
	}

	/**
	 * Returns the normal stamp when there is one. Otherwise a fallback stamp n of zero or more is
	 * encoded as -2 - n, so 0 becomes -2 and 5 becomes -7, keeping it apart from valid stamps and
	 * from -1. A fallback of -1 or lower is returned unchanged.
	 */
	protected static long getModificationStamp(EObject element)
	{
		long stamp = ModelResources.getStamp(element);
		if (stamp == -1) {
			stamp = ModelResources.getNegativeStamp(element);
			if (stamp > -1) {
				stamp = -2 - stamp;
			}
		}
		return stamp;
	}
	
	/**
	 * Computes ChecksumUtil's checksum over the bytes of the element's resource, read through the
	 * element's own URI converter or else the default one; it logs an error and returns -1 when
	 * the URI or converter is missing or reading fails.
	 */
	protected static long computeChecksum(EObject fileObject)
	{
		URI uri = ModelResources.getUri(fileObject);

		if (uri == null)
		{
			ErrorReporter.getInstance().log(LogEvent.Level.ERROR,
					"Error calculating resource checksum: Cannot determine resource URI.");
			return -1l;
		}

		URIConverter uriConverter = ModelResources.getConverter(fileObject);
		if (uriConverter == null) {
			uriConverter = ModelResources.getDefaultConverter();
		}
		if (uriConverter == null)
		{
			ErrorReporter.getInstance().log(LogEvent.Level.ERROR,
					"Error calculating resource checksum: Cannot access URIConverter.");
			return -1l;
		}

		InputStream inputStream = null;
		try
		{
			inputStream = uriConverter.createInputStream(uri);
			return ChecksumUtil.compute(inputStream);
		}
		catch (IOException e)
		{
			ErrorReporter.getInstance().log(LogEvent.Level.ERROR, "Error calculating resource checksum.", e);
			return -1l;
		}
		finally
		{
			// The stream is closed even after a failed read; an error on close does not change the
			// result.
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					// we don't care
				}
			}
		}
	}
	
	/**
	 * Memoized: walks up the unique-parent chain so that each parent's SymbolNode exists before
	 * its child's node is created under it, and a tree with no parent gets a null parent node. For
	 * a key K whose parent is P, and P's parent is R, asking for K first creates and caches R's
	 * node, then P's under it, then K's under P.
	 */
	private SymbolNode getOrCreateDataStore(Tree<?> key, Map<Tree<?>, SymbolNode> corrMap)
	{
		SymbolNode symbolNode = corrMap.get(key);
		if (symbolNode != null) {
			return symbolNode;
		}
				
		Tree<?> parent = key.getUniqueParent();
		SymbolNode parentNode = null;
		if (parent != null)
		{
			parentNode = corrMap.get(parent);
			if (parentNode == null) {
				parentNode = getOrCreateDataStore(parent, corrMap);
			}
		}
		symbolNode = key.createDataStore(parentNode);
		corrMap.put(key, symbolNode);
		return symbolNode;
	}
	
	/**
	 * Converts a value tree recursively: a TreeNode becomes a composite container whose children
	 * are keyed by their serialized map keys, a TextNode becomes a text element, and any other
	 * kind yields null. key is the serialized key of this node within its parent, null at the top
	 * level.
	 */
	private ElementHolder buildValueNode(ValueNode valueNode, FeatureAccessModule featureAccessModule, ReferenceResolver resolver, LayoutStoreFactory factory, LayoutItem key, Document doc)
	{
		if (valueNode instanceof TreeNode) {
			TreeNode node= (TreeNode) valueNode;
			CompositeContainer container = factory.createCompositeContainer();
			container.setElement(key);
			for (Iterator<Entry<Object, ValueNode>> i= node.getValues().entrySet().iterator(); i.hasNext();) {
				Entry<Object, ValueNode> entry = i.next();
				// A child whose key cannot be serialized is dropped together with its whole
				// subtree.
				LayoutItem child = serializeAlias(entry.getKey(), featureAccessModule, resolver, doc);
				if (child != null) {
					ElementHolder holder = buildValueNode(entry.getValue(), featureAccessModule, resolver, factory, child, doc);
					container.getContents().add(holder);
				}
			}
			return container;
		}
		else if (valueNode instanceof TextNode) {
			TextNode tn = (TextNode) valueNode;
			TextElement element = factory.createTextElement();
			element.setText(tn.getText());
			element.setElement(key);
			return element;
		}
		return null;
	}
	
	/**
	 * Adds a new group entry to the module and records it as an owner of the key's tree, whose
	 * SymbolNode is assigned only after the walk.
	 */
	private GroupEntry createKeyNode(Tree<?> key, ModuleEntry moduleEntry, Map<Tree<?>, Set<NodeOwner>> ownedNodes, LayoutStoreFactory factory)
	{
		GroupEntry keyNode = factory.createGroupEntry();
		moduleEntry.getGroups().add(keyNode);

		registerStore(key, keyNode, ownedNodes);

		return keyNode;
	}
	
	/**
	 * A linked set per tree keeps owners in insertion order and ignores an owner added twice.
	 */
	private void registerStore(Tree<?> key, NodeOwner nodeOwner, Map<Tree<?>, Set<NodeOwner>> ownedNodes)
	{
		Set<NodeOwner> list = ownedNodes.get(key);
		if (list == null) {
			list = new LinkedHashSet<>();
			ownedNodes.put(key, list);
		}
		list.add(nodeOwner);
	}

	/**
	 * Turns one stored value into a layout item by its runtime type: model elements become
	 * references, code fragment sources become code fragments with their changed ranges, and
	 * BigIntegers and all other values become name references. Null input or a failed
	 * serialization yields null after a warning or report.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private LayoutItem serializeAlias(Object alias, FeatureAccessModule featureAccessModule, ReferenceResolver resolver, Document doc)
	{
		LayoutStoreFactory factory = LayoutStoreFactory.eINSTANCE;
		if (alias == null) {
			getReporter().warn(LayoutError.NULL_ALIAS);
			return null;
		}
		
		if (alias instanceof EObject) {
			// An element the resolver knows is stored as its resolved element plus index;
			// otherwise the element itself is referenced. In both cases a registered type is
			// embedded in the document, and an element that is null or has no resource is dropped.
			ResolvedReference resolvedReference = resolver.resolve(alias);
			if (resolvedReference != null)
			{
				EObject e = resolvedReference.getElement();
				if (isRegisteredType(e))
				{
					doc.getChildren().add(e);
				}
				else if (e == null || e.eResource() == null) {
					return null;
				}
				IndexedReference indexedReference = factory.createIndexedReference();
				indexedReference.setIndex(resolvedReference.getIndex());
				indexedReference.setEObject(e);
				return indexedReference;
			}
			else
			{
				EObject e = (EObject) alias;
				if (isRegisteredType(e))
				{
					doc.getChildren().add(e);
				}
				else if (e.eResource() == null) {
					return null;
				}
				EObjectReference eoRef = factory.createEObjectReference();
				eoRef.setEObject(e);
				return eoRef;
			}
		}
		else if (alias instanceof CodeFragmentSource) {
			CodeFragmentSource source = (CodeFragmentSource) alias;
			CodeFragment codeFragment = factory.createCodeFragment();
			codeFragment.setCode(source.getCode());
			// Each text change becomes one range holding its start and end offsets, in the order
			// of the change list.
			EList<TextRange> segments = codeFragment.getSegments();
			List<TextChange> changes = (List<TextChange>) (List) source.getChanges();
			for (TextChange change: changes)
			{
				TextRange range = factory.createTextRange();
				range.setStart(change.getStart());
				range.setEnd(change.getEnd());
				segments.add(range);
			}
			return codeFragment;
		}
		else if (alias instanceof BigInteger) {
			// Stored as its decimal text, e.g. 42 -> "42".
			BigInteger number = (BigInteger) alias;
			NameReference nameReference = factory.createNameReference();
			nameReference.setClassName(BigInteger.class.getName());
			String qname = number.toString();
			nameReference.setQualifiedName(qname);
			return nameReference;
		}

		// Any other value is written as the name of its class handler plus the text that handler
		// serializes it to; any exception here is reported with the value's class name and gives
		// null.
		try
		{
			NameReference nameReference = factory.createNameReference();
			ClassHandler classHandler = featureAccessModule.getClassHandler(alias);
			StringBuilder builder = new StringBuilder();
			classHandler.serialize(alias, builder);
			nameReference.setClassName(classHandler.getName());
			nameReference.setQualifiedName(builder.toString());
			return nameReference;
		}
		catch (Exception e)
		{
			getReporter().report(LayoutError.PROBLEMS_SERIALIZING_OBJECT, e, alias.getClass().getName());
		}
		return null;
	}

	/**
	 * Locks the parent container of the layout file, after normalizing the URI through the shared
	 * resource set's converter; a URI outside the workspace gives a null rule.
	 */
	@Override
	public ISchedulingRule getSchedulingRule() throws CoreException
	{
		UmlLabManager resources = (UmlLabManager) AppContext.getContext().getResources();
		ResourceSet resourceSet = resources.getResourceSet();
		URIConverter converter = resourceSet.getURIConverter();
		URI uri = converter.normalize(getParams().getUri());

		ISchedulingRule rule = null;
		if (uri.isPlatformResource())
		{
			String fileName = uri.toPlatformString(true);
			IPath path = new Path(fileName);
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IFile file = workspace.getRoot().getFile(path);
			
			rule = file.getParent();
		}
		return rule;
	}
}
