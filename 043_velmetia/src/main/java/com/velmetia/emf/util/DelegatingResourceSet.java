/*
 * A resource set chained to an optional parent set: factory lookup, URI converter, package
 * registry, load options and resource lookup all consult the parent when this set has nothing of
 * its own. Each getter checks for a null parent and then falls back to plain ResourceSetImpl
 * behaviour. The factory and package registries are built once, on first use. The load-options
 * view merges the parent's options with this set's own, and later edits to that view are written
 * back into the own options only.
 */
package com.velmetia.emf.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.BasicEMap;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageRegistryImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.resource.impl.ResourceFactoryRegistryImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

public class DelegatingResourceSet extends ResourceSetImpl {
    /**
     * May be null. Every delegation below checks for null before using it.
     */
    protected ResourceSet parent;

    public DelegatingResourceSet(ResourceSet parent) {
        this.parent = parent;
    }
    
    
    @Override
    public Resource.Factory.Registry getResourceFactoryRegistry() {
        // Built once. ResourceFactoryRegistryImpl consults its own maps first and calls
        // delegatedGetFactory only when they have no match, so factories registered here take
        // precedence over the parent's.
        if (resourceFactoryRegistry == null) {
            resourceFactoryRegistry = new ResourceFactoryRegistryImpl() {
                @Override
                protected Resource.Factory delegatedGetFactory(URI uri, String contentType) {
                    ResourceSet parentResourceSet = getParentResourceSet();
                    if (parentResourceSet == null) {
                        return super.delegatedGetFactory(uri, contentType); 
                    }
                    return parentResourceSet.getResourceFactoryRegistry().getFactory(uri, contentType);
                }
                
                @Override
                protected URIConverter getURIConverter() {
                    // Content-type detection uses this set's converter, which is the parent's
                    // converter while none is set locally.
                    return DelegatingResourceSet.this.getURIConverter();
                }
                
                @Override
                protected Map<?, ?> getContentDescriptionOptions() {
                    // The merged load options serve as the options for content description.
                    return DelegatingResourceSet.this.getLoadOptions();
                }
            };
        }
        return resourceFactoryRegistry;
    }
    
    @Override
    public URIConverter getURIConverter() {
        // Not cached while no local converter is set, so each call asks the parent again. Without
        // a parent, ResourceSetImpl creates and stores a converter, and later calls take the else
        // branch.
        if (uriConverter == null) {
            ResourceSet pdoResourceSet = getParentResourceSet();
            return pdoResourceSet != null ? pdoResourceSet.getURIConverter() : super.getURIConverter();
        } else {
            return uriConverter;    
        }            
   }
    @Override
    public EPackage.Registry getPackageRegistry() {
        if (packageRegistry == null) {
            ResourceSet parentResourceSet = getParentResourceSet();
            // Packages registered here shadow the delegate's, and unknown namespace URIs are
            // looked up in the parent's registry or, with no parent, in the global registry.
            packageRegistry = new EPackageRegistryImpl(parentResourceSet != null ? parentResourceSet.getPackageRegistry() :EPackage.Registry.INSTANCE);
        }
        return packageRegistry;
    }
    
    /**
     * Written into ownOptions when a key is removed through the merged view while the parent still
     * maps it. The merged view's put override never stores it.
     */
    private static final Object placeholder = new Object();
    
    @Override
    public Map<Object, Object> getLoadOptions()
    {
      if (loadOptions == null)
      {
        // LinkedHashMap keeps insertion order.
        loadOptions = new LinkedHashMap<Object, Object>();
      }
      
      final Map<Object, Object> ownOptions = loadOptions;
  
      ResourceSet parentResourceSet = getParentResourceSet();
      final Map<Object, Object> parentOptions = parentResourceSet == null ? null : parentResourceSet.getLoadOptions();
      // With no parent options, callers get ownOptions itself, so their writes go there directly.
      if (parentOptions == null || parentOptions.isEmpty()) {
          return ownOptions;
      }
      // Otherwise each call builds a new merged map. Own values are put after the parent's, so own
      // values win for shared keys. The parent's map is never written.
      return new BasicEMap<Object, Object>() {
          // Stays false during the instance initializer, so copying in the initial entries does
          // not echo them back into ownOptions.
          private boolean initialized = false;
          {
              // initialize with parent options and instance options
              putAll(parentOptions);
              putAll(ownOptions);
              
              // remove the placeholders
              while (values().remove(placeholder)) {
                  
              }
              // From here on, every add, modify, remove or clear on the view is mirrored into
              // ownOptions.
              initialized = true;
          }
          
          @Override
          public Object put(Object key, Object value) {
              // A placeholder is dropped and null is returned, as if the key had no prior value.
              if (value != placeholder) {
                  return super.put(key, value);  
              } 
              // placeholders are never stored in the merged view
              return null;
          }
          
        @Override protected void didAdd(BasicEMap.Entry<Object, Object> entry)
        {
          super.didAdd(entry);
          if (!initialized) {
              return;
          }
          // An option added through the view lands only in this set's options and overrides the
          // parent's value locally.
          ownOptions.put(entry.getKey(), entry.getValue());
        }
  
        @Override protected void didModify(BasicEMap.Entry<Object, Object> entry, Object oldValue)
        {
          super.didModify(entry, oldValue);
          if (!initialized) {
              return;
          }
          ownOptions.put(entry.getKey(), entry.getValue());
        }
  
        @Override protected void didRemove(BasicEMap.Entry<Object, Object> entry)
        {
          super.didRemove(entry);
          if (!initialized) {
              return;
          }
          Object key = entry.getKey();
          
          // Example: own {X=1} and parent {X=2}; removing X leaves own {X=placeholder}. With own
          // {X=1} and no parent X, the key is simply deleted.
          if (ownOptions.containsKey(key)) {
              // delete from ownOptions only if it does not exist in parent
              if (parentOptions.get(key) == null) {
                  ownOptions.remove(key);
              } else {
                  // put as dummy value
                  ownOptions.put(key, placeholder);
              }
          } else if (parentOptions.get(key) != null) {
              // exists in parent but not in own options, put as dummy value
              ownOptions.put(key, placeholder);
          }
        }
  
        @Override protected void didClear(BasicEList<BasicEMap.Entry<Object, Object>>[] oldData)
        {
          super.didClear(oldData);
          if (!initialized) {
              return;
          }
          // Only the own options are cleared. The parent's entries stay, so the next
          // getLoadOptions call shows them again.
          ownOptions.clear();
        }
      }.map();
    }


    public ResourceSet getParentResourceSet() {
        return parent;
    }   
    
    

    @Override
    protected Resource delegatedGetResource(URI uri, boolean loadOnDemand) {
        ResourceSet parent = getParentResourceSet();
        if (parent != null) {
            // Looked up in the parent without loading. A hit returns the parent's resource
            // instance, which is not added to this set.
            Resource r = parent.getResource(uri, false);
            if (r != null) {
                if (loadOnDemand && !r.isLoaded()) {
                    // Loading goes through this set, so this set's load options apply.
                    demandLoadHelper(r);
                }
                return r;
            } 
        }
        // Reached when there is no parent or the parent lacks the URI.
        return super.delegatedGetResource(uri, loadOnDemand);
    }

}
