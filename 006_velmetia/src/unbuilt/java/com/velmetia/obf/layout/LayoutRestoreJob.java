/*
 * Restores stored code layout details for a UML package. The job loads a zipped EMF resource from
 * the context URI and checks that the stored checksum or modification stamp still matches the
 * package. It then matches the stored symbol tree to the current reverse tree by class name. For
 * each matched file entry it converts the stored items into a LayoutStore and registers it with
 * the package's reverse element; the Integer result is the number of restored files. Once loaded,
 * the resource is unloaded and removed from its resource set on every return path of the restore
 * step.
 */
package com.velmetia.obf.layout;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeFragment;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CompositeContainer;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.Document;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ElementHolder;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.EObjectReference;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.FileEntry;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.GroupEntry;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.IndexedReference;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutItem;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.ModuleEntry;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.NameReference;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceClassNode;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SymbolNode;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.TextElement;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.TextRange;
import com.velmetia.codegen.util.ValueResolver;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.obf.app.AppContext;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.obf.code.CodeRange;
import com.velmetia.obf.code.CodeSnippet;
import com.velmetia.obf.commands.AbstractOperation;
import com.velmetia.umllab.operation.OperationExecutor;
import com.velmetia.obf.commands.AbstractCommand;
import com.velmetia.obf.model.ModelRegistry;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.report.Messages;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.codegen.jobs.TemplateLoadJob;
import com.velmetia.umllab.managers.ResourceSetManager;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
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
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.uml2.uml.Package;

/**
 * The Integer result is set only on a successful restore and counts the distinct file keys
 * registered.
 */
public class LayoutRestoreJob extends AbstractOperation<LayoutRestoreJob.Context, Integer> {

	public static class Factory extends AbstractCommand.CommandParamsBase<LayoutRestoreJob, Context> {

		@Override
		public LayoutRestoreJob create(Context context) {
			return new LayoutRestoreJob("Restore layout", context);
		}
	}

	/**
	 * Adds nothing to SaveContext, so restore reads from the same URI and package that a save
	 * writes to.
	 */
	public static class Context extends LayoutSaveCommand.SaveContext {

		public Context(URI persistencePath, Package root) {
			super(persistencePath, root);
		}
	}

	protected LayoutRestoreJob(String name, Context context) {
		super(name, context);
	}

	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException, CoreException {
		// Timing is recorded only once the resource has loaded, because the outer finally begins
		// after the early returns below.
		long start = System.currentTimeMillis();

		/* nothing to do, in this case. */
		if (getContext().getPackage().eIsProxy()) {
			// A proxy package was never resolved, so there is no model to match the stored layout
			// against.
			return Status.OK_STATUS;
		}

		URI uri = getContext().getUri();
		// Platform URIs are mapped to the workspace file's local location, so existence is checked
		// on disk. A missing file means no layout was saved, which counts as success.
		File file = uri.isPlatformResource()
				? ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(uri.toPlatformString(true))).getLocation().toFile()
				: new File(uri.toFileString());
		if (!file.exists()) {
			return Status.OK_STATUS;
		}

		Resource resource = null;
		try {
			/* load the persistance resource. */
			ResourceSet resourceSet = ((ResourceSetManager) AppContext.getCurrent().getManager()).getResourceSet();
			// With loadOnDemand false, an existing resource is returned without being loaded, and
			// null is returned if there is none.
			resource = resourceSet.getResource(getContext().getUri(), false);
			if (resource == null) {
				resource = resourceSet.createResource(getContext().getUri());
			} else if (resource.isLoaded()) {
				/* unload the resource, empty it. */
				unloadResource(resource);
				// A resource that is already loaded is emptied and removed first, then recreated,
				// so stale contents are never reused.
				resource = resourceSet.createResource(getContext().getUri());
			}
			// The "ZIP" option makes EMF read the resource as a zip archive.
			resource.load(Collections.singletonMap("ZIP", Boolean.TRUE));
		} catch (Exception e) {
			// Any load failure becomes a logged WARNING status that is returned rather than
			// thrown.
			IStatus status = new Status(IStatus.WARNING, "com.velmetia.codegen.reverse", "Exception loading code details: " + e.getMessage(), e);
			getErrorReporter().log(status);
			return status;
		}

		// The inner finally unloads the resource and the outer one records timing, so both run on
		// every return or exception after loading.
		try {
			try {
				Document root = getLayoutRoot(resource);
				if (root == null) {
					return Status.OK_STATUS;
				}
				return restore(root, monitor, info);
			} finally {
				unloadResource(resource);
			}
		} finally {
			long duration = System.currentTimeMillis() - start;
			getErrorReporter().record(LayoutError.TIMING, new Object[] { "Loading", duration });
		}
	}

	/**
	 * Does nothing for an unloaded resource. Otherwise it clears the root's children, unloads the
	 * resource, detaches it from its set so the next getResource call builds a fresh one, and
	 * drops its adapters.
	 */
	private void unloadResource(Resource resource) {
		if (!resource.isLoaded()) {
			return;
		}
		ResourceSet resourceSet = resource.getResourceSet();
		Document root = getLayoutRoot(resource);
		if (root != null) {
			root.getChildren().clear();
		}
		resource.unload();
		resourceSet.getResources().remove(resource);
		resource.eAdapters().clear();
	}

	/**
	 * Null means an empty resource; otherwise the first root object is taken as the Document.
	 */
	Document getLayoutRoot(Resource resource) {
		if (resource.getContents().isEmpty()) {
			return null;
		}
		return (Document) resource.getContents().get(0);
	}

	@SuppressWarnings("unchecked")
	private IStatus restore(Document layoutRoot, IProgressMonitor monitor, IAdaptable info) throws OperationExecutor.OperationException {
		Package pkg = getContext().getPackage();
		ReverseElement reversePack = ReversePlugin.getInstance().getReverseElement(pkg);
		Tree<?> root = ReversePlugin.getInstance().getDataProvider().getTree();

		/* check if the layout can be restored */
		boolean restorable = false;
		// A positive stored timestamp is a checksum and is compared with the current checksum. For
		// example, 42 against 42 restores. If the checksum cannot be computed (negative), or
		// nothing positive was stored, modification stamps decide instead.
		long persistedTimestamp = layoutRoot.getTimestamp();
		if (persistedTimestamp > 0) {
			long modelTimestamp = LayoutSaveCommand.computeChecksum(pkg);
			if (modelTimestamp < 0) {
				ErrorReporter.getInstance().record(Messages.MessageSeverity.WARNING,
						"Cannot access resource checksum - falling back to modification stamp based versioning.");
				restorable = isUpToDate(layoutRoot, pkg);
			} else {
				restorable = timestampsMatch(persistedTimestamp, modelTimestamp);
			}
		} else {
			restorable = isUpToDate(layoutRoot, pkg);
		}
		if (!restorable) {
			String message = "Found code details, but the model was modified since the code details have been stored.";
			getErrorReporter().record(Messages.MessageSeverity.WARNING, message);
			// A stale layout yields CANCEL instead of an error, so nothing is registered.
			return new Status(IStatus.CANCEL, "com.velmetia.codegen.reverse", message);
		}

		// Pairs stored symbol nodes with current tree nodes; only matched nodes let files and
		// groups be restored.
		PairMatcher.MatchResult<SymbolNode, Tree<?>> matching = matchClasses(layoutRoot.getRoot(), root, monitor);

		if (monitor.isCanceled()) {
			String message = "Loading of code details aborted";
			return new Status(IStatus.CANCEL, "com.velmetia.codegen.reverse", message);
		}

		Map<SymbolNode, Tree<?>> matchResult = matching.getMatches();
		FeatureAccessModule feature = UmlLabPlugin.getInstance().getFeatureAccessModule();
		ValueResolver valueResolver = ModelRegistry.getInstance().getValueResolver();

		// handle restoration.
		Map<FileMatchKey, LayoutStore> restoredFiles = new LinkedHashMap<FileMatchKey, LayoutStore>();
		Iterator<FileEntry> fileIt = layoutRoot.getFiles().iterator();
		while (fileIt.hasNext()) {
			FileEntry nextTransient = fileIt.next();
			LayoutStore nextStore = new LayoutStore();
			// Formatting is set before the match check, but a store whose class is unmatched is
			// discarded.
			nextStore.setFormatting(nextTransient.getLineDelimiter().getFormatting());

			// An unmatched owning class skips the whole file, so it is not counted in the result.
			Tree<?> classNode = (Tree<?>) matchResult.get(nextTransient.getOwnedNode());
			if (classNode == null) {
				continue;
			}

			// The LinkedHashMap keeps stored file order for registration. An equal key replaces
			// the earlier store, so duplicates count once.
			restoredFiles.put(
					new FileMatchKey(classNode, nextTransient.getEObject(), nextTransient.getFileName()), nextStore);

			for (ModuleEntry nextModule : nextTransient.getImports()) {
				ObjectInfo nextObjInfo = new ObjectInfo();
				EObject nextObject = nextModule.getEObject();
				// Skips imports whose object is null or detached (no container), except a Package,
				// which may legitimately have no container.
				if (nextObject == null || (nextObject.eContainer() == null && !(nextObject instanceof Package))) {
					continue;
				}
				// The info is registered before its groups are read, so an object whose groups all
				// fail to match still gets an empty info.
				nextStore.getInfos().put(nextObject, nextObjInfo);

				for (GroupEntry nextGroup : nextModule.getGroups()) {
					Tree<?> nextNode = (Tree<?>) matchResult.get(nextGroup.getOwnedNode());
					if (nextNode == null) {
						continue;
					}

					Object value;

					// An enabled group becomes a list of every element that converts to non-null,
					// possibly empty. A disabled group uses only its first element and is dropped
					// if that converts to null.
					if (nextGroup.isEnabled()) {
						value = new ArrayList<Object>();
						for (LayoutItem lt : nextGroup.getElements()) {
							Object v = convertValue(lt, feature, valueResolver);
							if (v != null) {
								((List<Object>) value).add(v);
							}
						}
					} else {
						value = convertValue(nextGroup.getElements().get(0), feature, valueResolver);
						if (value == null) {
							continue;
						}
					}
					// Composite results such as TreeNode go into the values map keyed by the
					// matched node; plain values go through setValue.
					if (value instanceof LayoutValue) {
						nextObjInfo.getValues().put(nextNode, (LayoutValue) value);
					} else {
						nextObjInfo.setValue(nextNode, value);
					}
				}
			}
		}

		/* register the restored layouts with the reverse element. */
		for (Map.Entry<FileMatchKey, LayoutStore> entry : restoredFiles.entrySet()) {
			// Registration happens only after every file has been converted, in stored file order.
			reversePack.register(entry.getKey(), entry.getValue());
		}

		setResult(restoredFiles.values().size());
		return Status.OK_STATUS;
	}

	private boolean isUpToDate(Document layoutRoot, Package pkg) {
		long persistedModificationStamp = layoutRoot.getModificationStamp();
		long currentModificationStamp = LayoutSaveCommand.getModificationStamp(pkg);
		boolean areEqual = timestampsMatch(currentModificationStamp, persistedModificationStamp);
		return areEqual;
	}

	/**
	 * -1 on either side means "unknown" and never matches, and stamps of opposite sign never
	 * match; otherwise plain equality decides. For example, (5,5) is true, (-1,-1) is false,
	 * (-2,-2) is true, and (-2,3) is false.
	 */
	protected static boolean timestampsMatch(long stamp1, long stamp2) {
		if (stamp1 == -1 || stamp2 == -1) {
			return false;
		}
		if (stamp1 < 0 != stamp2 < 0) {
			return false;
		}
		if (stamp1 == stamp2) {
			return true;
		}
		return false;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private PairMatcher.MatchResult<SymbolNode, Tree<?>> matchClasses(SymbolNode left, Tree<?> right, IProgressMonitor monitor) {
		LeftTextProvider leftProvider = new LeftTextProvider();
		RightTextProvider rightProvider = new RightTextProvider();
		// Class names alone decide whether two nodes may pair; a null name on either side never
		// matches.
		PairMatcher matcher = new PairMatcher(leftProvider, rightProvider) {

			protected boolean classNamesMatch(SymbolNode leftElement, Tree<?> rightElement) {
				String leftClassName = leftElement.getClassName();
				String rightClassName = rightElement.getClassName();
				if (leftClassName != null && rightClassName != null) {
					return leftClassName.equals(rightClassName);
				}
				return false;
			}

			@Override
			protected boolean matches(Object leftElement, Object rightElement) {
				return classNamesMatch((SymbolNode) leftElement, (Tree<?>) rightElement);
			}
		};
		return matcher.match(left, right, monitor);
	}

	/**
	 * Dumps the stored tree to standard output as HTML-like text, bolding nodes that were matched
	 * and indenting each level with two non-breaking spaces; every child must be a
	 * SourceClassNode.
	 */
	private void printTree(SourceClassNode node, String indent, PairMatcher.MatchResult<SymbolNode, Tree<?>> matching) {
		System.out.println(indent);
		boolean mapped = matching.getMatches().containsKey(node);
		if (mapped) {
			System.out.println("<b>");
		}
		System.out.println(node.getName());
		if (mapped) {
			System.out.println("</b>");
		}
		System.out.println("<br />");
		for (SymbolNode element : node.getChildren()) {
			printTree((SourceClassNode) element, indent + "&nbsp;&nbsp;", matching);
		}
	}

	/**
	 * The URI is normalized first so mapped URIs are recognised as platform resources. The rule
	 * then combines the template loading rule with the file's parent folder, so this job conflicts
	 * with template loading and with changes in that folder.
	 */
	public ISchedulingRule getSchedulingRule() throws CoreException {
		URIConverter uriConverter = ((ResourceSetManager) AppContext.getCurrent().getManager()).getResourceSet()
				.getURIConverter();
		URI resolvedPath = uriConverter.normalize(getContext().getUri());
		if (resolvedPath.isPlatformResource()) {
			IPath path = new Path(resolvedPath.toPlatformString(true));
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
			IContainer parent = file.getParent();
			return MultiRule.combine(TemplateLoadJob.SCHEDULING_RULE, parent);
		} else {
			return TemplateLoadJob.SCHEDULING_RULE;
		}
	}

	/**
	 * Turns one stored item into its runtime value by its concrete type. Unknown types are
	 * reported as UNKNOWN_ALIAS and yield null, which callers drop.
	 */
	private Object convertValue(LayoutItem transientValue, FeatureAccessModule feature,
			ValueResolver valueResolver) {
		if (transientValue instanceof IndexedReference) {
			IndexedReference ref = (IndexedReference) transientValue;
			// The stored object and index are resolved through the value resolver rather than
			// stored directly.
			return valueResolver.get(ref.getEObject(), ref.getIndex()).getValue();
		} else if (transientValue instanceof EObjectReference) {
			EObjectReference ref = (EObjectReference) transientValue;
			return ref.getEObject();
		} else if (transientValue instanceof NameReference) {
			NameReference ref = (NameReference) transientValue;
			String handlerClassName = ref.getClassName();
			// BigInteger values are parsed directly as BigInteger, so values outside the long range
			// are restored as well.
			if (BigInteger.class.getName().equals(handlerClassName)) {
				// BigInteger is parsed directly instead of going through a class handler.
				return new BigInteger(ref.getValue());
			}
			try {
				// The stored class name picks the handler that parses the stored string; a missing
				// class aborts the whole restore with an unchecked exception.
				return feature.getClassHandler(handlerClassName).deserialize(ref.getValue());
			} catch (ClassNotFoundException e) {
				/* should not happen. */
				throw new IllegalStateException(e);
			}
		} else if (transientValue instanceof CodeFragment) {
			CodeFragment fragment = (CodeFragment) transientValue;
			// Each stored range keeps its order and its start and end offsets.
			List<CodeRange> ranges = new ArrayList<CodeRange>(fragment.getSegments().size());
			for (TextRange ir : fragment.getSegments()) {
				ranges.add(new CodeRange(ir.getStart(), ir.getEnd()));
			}
			CodeSnippet snippet = new CodeSnippet(fragment.getCode(), ranges);
			return snippet;
		} else if (transientValue instanceof CompositeContainer) {
			CompositeContainer compositeIn = (CompositeContainer) transientValue;
			TreeNode compositeOut = new TreeNode();
			Map<Object, LayoutValue> values = compositeOut.getValues();
			Iterator<ElementHolder> it = compositeIn.getContents().iterator();
			while (it.hasNext()) {
				ElementHolder kv = it.next();
				// The holder itself is converted as the value and its element as the key. A
				// repeated key overwrites the earlier entry.
				LayoutValue value = (LayoutValue) convertValue(kv, feature, valueResolver);
				Object key = convertValue(kv.getElement(), feature, valueResolver);
				values.put(key, value);
			}
			return compositeOut;
		} else if (transientValue instanceof TextElement) {
			TextElement transientNode = (TextElement) transientValue;
			return new TextNode(transientNode.getText());
		} else {
			getErrorReporter().record(LayoutError.UNKNOWN_ALIAS, new Object[] { transientValue.getClass().getName() });
			return null;
		}
	}
}
