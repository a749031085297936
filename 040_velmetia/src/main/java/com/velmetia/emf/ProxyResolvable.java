package com.velmetia.emf;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Instances of this interface dynamically resolve proxy references to other objects.
 */
public interface ProxyResolvable {
    /**
     * Resolves the proxy without a given resource.
     */
    void loadProxy();

    /**
     * Resolves the proxy in the given resource.
     * 
     * @param resource
     *            the resource containing the object referenced by the holder's proxy URI
     */
    void attachResource(Resource resource);

    /**
     * Utility class for resolving proxy references.
     */
    class ProxyResolver {
        /**
         * Resolves proxy within r when r is given, otherwise through resourceSet. A holder whose
         * own proxy is unresolved is loaded first and must then hold a non-proxy, in r if given. A
         * result that is still a proxy throws IllegalStateException; an object outside r or a
         * fragment missing from r throws IllegalArgumentException.
         */
        @SuppressWarnings("unchecked")
        public static <E extends EObject> E resolveProxy(E proxy, ProxyHolder proxyHolder, Resource r, ResourceSet resourceSet) {
            if (proxy.eIsProxy()) {
                if (proxyHolder != null) {
                    if (proxyHolder.getProxy().eIsProxy()) {
                        if (r == null) {
                            proxyHolder.loadProxy();
                        } else {
                            proxyHolder.attachResource(r);
                        }
                        EObject resolved = proxyHolder.getProxy();
                        if (resolved.eIsProxy()) {
                            throw new IllegalStateException();
                        }
                        if (r != null && resolved.eResource() != r) {
                            throw new IllegalArgumentException();
                        }
                    }
                }
                if (r != null) {
                    EObject eObject = r.getEObject(((InternalEObject) proxy).eProxyURI().fragment());
                    if (eObject == null) {
                        throw new IllegalArgumentException();
                    }
                    final Class<? extends EObject> proxyClass = proxy.getClass();
                    // The cast to the proxy's runtime class fails with ClassCastException if the
                    // resolved object has another class.
                    return (E) proxyClass.cast(eObject);
                } else {
                    // EcoreUtil.resolve returns the proxy itself when it cannot resolve it, hence
                    // the check below.
                    EObject eObject = EcoreUtil.resolve(proxy, resourceSet);
                    if (eObject.eIsProxy()) {
                        throw new IllegalStateException();
                    }
                    final Class<? extends EObject> proxyClass = proxy.getClass();
                    return (E) proxyClass.cast(eObject);
                }
            } else {
                if (r != null) {
                    if (proxy.eResource() != r) {
                        throw new IllegalArgumentException();
                    }
                }
                return proxy;
            }
        }
    }

    /**
     * Instances of this interface are components that contain a cached proxy reference.
     */
    public interface ProxyHolder extends ProxyResolvable {
        /**
         * Returns the proxy reference.
         * 
         * @return the proxy
         */
        EObject getProxy();
    }
}
