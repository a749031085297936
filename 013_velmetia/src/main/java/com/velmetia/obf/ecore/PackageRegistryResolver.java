/*
 * Maps package names, NS URIs and slash paths to EPackages from an EPackage registry, using
 * EPackage.Registry.INSTANCE when none is set. findPackageByName first tries the name as a
 * registry key. Next it tries the name as a URI whose fragment must resolve inside the package
 * keyed by the rest. For names with "::" or "/" it then runs a path search over every registry
 * key. Each registry hit is cached in packagesByKey along with its subpackage name paths, registry
 * failures are cached as templatePackage and read back as null, and failed path searches are
 * remembered in supportedNames.
 */
package com.velmetia.obf.ecore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;

import com.velmetia.features.DefaultFeatureAccessModule;

public class PackageRegistryResolver extends PackageFactoryModule {
    private EPackage.Registry registry;

    /**
     * Constructor of PackageRegistryResolver.
     * 
     * @param featureSupport
     * @param registry
     */
    public PackageRegistryResolver(final DefaultFeatureAccessModule featureSupport, final EPackage.Registry registry) {
        super(featureSupport);
        this.registry = registry;
    }

    /**
     * Constructor of PackageRegistryResolver.
     * 
     * @param featureSupport
     */
    public PackageRegistryResolver(final DefaultFeatureAccessModule featureSupport) {
        this(featureSupport, null);
    }

    /**
     * Constructor of PackageRegistryResolver.
     */
    public PackageRegistryResolver() {
        this(null, null);
    }

    /**
     * Keys mix registry keys with slash-joined subpackage name paths such as "lib/core"; a
     * templatePackage value marks a key that failed and is never retried.
     */
    protected final Map<String, EPackage> packagesByKey = new LinkedHashMap<>();

    @Override
    protected EPackage findPackageByName(final String name) {
        EPackage ep = lookupRegisteredPackage(name);
        if (ep != null) {
            return ep;
        }
        final URI uri;
        try {
            // A name that is not a valid URI ends the lookup with null.
            uri = URI.createURI(name, true);
        } catch (final IllegalArgumentException e) {
            return null;
        }
        // For "a#//b", the package under registry key "a" is returned only if fragment "//b"
        // resolves within it; a failed fragment check returns null without any path search.
        if (uri.hasFragment()) {
            final EPackage ep1 = lookupRegisteredPackage(uri.trimFragment().toString());
            if ((ep1 != null) && resolvesTo(ep1, uri.fragment())) {
                return ep1;
            }
        } else if ((name.indexOf("::") != -1) || (name.indexOf("/") != -1)) {
            // Perform a search when the name is not a simple key
            return searchPackage(name);
        }
        return null;
    }

    /**
     * Failed path searches are recorded in supportedNames so the full registry scan is not
     * repeated for the same path.
     */
    private EPackage searchPackage(final String name) {
        final Collection collection = new ArrayList<>(getRegistry().keySet());
        // "a::b::c" becomes "a/b/c"; a name that already contains "/" keeps any "::" unchanged.
        final String normalized = normalizePath(name);
        EPackage ep = this.packagesByKey.get(normalized);
        if (ep != null) {
            return (ep == templatePackage) ? null : ep;
        }
        String parentPath = null;
        final int lastIndexOf = normalized.lastIndexOf('/');
        if (lastIndexOf != -1) {
            // For "a/b/c" the parent path "a/b" is tried from the cache, unless a search for "a/b"
            // already failed, in which case the child is given up at once.
            parentPath = normalized.substring(0, lastIndexOf);
            final EPackage ep1 = this.packagesByKey.get(parentPath);
            if (supportedNames.contains(parentPath)) {
                return null;
            }
            if ((ep1 != null) && matchesPath(ep1, normalized)) {
                supportedNames.remove(parentPath);
                return ep1;
            }
        }
        // A path whose full scan failed before returns null without scanning again.
        if (supportedNames.contains(normalized)) {
            return null;
        }
        final Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            // Each lookup also caches that package's subpackage paths, and the first key in
            // registry order whose package matches wins.
            final EPackage ep1 = lookupRegisteredPackage((String) iterator.next());
            if ((ep1 != null) && matchesPath(ep1, normalized)) {
                return ep1;
            }
        }
        // Report the entire path
        supportedNames.add(normalized);
        return null;
    }

    protected EPackage lookupRegisteredPackage(final String key) {
        EPackage ep = this.packagesByKey.get(key);
        if (ep == null) {
            try {
                // On a hit the package and its subpackage paths are cached; a WrappedException
                // caches templatePackage so the key is not tried again.
                ep = getRegistry().getEPackage(key);
                if (ep != null) {
                    this.packagesByKey.put(key, ep);
                    registerSubpackages(ep, ep, null);
                }
            } catch (final WrappedException e) {
                this.packagesByKey.put(key, templatePackage);
            }
        } else if (ep == templatePackage) {
            return null;
        }
        return ep;
    }

    private void registerSubpackages(final EPackage packageToReport, final EPackage value, final String prefix) {
        // Root "lib" with subpackage "core" holding "impl" gives the keys "lib", "lib/core" and
        // "lib/core/impl".
        final String key = (prefix == null) ? value.getName() : prefix + "/" + value.getName();
        // Only packages with classifiers get a key, and an existing key is never overwritten, but
        // recursion still continues below classifier-free packages.
        if (!value.getEClassifiers().isEmpty() && (this.packagesByKey.get(key) == null)) {
            this.packagesByKey.put(key, value);
        }
        final Iterator iterator = value.getESubpackages().iterator();
        while (iterator.hasNext()) {
            final EPackage ep = (EPackage) iterator.next();
            registerSubpackages(packageToReport, ep, key);
        }
    }

    private String normalizePath(final String name) {
        String path = name;
        if (!path.contains("/") && path.contains("::")) {
            path = path.replace("::", "/");
        }
        return path;
    }

    private boolean matchesPath(final EPackage ep, final String path0) {
        String path = path0;
        if (!path.startsWith("/")) {
            final int indexOf = path.indexOf("/");
            if (indexOf != -1) {
                if (!path.substring(0, indexOf).equals(ep.getName())) {
                    return false;
                }
                // "lib/core" checked against a package named "lib" becomes "//core", the fragment
                // form relative to that package; paths that start with "/" or contain no "/" pass
                // unchanged.
                path = "/" + path.substring(indexOf);
            }
        }
        return resolvesTo(ep, path);
    }

    private boolean resolvesTo(final EPackage ep, final String path) {
        // Three checks are tried in turn. A package that eDirectResource reports as held by a
        // resource accepts whatever that resource finds at the path. Otherwise the object found in
        // its containing resource must be the package or lie inside it. Otherwise the path is
        // walked segment by segment from the package.
        final Resource resource = ((InternalEObject) ep).eDirectResource();
        if (resource != null) {
            // Just do the simple thing
            if (resource.getEObject(path) != null) {
                return true;
            }
            return false;
        }
        // Check for package's resource
        final Resource resource1 = ep.eResource();
        if (resource1 != null) {
            final EObject eObject = resource1.getEObject(path);
            if (eObject != null) {
                for (EObject object = eObject; object != null; object = object.eContainer()) {
                    if (object == ep) {
                        return true;
                    }
                }
            }
        }
        // We have to compare by name
        InternalEObject object = (InternalEObject) ep;
        boolean atStart = true;
        int emptyCount = 0;
        // Limit -1 keeps empty segments, which count leading slashes. In "//core", the two empty
        // segments are skipped and "core" is resolved as a child segment of the package. "/0"
        // matches the package itself, "/1" fails, and "/lib" must equal the package name.
        for (final String segment : path.split("/", -1)) {
            if (atStart) {
                if (segment.length() == 0) {
                    emptyCount++;
                    continue;
                }
                if ((emptyCount == 0) && !segment.equals(ep.getName())) {
                    return false;
                }
                try {
                    if ((emptyCount == 1) && (Integer.parseInt(segment) != 0)) {
                        return false;
                    }
                } catch (final NumberFormatException e) {
                    if (!segment.equals(ep.getName())) {
                        return false;
                    }
                }
                if (emptyCount < 2) {
                    atStart = false;
                    continue;
                }
            }
            atStart = false;
            object = (InternalEObject) object.eObjectForURIFragmentSegment(segment);
            // A segment with no matching child stops the walk, and the method returns false.
            if (object == null) {
                break;
            }
        }
        if (object != null) {
            return true;
        }
        return false;
    }

    protected void registerNsPackage(final EPackage packageToReport) {
        final String nsURI = packageToReport.getNsURI();
        if (nsURI != null) {
            // The package is added only when no package is found for its NS URI, so an existing
            // registration is kept.
            if (lookupRegisteredPackage(nsURI) == null) {
                getRegistry().put(nsURI, packageToReport);
            }
        }
    }

    @Override
    protected void onPackageReplaced(final EPackage oldPackage, final EPackage newPackage) {
        // Only a resolved replacement updates the cache, and only under the NS URI key; name-path
        // keys keep the old package.
        if (!newPackage.eIsProxy()) {
            final String nsURI = oldPackage.getNsURI();
            final EPackage ep2 = this.packagesByKey.get(nsURI);
            if ((ep2 != null) && ((ep2 == oldPackage) || ep2.eIsProxy())) {
                this.packagesByKey.put(nsURI, newPackage);
            }
        }
    }

    /**
     * Method getRegistry.
     * 
     * @return
     */
    public EPackage.Registry getRegistry() {
        return (this.registry == null) ? EPackage.Registry.INSTANCE : this.registry;
    }

    /**
     * Method setRegistry.
     * 
     * @param registry
     */
    protected void setRegistry(final EPackage.Registry registry) {
        this.registry = registry;
    }
}
