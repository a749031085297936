/*
 * Resolves packages for FactoryModuleBase from an EPackage registry, the global one when none is
 * set, and caches results in packagesByUri under both namespace URIs and name paths. loadPackage
 * tries the exact URI, then a URI whose fragment must resolve inside the registered package, then
 * a path such as "model::sub" matched against every registered package. Path misses are remembered
 * in knownNames and registry load failures with placeholderPackage, so repeats are answered
 * without searching again.
 */
package com.velmetia.emf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.common.util.WrappedException;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;

import com.velmetia.features.DefaultFeatureAccessModule;

/**
 * A {@link FactoryModuleBase} specialization that resolves package names by searching in a {@code Registry}
 */
public class PackageRegistryLookup extends FactoryModuleBase {
    private EPackage.Registry registry;

    public PackageRegistryLookup(DefaultFeatureAccessModule context, EPackage.Registry registry) {
        super(context);
        this.registry = registry;
    }

    public PackageRegistryLookup(DefaultFeatureAccessModule context) {
        this(context, null);
    }

    public PackageRegistryLookup() {
        this(null, null);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * The {@code PackageRegistryLookup} class uses this method to resolve namespace URIs in a {@code Registry}.<br/>
     * If the given URI is not found, {@code PackageRegistryLookup} can also resolve packages by path, or name with
     * subpackages separated by "{@code ::}" or "{@code /}".
     *
     * @param nsUri the namespace URI, path, or name of the package
     * @return the loaded package, or {@code null}.
     */
    @Override
    protected EPackage loadPackage(String nsUri) {
        EPackage ep;
        ep = lookupRegisteredPackage(nsUri);
        if (ep != null) {
            return ep;
        }
        URI uri;
        try {
            uri = URI.createURI(nsUri, true);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // With a fragment, the part before it is looked up and the fragment only has to resolve
        // within that package; the package itself is returned, not the object the fragment names,
        // and a failed fragment gives null with no path search.
        if (uri.hasFragment()) {
            ep = lookupRegisteredPackage(uri.trimFragment().toString());
            if (ep != null) {
                if (resolveFragment(ep, uri.fragment())) {
                    return ep;
                }
            }
        } else if (nsUri.indexOf("::") != -1 || nsUri.indexOf("/") != -1) {
            return findPackageByPath(nsUri);
        }
        return null;
    }

    private EPackage findPackageByPath(String nsUri) {
        // The loop below walks this copy of the registry keys, not the live key set.
        Collection<String> nsUris = new ArrayList<String>(getRegistry().keySet());
        EPackage ep;
        String path = normalizePath(nsUri);
        // Example: "model::sub" becomes "model/sub"; a key from registerSubpackages returns at
        // once, otherwise the parent path "model" is tried and the full path matched under it.
        ep = packagesByUri.get(path);
        if (ep != null) {
            return ep;
        }
        int slash = path.lastIndexOf('/');
        String superPath = null;
        if (slash != -1) {
            superPath = path.substring(0, slash);
            ep = packagesByUri.get(superPath);
            if (knownNames.contains(superPath)) {
                return null;
            }
            if (ep != null) {
                if (matchesPackagePath(ep, path)) {
                    knownNames.remove(superPath);
                    return ep;
                }
            }
        }
        if (knownNames.contains(path)) {
            return null;
        }
        for (String uri : nsUris) {
            ep = lookupRegisteredPackage(uri);
            if (ep != null) {
                if (matchesPackagePath(ep, path)) {
                    return ep;
                }
            }
        }
        // The missed path itself is recorded, so a later lookup of "a/b/c" returns null at once
        // while "a/b/d" is still searched.
        knownNames.add(path);
        return null;
    }

    protected EPackage lookupRegisteredPackage(String nsUri) {
        // Cache hits skip the registry; a WrappedException stores placeholderPackage so later
        // calls return null without asking again. A plain null from the registry is not cached.
        EPackage ep = packagesByUri.get(nsUri);
        if (ep == null) {
            try {
                ep = getRegistry().getEPackage(nsUri);
                if (ep != null) {
                    packagesByUri.put(nsUri, ep);
                    registerSubpackages(ep, ep, null);
                }
            } catch (WrappedException e) {
                packagesByUri.put(nsUri, placeholderPackage);
            }
        } else if (ep == placeholderPackage) {
            return null;
        }
        return ep;
    }

    // Registers each package that has classifiers under its slash-separated name path, recursing into subpackages.
    private void registerSubpackages(EPackage ep, EPackage referencingPackage, String referencingNsUri) {
        // The top-level call passes null, so the root's key is its bare name, not its nsURI;
        // existing keys are never overwritten. Example: root "model" with subpackage "sub", both
        // with classifiers, gives keys "model" and "model/sub".
        final String referencingPath = referencingNsUri == null ? referencingPackage.getName() : new StringBuilder(referencingNsUri)
                .append("/").append(referencingPackage.getName())
                .toString();
        final boolean isPlaceholderPackage = referencingPackage.getEClassifiers().isEmpty();
        EPackage sp = packagesByUri.get(referencingPath);
        if (sp == null && !isPlaceholderPackage) {
            packagesByUri.put(referencingPath, referencingPackage);
        }
        for (EPackage subpackage : referencingPackage.getESubpackages()) {
            registerSubpackages(ep, subpackage, referencingPath);
        }
    }
    
    private String normalizePath(String nsUri) {
        // "a::b::c" becomes "a/b/c", while "a::b/c" stays as is because it already has a slash.
        if (!nsUri.contains("/") && nsUri.contains("::")) {
            return nsUri.replace("::", "/");
        }
        return nsUri;
    }

    private boolean matchesPackagePath(EPackage ep, String path) {
        // A relative path must start with the package's own name, which is then swapped out to
        // form a fragment: for package "model", "model/sub" becomes "//sub". A path starting with
        // a slash is used unchanged.
        if (!path.startsWith("/")) {
            int i = path.indexOf("/");
            if (i != -1) {
                if (!path.substring(0, i).equals(ep.getName())) {
                    return false;
                }
                path = new StringBuilder("/").append(path.substring(i)).toString();
            }
        }
        return resolveFragment(ep, path);
    }

    private boolean resolveFragment(EPackage ep, String fragment) {
        // A package that is a resource root lets its resource decide alone; a package inside a
        // resource accepts what the fragment names only if it is the package or lies within it,
        // and otherwise the manual walk below runs.
        Resource r = ((InternalEObject) ep).eDirectResource();
        if (r != null) {
            if (r.getEObject(fragment) != null) {
                return true;
            }
            return false;
        }
        r = ep.eResource();
        if (r != null) {
            EObject o = r.getEObject(fragment);
            if (o != null) {
                for (; o != null; o = o.eContainer()) {
                    if (o == ep) {
                        return true;
                    }
                }
            }
        }
        InternalEObject o = (InternalEObject) ep;
        boolean first = true;
        int slashes = 0;
        // Leading empty segments are counted as slashes. With none, the first real segment must
        // equal the package's name; after slashes a number passes unless it is nonzero after
        // exactly one slash, and a non-number must equal the name. Each segment, that first one
        // included, is then resolved step by step from the package, and a null result fails the
        // fragment; an empty fragment has no segment to resolve and counts as found.
        for (String segment : fragment.split("/", -1)) {
            if (first) {
                if (segment.length() == 0) {
                    ++slashes;
                    continue;
                } else if (slashes == 0 && !segment.equals(ep.getName())) {
                    return false;
                }
                try {
                    if (slashes == 1 && Integer.parseInt(segment) != 0) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    if (!segment.equals(ep.getName())) {
                        return false;
                    }
                }
            }
            first = false;
            o = (InternalEObject) o.eObjectForURIFragmentSegment(segment);
            if (o == null) {
                break;
            }
        }
        if (o == null) {
            return false;
        }
        return true;
    }

    protected void registerPackage(EPackage ep) {
        // Adds the package to the registry only when its nsURI is set and no package is known for
        // it yet.
        final String nsUri = ep.getNsURI();
        if (nsUri != null) {
            if (lookupRegisteredPackage(nsUri) == null) {
                getRegistry().put(nsUri, ep);
            }
        }
    }

    @Override
    protected void onPackageReplaced(EPackage replacedPackage, EPackage replacement) {
        // Proxy replacements are ignored, and the nsURI entry is replaced only when it holds the
        // replaced package or a proxy; name-path keys are left untouched.
        if (replacement.eIsProxy()) {
            return;
        }
        final String nsUri = replacedPackage.getNsURI();
        EPackage sp = packagesByUri.get(nsUri);
        if (sp != null && (sp == replacedPackage || sp.eIsProxy())) {
            packagesByUri.put(nsUri, replacement);
        }
    }

    public EPackage.Registry getRegistry() {
        return registry == null ? EPackage.Registry.INSTANCE : registry;
    }

    protected void setRegistry(EPackage.Registry registry) {
        this.registry = registry;
    }
    
    /**
     * Keys are namespace URIs and slash-separated name paths; a value may be placeholderPackage
     * for a failed load.
     */
    protected final Map<String, EPackage> packagesByUri = new LinkedHashMap<String, EPackage>();
}
