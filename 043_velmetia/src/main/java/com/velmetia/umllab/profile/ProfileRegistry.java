package com.velmetia.umllab.profile;

import com.velmetia.features.DefaultFeatureAccessModule;
import com.velmetia.features.FactoryModule;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.jz.UmlPackageHandlerFactory;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.managers.ModelManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtensionFactory;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EPackage;

/**
 * Resolves profile packages by qualified name from profileProvider extensions and registered
 * fallback URIs, caching each root package it loads. The classes of a profile's definition are its
 * stereotypes, whose handlers read the stereotype values of the elements they are applied to.
 */
public class ProfileRegistry extends UmlPackageHandlerFactory implements FactoryModule
{

	public static class ProfileRegistryFactory implements IExecutableExtensionFactory
    {
		public Object create() throws CoreException
		{
            // Requires the manager service to be a ModelManager; any other type fails with
            // ClassCastException.
            EPackage.Registry packageRegistry = ((ModelManager) UmlLabPlugin.getInstance().getManagerService()).getPackageRegistry();
			return new ProfileRegistry(null, packageRegistry);
		}
    }

    private final Map<String, EPackage>             loadedPackages = new LinkedHashMap<String, EPackage>();
    /**
     * Static, so it is shared by all instances. It is created on the first registration.
     */
    private static Map<String, String>  fallbackUris;
    private Map<String, IConfigurationElement>      profileElements;
    
    public ProfileRegistry(DefaultFeatureAccessModule listener, EPackage.Registry parent)
    {
        super(listener, parent);
    }
    
    public ProfileRegistry(DefaultFeatureAccessModule listener)
    {
        super(listener);
    }
    
    /**
     * <p>
     * register the specified uri under the given root package name
     * </p>
     * <p>
     * This call is used to install a fall back URIs to look in
     * </p>
     *
     * @param rootPackage the root package name
     * @param uri the URI to load the package from
     */
    public static void registerFallbackUri(String rootPackage, String uri)
    {
    	if (fallbackUris == null)
    	{
    		fallbackUris = new LinkedHashMap<String, String>();
    	}
    	fallbackUris.put(rootPackage, uri);
    }
    
    public void clearCachedPackage(String qname)
    {
        EPackage pkg = getRegistry().getEPackage(qname);
        if (pkg != null)
        {
            String pname = pkg.getName();
            // Matching is by prefix: clearing "Foo" also drops any cached key that starts with
            // "Foo", such as "FooBar".
            for (Set<String> set : new Set[]{packagesByKey.keySet(), loadedPackages.keySet(), supportedNames})
            {
                for (Iterator<String> iter = set.iterator(); iter.hasNext(); )
                {
                    String uri = iter.next();
                    if (uri.startsWith(pname) || uri.startsWith(qname))
                    {
                        iter.remove();
                    }
                }
            }
        }
    }
    
    @Override
    protected EPackage findPackageByName(String s)
    {
        // Qualified names are never resolved here. They return null so that lookupPackage handles
        // them.
        if (s.contains("::")) 
        {
            return null;
        }
        
        return super.findPackageByName(s);
    }
    
    @Override
    protected String resolvePackageName(EPackage pkg, String profileId)
    {
        // get namespace of package
        if (pkg != null)
        {
            String nsURI = pkg.getNsURI();
            // convert the qualified name into its path components
            int ix = profileId.indexOf("::");
            String contentPath = profileId.substring(ix + 2);
            String path = contentPath.replace("::", "/");
            
            // get profile URI
            return nsURI + "#//" + path;
        }

        return null;
    }
    
    protected EPackage lookupPackage(String packageId)
    {
        EPackage pkg = null;
        // try the qualified name prefixes, longest first
        String path = packageId;
        // Tries proper prefixes, longest first. "A::B::C" tries "A::B", then "A". The full id goes
        // only to super.findPackageByName.
        int ix = path.lastIndexOf("::");
        while (ix != -1)
        {
            String initSegment = path.substring(0, ix);
            pkg = getPackage(initSegment);
            
            if (pkg != null)
            {
                // templatePackage marks an earlier failed load. It ends the search with null
                // instead of trying shorter prefixes.
                if (pkg == templatePackage)
                {
                    pkg = null;
                }
                else
                {
                    registerNsPackage(pkg);
                }
                return pkg;
            }
            
            ix = path.lastIndexOf("::", ix - 1);
        }
        
        pkg = super.findPackageByName(packageId);
        return pkg;
    }
    
    private EPackage getPackage(String initSegment)
    {
        EPackage pkg = loadedPackages.get(initSegment);
        if (pkg == null)
        {
            if (profileElements == null)
            {
                loadProfileElements();
            }
            
            IConfigurationElement ce = profileElements.get(initSegment);
            if (ce != null)
            {
                try
                {
                    pkg = loadPackage(ce);
                    loadedPackages.put(initSegment, pkg);
                }
                catch (CoreException ex)
                {
                    UmlLabLogger.getInstance().log(ex.getMessage(), ex);
                    // Caching the failure marker prevents repeated load attempts for this root.
                    loadedPackages.put(initSegment, templatePackage);
                }
            }
            
            // look for fall back
            if (pkg == null && fallbackUris != null)
            {
            	String uri = fallbackUris.get(initSegment);
            	if (uri != null)
            	{
            		pkg = loadPackageFromUri(uri);
            		loadedPackages.put(initSegment, pkg);
            	}
            }
        }
        
        return pkg;
    }
    
    private EPackage loadPackage(IConfigurationElement ce) throws CoreException
    {
        return loadPackageFromUri(ce.getAttribute("uri"));
    }

	private EPackage loadPackageFromUri(String uri)
	{
		return UmlLabPlugin.getInstance().loadProfile(uri, new NullProgressMonitor()).getDefinition();
	}
    
    private void loadProfileElements()
    {
        // Built once, on the first lookup that misses the cache.
        profileElements = new LinkedHashMap<String, IConfigurationElement>();
        IExtensionRegistry extReg = Platform.getExtensionRegistry();
        if (extReg != null)
        {
            IExtensionPoint ep = extReg.getExtensionPoint("com.velmetia.umllab.profileProvider");
            IExtension[] exts = ep.getExtensions();
            for (IExtension ext : exts)
            {
                IConfigurationElement[] ces = ext.getConfigurationElements();
                for (IConfigurationElement ce : ces)
                {
                    String key = ce.getAttribute("rootPackage");
                    // Elements without rootPackage are ignored. With duplicate keys, the last
                    // element read wins.
                    if (key != null)
                    {
                        profileElements.put(key, ce);
                    }
                }
            }
        }
    }
}
