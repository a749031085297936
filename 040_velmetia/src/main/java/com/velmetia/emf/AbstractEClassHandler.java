/*
 * Adapts an EMF classifier to the class-handler model, where subclasses hold the classifier and it
 * may start out as an unresolved proxy. Most queries go through getResolvedClassifier, which calls
 * loadProxy first. Resolving stores the replacement through setEClassifier and then hands the
 * resource to each field, method and constructor value that is ProxyResolvable. Static helpers
 * build the native name: non-enum data types use their Java instance class name, and other
 * classifiers use the package namespace URI plus a fragment path. Annotations are wrapped from the
 * classifier once and chained with those declared on super classes.
 */
package com.velmetia.emf;

import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.obf.handlers.ReflectiveClassHandler;
import com.velmetia.obf.pg.ChainedIterator;

import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;

public abstract class AbstractEClassHandler extends AbstractClassHandler implements ProxyResolvable.ProxyHolder, ReflectiveClassHandler {

	/**
	 * Shared zero-length array, returned as the parameter type list of a no-argument constructor
	 * such as ClassConstructorHandler.
	 */
	static final String[] EMPTY_NAMES = {};

	AbstractEClassHandler(DefaultFeatureAccessModule context, PackageHandlerFactory factory, String nativeName) {
		super(context, factory, nativeName);
	}

	public PackageHandlerFactory getFactory() {
		return (PackageHandlerFactory) super.getClassHandlerFactory();
	}

	@Override
	public void loadProxy() {
		// A null resource is passed when resolution is triggered lazily rather than by a resource
		// being attached.
		attachResource(null);
	}

	@Override
	public void attachResource(Resource resource) {
		EClassifier classifier = getEClassifier();
		// Only a proxy is resolved, so once the stored classifier is real, later calls cost a
		// single check and leave the contents alone.
		if (classifier.eIsProxy()) {
			classifier = ProxyResolvable.ProxyResolver.resolveProxy(classifier, getFactory(), resource, getFactory().getResourceSet());
			// The resolved classifier is stored before the contents are visited, and the contents
			// are visited only on this first resolution.
			setEClassifier(classifier);
			resolveContents(resource);
		}
	}

	protected void resolveContents(Resource resource) {
		// Fields, then methods, then constructors are each given the same resource.
		resolveEach(resource, declaredFieldValues());
		resolveEach(resource, declaredMethodValues());
		resolveEach(resource, declaredConstructorValues());
	}

	protected void resolveEach(Resource resource, Iterator<?> contents) {
		while (contents.hasNext()) {
			Object content = contents.next();
			// Entries that are not ProxyResolvable are skipped.
			if (content instanceof ProxyResolvable) {
				ProxyResolvable resolvable = (ProxyResolvable) content;
				resolvable.attachResource(resource);
			}
		}
	}

	@Override
	protected ClassHandler getClassHandlerForObject(Object type) throws ClassNotFoundException {
		if (type instanceof EClassifier) {
			return findClassifierHandler((EClassifier) type);
		} else {
			return super.getClassHandlerForObject(type);
		}
	}

	protected ClassHandler findClassifierHandler(EClassifier classifier) throws ClassNotFoundException {
		// A plain data type maps to the handler of its Java instance class, so a data type whose
		// instance class is String gets the String handler; enums and other classifiers are looked
		// up by the classifier object itself.
		if (classifier instanceof EDataType && !(classifier instanceof EEnum)) {
			return super.getClassHandlerForObject(classifier.getInstanceClass());
		} else {
			return super.getClassHandlerForObject(classifier);
		}
	}

	/**
	 * Returns the EClassifier, which may be an unresolved proxy.
	 *
	 * @return an EClassifier.
	 */
	public abstract EClassifier getEClassifier();

	/**
	 * Returns the resolved EClassifier for this handler. The EClassifier contents are resolved.
	 *
	 * @return an EClassifier.
	 */
	public EClassifier getResolvedClassifier() {
		loadProxy();
		return getEClassifier();
	}

	protected abstract void setEClassifier(EClassifier eClassifier);

	private static String fragmentPath(EClassifier classifier, EPackage rootPackage) {
		// When the root package sits directly in a resource, that resource computes the fragment;
		// otherwise the path is built by hand from the package chain.
		Resource eResource = ((InternalEObject) rootPackage).eDirectResource();
		if (eResource != null) {
			return eResource.getURIFragment(classifier);
		} else {
			// toUriString passes the classifier's own package as root, so no package segments are
			// added and the result is "//" followed by the classifier's segment.
			StringBuilder path = new StringBuilder("/");
			appendClassifierPath(path, classifier, rootPackage);
			return path.toString();
		}
	}

	@Override
	public String getSimpleName() {
	    return getResolvedClassifier().getName();
	}

	private static void appendClassifierPath(StringBuilder path,
			EClassifier classifier, EPackage rootPackage) {
		EPackage p = classifier.getEPackage();
		appendPackagePath(path, p, rootPackage);
		path.append('/').append(
				((InternalEObject) p).eURIFragmentSegment(
						EcorePackage.eINSTANCE.getEPackage_EClassifiers(),
						classifier));
	}

	private static void appendPackagePath(StringBuilder path, EPackage p, EPackage rootPackage) {
		// Recursion stops at the root package or at null, then appends segments on the way back so
		// the outermost package comes first.
		if (p != rootPackage && p != null) {
			EPackage sp = p.getESuperPackage();
			appendPackagePath(path, sp, rootPackage);
			path.append('/').append(
					((InternalEObject) sp).eURIFragmentSegment(
							EcorePackage.eINSTANCE.getEPackage_EClassifiers(),
							p));
		}
	}

	protected static String qualifiedNameOf(EClassifier classifier) {
		EPackage rootPackage = getRootPackageOf(classifier);
		return qualifiedName(rootPackage, classifier);
	}

	protected static EPackage getRootPackageOf(EClassifier classifier) {
		return findRootPackage(classifier.getEPackage());
	}

	/**
	 * Walks up super packages and returns the topmost one, or null when given null.
	 */
	protected static EPackage findRootPackage(EPackage p) {
		EPackage root = null;
		while (p != null) {
			root = p;
			p = p.getESuperPackage();
		}
		return root;
	}

	/**
	 * Builds a "::"-separated name from the root package down; a classifier C in package b under
	 * root a gives "a::b::C". rootPackage must be the classifier's package or one of its
	 * ancestors, or the recursion reaches a null package.
	 */
	protected static String qualifiedName(EPackage rootPackage, EClassifier classifier) {
		StringBuilder simpleName = new StringBuilder();
		appendPackageName(rootPackage, classifier.getEPackage(), simpleName);
		simpleName.append(classifier.getName());
		return simpleName.toString();
	}

	private static void appendPackageName(EPackage rootPackage, EPackage p,
			StringBuilder name) {
		if (p != rootPackage) {
			appendPackageName(rootPackage, p.getESuperPackage(), name);
		}
		name.append(p.getName()).append("::");
	}

	public static String toUriString(EClassifier classifier) {
		// Plain data types are named by their Java instance class name; a data type with no
		// instance class name is rejected with IllegalArgumentException.
		if (classifier instanceof EDataType && !(classifier instanceof EEnum)) {
			// plain native types: use instance class name
			String instanceClassName = ((EDataType) classifier)
					.getInstanceClassName();
			if (instanceClassName != null) {
				return instanceClassName;
			} else {
			    throw new IllegalArgumentException();
			}
		} else {
			// Enums and other classifiers get the package namespace URI with the fragment path
			// appended after '#'.
			URI uri = URI.createURI(classifier.getEPackage().getNsURI(), true, 0);
			String path = fragmentPath(classifier, classifier.getEPackage());
			uri = uri.appendFragment(path);
			return uri.toString();
		}
	}

	public boolean isInstance(Object o) {
		return getResolvedClassifier().isInstance(o);
	}

	public void unsupported() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Class<?> getOwnerClass() {
		// Null when the classifier has no Java instance class.
		EClassifier eClassifier = getResolvedClassifier();
		return eClassifier.getInstanceClass();
	}

	/**
	 * EMF classifiers have no byte code to analyze.
	 */
	@Override
	public void prepare() {
	}

	public ClassHandler getDeclaringClass() {
		return null;
	}

	public boolean isSingleton() {
		return false;
	}

	/**
	 * Declared annotations come first, then each super class's declared annotations in the order
	 * the super classes are iterated.
	 */
	public Iterator<Annotation> iteratorOfAnnotations() {
		ChainedIterator<Annotation> chain = new ChainedIterator<Annotation>(iteratorOfDeclaredAnnotations());
		Iterator<ClassHandler> superClasses = iteratorOfSuperClasses();
		while (superClasses.hasNext()) {
			ClassHandler superClass = superClasses.next();
			chain.append(superClass.iteratorOfDeclaredAnnotations());
		}
		return chain;
	}

	/**
	 * Filled on first request and never refreshed, even if the classifier is later replaced.
	 */
	private List<Annotation> cachedAnnotations;

	@Override
	public Iterator<Annotation> iteratorOfDeclaredAnnotations() {
		if (cachedAnnotations == null) {
			cachedAnnotations = EAnnotationWrapper.wrapAll(getResolvedClassifier());
		}
		return cachedAnnotations.iterator();
	}

	@Override
	protected String getClassName(ClassHandler classHandler) {
		// For reflective handlers with a known owner class, the Java class name is used instead of
		// the default name.
		if (classHandler instanceof ReflectiveClassHandler) {
			ReflectiveClassHandler x = (ReflectiveClassHandler) classHandler;
			Class<?> instanceClass = x.getOwnerClass();
			if (instanceClass != null) {
				return instanceClass.getName();
			}
		}
		return super.getClassName(classHandler);
	}

	@Override
	public EObject getProxy() {
		return getEClassifier();
	}

	@Override
	public ClassHandlerFactory getClassHandlerFactory() {
		return getFactory();
	}

}
