/*
 * Base for class handlers that stand for an Ecore classifier, which may stay an unresolved proxy
 * until it is first used. Going through getEClass calls resolve, which swaps a proxy classifier
 * for the one ProxyResolver.ProxyUtil returns and stores it through the subclass's setEClass. It
 * then lets each declared field, method and constructor that is itself a ProxyResolver load the
 * same resource. The static helpers derive names: getTypeName gives the Java instance class name
 * for plain data types and otherwise the package namespace URI plus a fragment, while
 * buildQualifiedName joins package names with "::". Annotations are read lazily from the resolved
 * classifier and cached.
 */
package com.velmetia.obf.ecore;

import com.velmetia.features.AbstractClassHandler;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.ClassHandlerFactory;
import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.annotation.Annotation;
import com.velmetia.obf.pg.ChainedIterator;
import com.velmetia.obf.handlers.ReflectiveClassHandler;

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

/**
 * Abstract ClassHandler for Ecore classifiers.
 */
public abstract class EcoreClassHandler extends AbstractClassHandler implements ProxyResolver.ProxyHolder, ReflectiveClassHandler {
    /**
     * Shared empty array for results with no names to report.
     */
    static final String[] EMPTY_STRING_ARRAY = new String[0];

    EcoreClassHandler(DefaultFeatureAccessModule propertyAccessModule, PackageClassHandlerFactory packageClassHandlerFactory,
                      String qualifiedClassName) {
        super(propertyAccessModule, packageClassHandlerFactory, qualifiedClassName);
    }

    /**
     * Filled on the first call to iteratorOfDeclaredAnnotations; null means not read yet.
     */
    private List<Annotation> annotations;

    public PackageClassHandlerFactory getEcoreFactory() {
        // Casts the superclass's factory to PackageClassHandlerFactory, the type the constructor
        // receives; getClassHandlerFactory is overridden to return this result.
        return (PackageClassHandlerFactory)super.getClassHandlerFactory();
    }

    public void resolve() {
        // Resolves with no specific resource; loadResource still hands the factory's resource set
        // to the proxy resolution.
        loadResource(null);
    }

    public void loadResource(Resource resource) {
        EClassifier eClass = getClassifier();
        // Only a proxy classifier is resolved, so once the classifier has been resolved, later
        // calls do nothing and the features are not visited again.
        if (eClass.eIsProxy()) {
            eClass = ProxyResolver.ProxyUtil.resolveProxy(eClass, getEcoreFactory(), resource,
                                                          getEcoreFactory().getResourceSet());

            // The resolved classifier is stored before the features are visited, because
            // getClassifier and getEClass read it back through the subclass.
            setEClass(eClass);
            resolveFeatures(resource);
        }
    }

    protected void resolveFeatures(Resource resource) {
        resolveAll(resource, declaredFieldValues());
        resolveAll(resource, declaredMethodValues());
        // Fields, methods and constructors are visited in that order, each with the same resource
        // that was used for the classifier.
        resolveAll(resource, declaredConstructorValues());
    }

    protected void resolveAll(Resource resource, Iterator<?> i) {
        while (i.hasNext()) {
            Object element = i.next();
            // Elements that are not ProxyResolvers are skipped, and the iterator is always
            // consumed to its end.
            if (element instanceof ProxyResolver) {
                ProxyResolver pr = (ProxyResolver)element;
                pr.loadResource(resource);
            }
        }
    }

    @Override
    protected ClassHandler getClassHandlerForObject(Object key) throws ClassNotFoundException {
        if (key instanceof EClassifier)
            return getClassHandlerFor((EClassifier)key);

        return super.getClassHandlerForObject(key);
    }

    protected ClassHandler getClassHandlerFor(EClassifier eClassifier) throws ClassNotFoundException {
        // A data type that is not an enum is looked up by its Java instance class, so a data type
        // backed by java.lang.String shares the String handler. EClasses and EEnums are keyed by
        // the classifier object itself.
        if (eClassifier instanceof EDataType && !(eClassifier instanceof EEnum))
            return super.getClassHandlerForObject(((EDataType)eClassifier).getInstanceClass());

        return super.getClassHandlerForObject(eClassifier);
    }

    public abstract EClassifier getClassifier();

    public EClassifier getEClass() {
        // Resolving first means callers get the classifier after any proxy resolution has run,
        // unlike getClassifier, which may still return a proxy.
        resolve();
        return getClassifier();
    }

    protected abstract void setEClass(EClassifier eClass);

    private static String getResourceFragment(EClassifier eClassifier, EPackage base) {
        // When the package belongs to a resource, that resource produces the fragment; otherwise
        // the path is built by hand below.
        Resource resource = ((InternalEObject)base).eDirectResource();
        if (resource != null) {
            return resource.getURIFragment(eClassifier);
        }
        // In getTypeName the base is the classifier's own package, so the package path adds
        // nothing. The result is "/" followed by "/" and the classifier's segment, giving "//"
        // plus that segment.
        StringBuilder builder = new StringBuilder("/");
        appendClassifierPath(builder, eClassifier, base);
        return builder.toString();
    }

    @Override
    public String getSimpleName() {
        return getEClass().getName();
    }

    private static void appendClassifierPath(StringBuilder builder, EClassifier eClassifier, EPackage base) {
        EPackage ePackage = eClassifier.getEPackage();
        appendPackagePath(builder, ePackage, base);
        builder.append('/').append(
            ((InternalEObject)ePackage).eURIFragmentSegment(EcorePackage.eINSTANCE.getEPackage_EClassifiers(),
                                                            eClassifier));
    }

    private static void appendPackagePath(StringBuilder builder, EPackage ePackage, EPackage base) {
        // Recursion stops at the base package or at the top of the package chain. Ancestors are
        // appended first, so the segments read from outer to inner.
        if (ePackage == base || ePackage == null) {
            return;
        }
        EPackage eSuperPackage = ePackage.getESuperPackage();
        appendPackagePath(builder, eSuperPackage, base);
        builder.append('/').append(
            ((InternalEObject)eSuperPackage).eURIFragmentSegment(EcorePackage.eINSTANCE.getEPackage_EClassifiers(),
                                                                 ePackage));
    }

    protected static String getClassifierUri(EClassifier classifier) {
        return buildQualifiedName(getRootPackageOf(classifier), classifier);
    }

    protected static EPackage getRootPackageOf(EClassifier classifier) {
        return getRootPackage(classifier.getEPackage());
    }

    /**
     * Walks up the super packages to the top; the result is null only when pkg is null.
     */
    protected static EPackage getRootPackage(EPackage pkg) {
        EPackage root = null;
        EPackage current = pkg;
        while (current != null) {
            root = current;
            current = current.getESuperPackage();
        }
        return root;
    }

    protected static String buildQualifiedName(EPackage rootPackage, EClassifier classifier) {
        StringBuilder builder = new StringBuilder();
        // Example: classifier C in package b, whose super package a is the root, gives "a::" then
        // "b::" then "C", so "a::b::C".
        appendQualifiedPackage(rootPackage, classifier.getEPackage(), builder);
        builder.append(classifier.getName());
        return builder.toString();
    }

    private static void appendQualifiedPackage(EPackage rootPackage, EPackage currentPackage, StringBuilder builder) {
        // Expects rootPackage to be reachable through the super packages of currentPackage;
        // getClassifierUri ensures this by taking the root of the classifier's own package. The
        // root's own name is appended too.
        if (currentPackage != rootPackage) {
            appendQualifiedPackage(rootPackage, currentPackage.getESuperPackage(), builder);
        }
        builder.append(currentPackage.getName()).append("::");
    }

    public static String getTypeName(EClassifier classifier) {
        // Enums are left out here so that they get a URI name, as classes do. A plain data type
        // without an instance class name cannot be named and throws.
        if (classifier instanceof EDataType && !(classifier instanceof EEnum)) {
            String instanceClassName = ((EDataType)classifier).getInstanceClassName();
            if (instanceClassName == null)
                throw new IllegalArgumentException();

            return instanceClassName;
        }
        // The classifier's fragment is appended to the package namespace URI, so the type name has
        // the form of the namespace URI, then '#', then the fragment.
        return URI.createURI(classifier.getEPackage().getNsURI(), true, 0).appendFragment(
            getResourceFragment(classifier, classifier.getEPackage())).toString();
    }

    public boolean isInstance(Object o) {
        return getEClass().isInstance(o);
    }

    public void throwUnsupported() {
        throw new UnsupportedOperationException();
    }

    public Class<?> getOwnerClass() {
        return getEClass().getInstanceClass();
    }

    /**
     * Ecore classifiers have no byte code to analyze.
     */
    public void prepare() {
    }

    public ClassHandler getDeclaringClass() {
        return null;
    }

    public boolean isSingleton() {
        return false;
    }

    public Iterator<Annotation> iteratorOfAnnotations() {
        // Declared annotations come first, then the declared annotations of each superclass in the
        // order iteratorOfSuperClasses yields them. This loop does not visit a superclass's own
        // superclasses.
        ChainedIterator<Annotation> result = new ChainedIterator<Annotation>(iteratorOfDeclaredAnnotations());
        Iterator<? extends ClassHandler> i = iteratorOfSuperClasses();
        while (i.hasNext()) {
            ClassHandler superClass = i.next();
            result.append(superClass.iteratorOfDeclaredAnnotations());
        }
        return result;
    }

    public Iterator<Annotation> iteratorOfDeclaredAnnotations() {
        // Built once from the resolved classifier and reused on later calls.
        if (annotations == null)
            annotations = ModelAnnotation.wrapAll(getEClass());

        return annotations.iterator();
    }

    @Override
    protected String getClassName(ClassHandler handler) {
        // Handlers backed by a Java class report that class's name. All others, and reflective
        // handlers with no Java class, fall back to the superclass naming.
        if (handler instanceof ReflectiveClassHandler) {
            Class<?> javaClass = ((ReflectiveClassHandler)handler).getOwnerClass();
            if (javaClass != null)
                return javaClass.getName();
        }
        return super.getClassName(handler);
    }

    @Override
    public ClassHandlerFactory getClassHandlerFactory() {
        return getEcoreFactory();
    }

    public EObject getProxyObject() {
        // Returns the classifier without resolving it, so a proxy is handed over as it is for
        // ProxyResolver to work on.
        return (EObject)getClassifier();
    }
}
