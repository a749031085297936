/*
 * Contract for holders that resolve their proxy either generally or from a given resource.
 * ProxyUtil.resolveProxy turns a possibly proxied EObject into a loaded one, either from a named
 * resource or through a resource set.
 */
package com.velmetia.obf.ecore;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;

public interface ProxyResolver {
    public void resolve();

    public void loadResource(Resource resource);

    static class ProxyUtil {
        public static <E extends EObject> E resolveProxy(final E object, final ProxyHolder proxyHolder, final Resource resource, final ResourceSet resourceSet) {
            if (object.eIsProxy()) {
                // Ensure that the proxy holder is resolved...
                if ((proxyHolder != null) && proxyHolder.getProxyObject().eIsProxy()) {
                    // The holder is loaded from the resource when one is given, otherwise through
                    // resolve; afterwards it must be unproxied and, when a resource is given,
                    // belong to it, or the exceptions below are thrown.
                    if (resource == null) {
                        proxyHolder.resolve();
                    } else {
                        proxyHolder.loadResource(resource);
                    }
                    final EObject object1 = proxyHolder.getProxyObject();
                    if (object1.eIsProxy()) {
                        throw new IllegalStateException();
                    }
                    if ((resource != null) && (object1.eResource() != resource)) {
                        throw new IllegalArgumentException();
                    }
                }
                if (resource != null) {
                    // Only the fragment of the proxy URI is used, looked up in the given resource.
                    // The cast uses the proxy's runtime class, so a found object of another class
                    // throws ClassCastException.
                    final EObject object1 = resource.getEObject(((InternalEObject) object).eProxyURI().fragment());
                    if (object1 == null) {
                        throw new IllegalArgumentException();
                    }
                    return ((Class<E>) object.getClass()).cast(object1);
                }
                final EObject object1 = EcoreUtil.resolve(object, resourceSet);
                if (object1.eIsProxy()) {
                    throw new IllegalStateException();
                }
                return ((Class<E>) object.getClass()).cast(object1);
            }
            // A non-proxy is returned as it is, but it must already belong to the given resource.
            if ((resource != null) && (object.eResource() != resource)) {
                throw new IllegalArgumentException();
            }
            return object;
        }
    }

    public interface ProxyHolder extends ProxyResolver {
        public EObject getProxyObject();
    }
}
