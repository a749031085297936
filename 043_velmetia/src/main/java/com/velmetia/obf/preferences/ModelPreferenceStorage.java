package com.velmetia.obf.preferences;

import com.velmetia.editing.TransactionUtils;
import com.velmetia.emf.util.SafeRunnable;
import com.velmetia.obf.problem.ResourceUtils;
import com.velmetia.emf.util.UmlLabAnnotations;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.AbstractPreferenceStorage;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.transaction.RollbackException;
import org.osgi.service.prefs.BackingStoreException;

/**
 * A preference storage that stores model element properties in an associative
 * {@link EAnnotation} with the source {@value #MODEL_NAMESPACE}.
 * <p>
 * The node paths are:
 * <ul>
 *   <li>The model preferences path is /model</li>
 *   <li>The model preferences path for a workspace model resource is
 *     /model/{file-path} where {file-path} is the URL-encoded
 *      {@linkplain ResourceUtil#getFile(org.eclipse.emf.ecore.resource.Resource)
 *      workspace path} of the document without its leading slash</li>
 *   <li>Deeper path segments name nested {@code EAnnotation}s by their
 *     URL-encoded source</li>
 * </ul>
 * </p>
 * <p>
 * The preference store of an individual element node consists of the
 * key-value pairs in the {@link EAnnotation#getDetails() details} of the
 * {@code EAnnotation}, plus the nested {@link EAnnotation}s in the
 * {@linkplain EAnnotation#getContents() contents}, which are treated as
 * child nodes.
 * </p>
 * <p>
 * Keys can address sub-nodes within the annotation contents: the part before
 * the delimiter ('^') character or, without it, before the last '/' is the
 * sub-node path.
 * </p>
 */
public class ModelPreferenceStorage extends AbstractPreferenceStorage {

	/** Namespace URI used to store annotations in models. */
	public static final String MODEL_NAMESPACE = "http://ns.ixveza.de/umllab/preferences"; //$NON-NLS-1$
	
	/**
	 * Shared zero-length result for nodes without an annotation.
	 */
	private static final String[] EMPTY_CHILDREN = new String[0];

	/** The delimiter separating a nested path from a key. */
	private static final int DELIMITER = '^';
	
	public ModelPreferenceStorage() {
		super();
	}

	/**
	 * Loads the properties of a model element from its {@link EAnnotation}.  The
	 * model element properties are:
	 * <ol>
	 *   <li>The string-valued <b>details</b></li>
	 *   <li>The <b>subnodes</b>, which are the nested {@code EAnnotation}s</li>
	 * </ol>
	 * The fully-qualified field name is {@code subnode/.../simple-key}, where
	 * the subnode sources and the simple key are URL-encoded.
	 */
	public Properties load(String nodePath) throws BackingStoreException {
	
		// Segment 0 is "model", segment 1 the URL-encoded workspace file path, and later segments
		// are nested annotation sources; "/model/proj%2Fa.uml/x" has three segments.
		final URI uri = URI.createURI(nodePath, true);
		
		// For our load calculation, the path must be an element
		if (uri.segmentCount() < 2) {
			// No properties, but no error
			return null;
		}
		
		SafeRunnable.ResultRunnable calculation = new SafeRunnable.ResultRunnable() {
			public Properties loadProperties() {
				return loadAnnotationProperties(uri);
			}
			
			@Override
			public Object calculate() {
				return loadProperties();
			}
		};
		
		try {
			// The model is read inside TransactionUtils.runExclusiveDefault; an interrupt while
			// waiting surfaces as BackingStoreException.
			return (Properties) TransactionUtils.runExclusiveDefault(calculation);
		} catch (InterruptedException e) {
			throw new BackingStoreException(e.getMessage(), e);
		}
	}
	
	private Properties loadAnnotationProperties(URI uri) {
		
		EAnnotation model = findAnnotation(uri, false);
			
		if (model != null) {
			// Returns null, not an empty Properties, when the annotation is missing or has neither
			// details nor contents.
			if ((!model.getDetails().isEmpty())
					|| (!model.getContents().isEmpty())) {
				// Convert the details map to Properties
				Properties result = new Properties();
				
				collectProperties(model, null, result);
				
				return result;
			}
		}
		
		// No properties to load
		return null;
	}
	
	/**
	 * Flattens recursively: each key is the encoded detail key behind the encoded sources of its
	 * enclosing annotations, joined by '/'. Detail "k" under source "a/b" gives "a%2Fb/k", because
	 * URLEncoder turns '/' into "%2F" and the source stays one segment.
	 */
	private void collectProperties(EAnnotation annotation, String prefix,
			Properties properties) {
		
		EMap details = annotation.getDetails();
		EList annotations = getSubAnnotations(annotation);
		
		for (Iterator iter = details.iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			String nodeName = encode((String) entry.getKey());
			
			properties.put((prefix == null)? nodeName : (prefix + nodeName),
					entry.getValue());
		}
		
		for (Iterator iter = annotations.iterator(); iter.hasNext();) {
			EAnnotation nested = (EAnnotation) iter.next();
			String nestedPrefix = encode(nested.getSource());
			
			nestedPrefix = ((prefix == null)? nestedPrefix : (prefix + nestedPrefix)) + "/"; //$NON-NLS-1$
			
			collectProperties(nested, nestedPrefix, properties);
		}
	}

	public void save(final String nodePath, final Properties properties)
			throws BackingStoreException {
		
		// save rejects paths whose first segment is not "model".
		URI uri = toModelUri(nodePath);
		
		// For our save calculation, the path must be an element
		if (uri.segmentCount() < 2) {
			// Cannot store fields there
			if (!properties.isEmpty()) {
				throw new BackingStoreException("Cannot store properties in root node " + nodePath); //$NON-NLS-1$
			}
			
			// No properties to store
			return;
		}
		
		try {
			TransactionUtils.executeSyncRunnable(new Runnable() {
				@Override
				public void run() {
					try {
						saveProperties(uri, nodePath, properties);
					} catch (BackingStoreException e) {
						// Wrap so it passes through the transaction framework
						throw new WrappedException(e);
					}
				}
			}, "Save model preferences"); //$NON-NLS-1$
			
		} catch (InterruptedException e) {
			throw new BackingStoreException(e.getMessage(), e);
		} catch (RollbackException e) {
			// A wrapped BackingStoreException behind the rollback is rethrown as is; other causes
			// are wrapped.
			Throwable cause = rootCause(e);
			throw toBackingStoreException(cause);
		} catch (RuntimeException e) {
			// Expose any of our own exceptions to the caller
			Throwable toThrow = e;
			// Unwraps one WrappedException level so the caller sees the original cause.
			if (toThrow instanceof WrappedException) {
				toThrow = toThrow.getCause();
			}
			
			throw new BackingStoreException(toThrow.getMessage(), toThrow);
		}
	}
	
	/**
	 * Unwraps at most one WrappedException level below e's cause; if e has no cause, e itself is
	 * returned.
	 */
	private Throwable rootCause(Exception e) {
		Throwable result = e.getCause();
		
		if (result == null) {
			result = e;
		} else if (result instanceof WrappedException) {
			result = result.getCause();
		}
		
		return result;
	}
	
	private BackingStoreException toBackingStoreException(Throwable t) {
		BackingStoreException result;
		
		if (t instanceof BackingStoreException) {
			result = (BackingStoreException) t;
		} else {
			result = new BackingStoreException(t.getMessage(), t);
		}
		
		return result;
	}

	private void saveProperties(URI uri, String nodePath, Properties properties)
			throws BackingStoreException {

		// force creates the root annotation and any missing nested ones, so null means the model
		// element itself was not found.
		EAnnotation rootAnnotation = findAnnotation(uri, true);
		
		if (rootAnnotation == null) {
			// model element not found
			throw new BackingStoreException(
					"Invalid model node path: " + nodePath); //$NON-NLS-1$
		}

		// Caches each sub-node by path so its details are cleared only on first use; clearing
		// again would drop keys written earlier in this loop.
		Map<String, EAnnotation> subNodes = new HashMap<String, EAnnotation>();

		// Set new properties
		for (Object keyObject : properties.keySet()) {
			String key = keyObject.toString();

			// Determine whether this property belongs to a sub-node of the
			// annotation (model element node)
			String[] decomposed = decodePath(key);
			String path = decomposed[0];
			String simpleKey = decomposed[1];
			EAnnotation target = subNodes.get(path);

			// Root details are only overwritten, never cleared, so root keys absent from
			// properties remain.
			if (path == null) {
				// Simple case, no subnode
				rootAnnotation.getDetails().put(decode(simpleKey),
						properties.getProperty(key));
			} else {
				if (target == null) {
					// Only run through this once per nested node
					target = findChildAnnotation(rootAnnotation, path,
							true);
					if (target == null) {
						throw new BackingStoreException(
								"Invalid model node path: " + nodePath + '/' + path); //$NON-NLS-1$
					}

					subNodes.put(path, target);

					// Also, what we get is all that should be in that node:
					// clear any strays found in the model
					target.getDetails().clear();
				}

				target.getDetails().put(decode(simpleKey), properties.getProperty(key));
			}
		}
		
		// Clean up empty subnodes
		Set<EAnnotation> retain = new HashSet<EAnnotation>();
		
		// Keeps the root, every written sub-node and all annotations between them and the root;
		// writing "a/b/k" keeps both a and a/b.
		retain.add(rootAnnotation);
		for (Iterator<EAnnotation> iter = subNodes.values().iterator(); iter
				.hasNext();) {

			EAnnotation subNode = iter.next();

			for (; (subNode != null) && (subNode != rootAnnotation);
				subNode = (subNode.eContainer() instanceof EAnnotation)?
					(EAnnotation) subNode.eContainer() : null) {

				retain.add(subNode);
			}
		}
		
		// Collect any annotations that aren't referenced from the root
		List<EAnnotation> toRemove = new ArrayList<EAnnotation>();
		// Removal is deferred so contents don't change while the TreeIterator walks them. prune()
		// skips a removed annotation's subtree, which goes with it, and stops descent into
		// non-annotation content.
		for (TreeIterator<EObject> iter = rootAnnotation.eAllContents(); iter
				.hasNext();) {

			EObject child = iter.next();
			
			// All subnodes that are annotations
			if (child instanceof EAnnotation) {
				EAnnotation subNode = (EAnnotation) child;
				
				if (!retain.contains(subNode)) {
					toRemove.add(subNode);
					iter.prune();
				}
			} else {
				iter.prune();
			}
		}
		
		// Finally, delete the collected annotations
		for (EAnnotation x : toRemove) {
			// Only annotations reached through annotations are visited, so the container is always
			// an EAnnotation.
			EAnnotation parent = (EAnnotation) x.eContainer();
			
			parent.getContents().remove(x);
		}
		
		// Remove empty sub-annotations and an empty root annotation
		for (EAnnotation x : getSubAnnotations(rootAnnotation)) {
			if (isEmptyAnnotation(x)) {
				removeAnnotation(x);
			}
		}
		// An empty root annotation is detached from its model element.
		if (isEmptyAnnotation(rootAnnotation)) {
			removeAnnotation(rootAnnotation);
		}
	}
	
	/**
	 * Decodes a complete path into a pair containing the subnode path and
	 * the simple key of a field within that subnode.  If the first element is
	 * {@code null}, then the simple key is a field of the root node.  Without
	 * the delimiter ('^'), the {@code path} is split as
	 * <pre>
	 * path = [simple-path '/'] simple-key
	 * simple-path = simple-key | simple-path '/' simple-key
	 * simple-key = <i>non-empty string of non-solidus characters</i>
	 * </pre>
	 * otherwise the subnode path is the part before the delimiter and the simple
	 * key the part after the character following it.
	 * 
	 * @param path
	 *            a path naming a subnode of a node, within which a simple key
	 *            is to be found
	 * @return the pair of {@code { <subnode>, <simple-key> }}, with a URI path
	 *     leading to the subnode. The root node subnode is specified as
	 *     {@code null}, which is also used to symbolize keys of the root node
	 *     (i.e., details, not subnodes) unambiguously.
	 */
	public static String[] decodePath(String path) {
		String nodePath = null;
		String simpleKey = null;
		
		
		// "k" gives {null, "k"}, "a/b/k" gives {"a/b", "k"}, "/k" gives {null, "k"}, and "a^xk"
		// gives {"a", "k"}. A '^' as the last character makes substring throw
		// StringIndexOutOfBoundsException.
		int delimiter = path.indexOf(DELIMITER);
		
		if (delimiter == -1) {
			// A simple key
			int subnodeEnd = path.lastIndexOf('/');  // NOTE: bare '/' solidus
			
			if (subnodeEnd == -1) {
				simpleKey = path;
			} else {
				nodePath = path.substring(0, subnodeEnd);
				simpleKey = path.substring(subnodeEnd + 1);
			}
		} else {
			nodePath = path.substring(0, delimiter);
			simpleKey = path.substring(delimiter + 2);  // Skip the delimiter and the character after it
		}
		
		// Clean up the node path
		if (nodePath != null) {
			// Only one leading '/' is stripped; an empty remainder means the root and becomes
			// null.
			if (nodePath.length() == 0) {
				nodePath = null;
			} else if (nodePath.charAt(0) == '/') {
				nodePath = nodePath.substring(1);
				if (nodePath.length() == 0) {
					nodePath = null;
				}
			}
		}
		
		return new String[] { nodePath, simpleKey };
	}

	private void removeAnnotation(EAnnotation annotation)
			throws BackingStoreException {

		// An annotation nested in another annotation is removed from its contents. If its
		// container is anything else, it stays attached and this throws. An annotation with no
		// element and no container passes silently.
		if (annotation.getEModelElement() != null) {
			// It's an annotation attached to an element, so unhook it
			annotation.setEModelElement(null);
		} else {
			// Try to unhook any unattached annotation
			EObject container = annotation.eContainer();
			if (container instanceof EAnnotation) {
				((EAnnotation) container).getContents().remove(annotation);
			}

			if (annotation.eContainer() != null) {
				throw new BackingStoreException("Unable to remove EAnnotation " //$NON-NLS-1$
						+ annotation.getSource());
			}
		}
	}

	/**
	 * Empty means no details, no references, and contents made only of annotations that are
	 * themselves empty; any other content object counts as non-empty.
	 */
	private boolean isEmptyAnnotation(EAnnotation annotation) {
		if (annotation.getDetails().isEmpty()
				&& annotation.getReferences().isEmpty()) {

			EList contents = annotation.getContents();

			if (contents.isEmpty()) {
				return true;
			}

			for (Iterator iter = contents.iterator(); iter.hasNext();) {
				EObject next = (EObject) iter.next();

				if (next instanceof EAnnotation) {
					if (!isEmptyAnnotation((EAnnotation) next)) {
						return false;
					}
				} else {
					return false;
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * force creates missing annotations. Returns null for fewer than two segments or when segment
	 * 1 names no loadable model element.
	 */
	private EAnnotation findAnnotation(URI uri, boolean force) {

		if (uri.segmentCount() < 2) {
			return null;
		}

		EModelElement element = findModelElement(uri.segment(1));
		if (element == null) {
			return null;
		}

		EAnnotation result = getAnnotation(element, force);
		// A null start passes straight through the walk, so a missing annotation with force off
		// yields null.
		result = walkAnnotationPath(result, uri, 2, force);

		return result;
	}

	private EAnnotation findChildAnnotation(EAnnotation annotation,
			String path, boolean force) {

		// The path is relative, so its segments are walked from index 0, not 2.
		URI uri = URI.createURI(path); // No leading slash, it's a path

		// Walk from the first path segment
		return walkAnnotationPath(annotation, uri, 0, force);
	}

	private EAnnotation walkAnnotationPath(EAnnotation annotation, URI uri,
			int initialSegment, boolean force) {

		EAnnotation result = annotation;
		int next = initialSegment;

		// Walk down the path
		while ((result != null) && (next < uri.segmentCount())) {

			// Segments hold URL-encoded sources; "a%2Fb" is decoded back to "a/b".
			String source = decode(uri.segment(next));
			result = getOrCreateChild(result, source, force);

			next = next + 1;
		}

		return result;
	}

	protected static EAnnotation getOrCreateChild(EAnnotation parent,
			String source, boolean create) {

		if (source == null) {
			throw new IllegalArgumentException();
		}

		// The first annotation with a matching source wins; later duplicates are never reached.
		// New annotations are appended to contents.
		for (Iterator iter = parent.getContents().iterator(); iter.hasNext();) {
			EObject next = (EObject) iter.next();

			if (next instanceof EAnnotation) {
				EAnnotation annotation = (EAnnotation) next;

				if (source.equals(annotation.getSource())) {
					return annotation;
				}
			}
		}

		// No existing annotation with the source path
		if (create) {
			EAnnotation result = EcorePackage.eINSTANCE.getEcoreFactory()
					.createEAnnotation();
			result.setSource(source);

			parent.getContents().add(result);

			return result;
		}

		return null;
	}

	private EAnnotation getAnnotation(EModelElement element, boolean force) {

		return UmlLabAnnotations.getAnnotation(element, MODEL_NAMESPACE, force);
	}

	protected static EList<EAnnotation> getSubAnnotations(EAnnotation annotation) {

		EList contents = annotation.getContents();
		// Builds a new list typed EAnnotation[], so callers may change the annotation's contents
		// while iterating it.
		EList result = new BasicEList<EAnnotation>() {
			protected Object[] newData(int capacity) {
				return new EAnnotation[capacity];
			}
		};

		for (Iterator iter = contents.iterator(); iter.hasNext();) {
			EObject next = (EObject) iter.next();

			if (next instanceof EAnnotation) {
				result.add((EAnnotation) next);
			}
		}

		return result;
	}

	private EModelElement findModelElement(String elementPath) {

		// The segment is the encoded path without its leading slash: "proj%2Fa.uml" becomes
		// "/proj/a.uml". The resource is loaded into the editing domain's resource set if needed,
		// and its first EModelElement is the node's element.
		String filePath = '/' + decode(elementPath);
		Path path = new Path(filePath);
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);

		if (file.exists()) {
			URI uri = URI.createPlatformResourceURI(filePath, true);
			Resource resource = TransactionUtils.getEditingDomain()
					.getResourceSet()
					.getResource(uri, true);

			return (EModelElement) EcoreUtil.getObjectByType(resource
					.getContents(), EcorePackage.Literals.EMODEL_ELEMENT);
		}

		return null;
	}

	public String[] childrenNames(String nodePath) throws BackingStoreException {

		URI uri = toModelUri(nodePath);
		String[] result;

		switch (uri.segmentCount()) {
		case 0:
			// The root lists only the "model" node.
			result = new String[] { "model" }; //$NON-NLS-1$
			break;

		case 1:
			// File names that we know of
			ResourceSet resourceSet = TransactionUtils.getEditingDomain()
					.getResourceSet();
			// Lists only resources already in the editing domain's resource set that map to
			// workspace files, encoded as by encodePath.
			List<String> names = new ArrayList<String>(resourceSet
					.getResources().size());
			for (Iterator iter = resourceSet.getResources().iterator(); iter
					.hasNext();) {

				Resource resource = (Resource) iter.next();
				IFile file = ResourceUtils.getFileOf(resource);

				if (file != null) {
					names.add(encodePath(file.getFullPath()));
				}
			}

			result = names.toArray(new String[names.size()]);
			break;

		default:
			// Deeper nodes list nested annotation sources, URL-encoded.
			EAnnotation annotation = findAnnotation(uri, false);

			if (annotation == null) {
				result = EMPTY_CHILDREN;
			} else {
				EList contents = getSubAnnotations(annotation);
				List<String> names2 = new ArrayList<String>(contents.size());

				for (Iterator iter = contents.iterator(); iter.hasNext();) {

					EAnnotation next = (EAnnotation) iter.next();
					names2.add(encode(next.getSource()));
				}

				result = names2.toArray(new String[names2.size()]);
			}

			break;
		}

		return result;
	}

	private URI toModelUri(String nodePath) throws BackingStoreException {

		URI uri = URI.createURI(nodePath, true);

		// The empty path passes as the root; any first segment other than "model" is rejected.
		if ((uri.segmentCount() > 0) && (!"model".equals(uri.segment(0)))) { //$NON-NLS-1$
			throw new BackingStoreException("Not a model scope path: " + nodePath); //$NON-NLS-1$
		}

		return uri;
	}

	public void removed(String nodePath) {

		// removed declares no checked exceptions, so every failure leaves as a WrappedException or
		// as the RuntimeException behind a rollback.
		try {
			final URI uri = toModelUri(nodePath);
	
			TransactionUtils.executeSyncRunnable(new Runnable() {
				@Override
				public void run() {
					try {
						removeAnnotationAt(uri);
					} catch (BackingStoreException e) {
						// Wrap so it passes through the transaction framework
						throw new WrappedException(e);
					}
				}
			}, "Remove Preference " + uri.lastSegment());
		} catch (BackingStoreException e) {
			// Not a model scope path
			throw new WrappedException(e.getMessage(), e);
		} catch (InterruptedException e) {
			throw new WrappedException(e.getMessage(), e);
		} catch (RollbackException e) {
			Throwable t = rootCause(e);

			// Rethrow the root cause
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}

			throw new WrappedException((Exception) t);
		}
	}

	private void removeAnnotationAt(URI uri) throws BackingStoreException {
		// A path naming no annotation is a no-op; force is off, so nothing is created.
		EAnnotation doomed = findAnnotation(uri, false);

		if (doomed != null) {
			removeAnnotation(doomed);
		}
	}

	public static String encodePath(IPath path) {
		String decodedPath = path.toString();

		// Drops the leading slash before encoding: "/proj/a.uml" becomes "proj%2Fa.uml", a single
		// URI segment.
		return encode(path.isAbsolute() ? decodedPath.substring(1)
				: decodedPath);
	}

	public static String encode(String raw) {
		try {
			// Every Java platform must support UTF-8, so this catch is not expected to run.
			return URLEncoder.encode(raw, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			throw new UnsupportedOperationException(
					"UTF-8 encoding not supported", e); //$NON-NLS-1$
		}
	}

	public static String decode(String encoded) {
		try {
			// '+' decodes to a space; malformed '%' escapes throw IllegalArgumentException.
			return URLDecoder.decode(encoded, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			throw new UnsupportedOperationException(
					"UTF-8 encoding not supported", e); //$NON-NLS-1$
		}
	}
}
