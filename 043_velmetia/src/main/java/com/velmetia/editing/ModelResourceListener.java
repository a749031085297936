/*
 * Keeps the plugin's ModelManager in step with the transactional resource set. Each committed
 * batch of notifications goes through handleNotification, which turns resource additions,
 * removals, replacements and load-state changes into register or unregister calls on a resource's
 * root object. Registering adds a UML package to the manager's package list, plus a profile's
 * definition to its package registry, or adds a diagram graph to its diagram list; unregistering
 * reverses this. When a resource unloads, its leftover proxies are purged from both lists and from
 * the registry. The ModelManager is fetched from UmlLabPlugin on every call, so the state lives
 * outside this class.
 */
package com.velmetia.editing;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.uml.messages.UmlLabPlugin;
import com.velmetia.umllab.managers.ModelManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.emf.transaction.NotificationFilter;
import org.eclipse.emf.transaction.ResourceSetChangeEvent;
import org.eclipse.emf.transaction.ResourceSetListenerImpl;
import org.eclipse.emf.transaction.RollbackException;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.uml2.uml.Profile;

public class ModelResourceListener extends ResourceSetListenerImpl {

	/**
	 * Holds the most recently constructed listener; getInstance returns it, or null if none has
	 * been built yet.
	 */
	private static ModelResourceListener instance;

	public ModelResourceListener() {
		// Lets through only real changes, with touch notifications excluded, to either a
		// resource's loaded flag or a resource set's resources list.
		super(NotificationFilter.NOT_TOUCH.and(NotificationFilter.createFeatureFilter(
				EcorePackage.eINSTANCE.getEResource(),
				Resource.RESOURCE__IS_LOADED).or(
				NotificationFilter.createFeatureFilter(EcorePackage.eINSTANCE.getEResourceSet(),
						ResourceSet.RESOURCE_SET__RESOURCES)
				)));

		instance = this;
	}

	public static ModelResourceListener getInstance() {
		return instance;
	}

	@Override
	public boolean isPostcommitOnly() {
		// Returning true asks the transaction framework to deliver events only after commit,
		// through resourceSetChanged.
		return true;
	}

	@Override	
	public Command transactionAboutToCommit(ResourceSetChangeEvent event)
			throws RollbackException {
		final TransactionalEditingDomain editingDomain = event.getEditingDomain();
		final List<Notification> notifications = event.getNotifications();
		// Never reassigned, so the method returns null and adds no command to the transaction.
		Command command = null;

		for (Notification notification : notifications) {
			handleNotification(editingDomain, notification);				
		}
	
		return command;
	}

	@Override
	public void resourceSetChanged(ResourceSetChangeEvent event) {
		final TransactionalEditingDomain editingDomain = event.getEditingDomain();
		final List<Notification> notifications = event.getNotifications();
		for (Notification notification : notifications) {
			handleNotification(editingDomain, notification);
		}
	}

	protected void handleNotification(final TransactionalEditingDomain editingDomain, Notification notification) {
		Resource resource;

		// getFeatureID(null) gives the raw feature ID, which the cases below compare against
		// Resource and ResourceSet constants before branching on the event type.
		final int featureID = notification.getFeatureID(null);
		switch (featureID) {
		case ResourceSet.RESOURCE_SET__RESOURCES:
			switch (notification.getEventType()) {
			case Notification.ADD:
				resource = (Resource) notification.getNewValue();
				registerResource(editingDomain, resource);				
				break;
			case Notification.ADD_MANY:
				@SuppressWarnings("unchecked")
				Collection<? extends Resource> additions = (Collection<? extends Resource>) notification.getNewValue();
				registerResources(editingDomain, additions);
				break;
			case Notification.REMOVE:
				resource = (Resource) notification.getOldValue();
				unregisterResource(editingDomain, resource);				
				break;
			case Notification.REMOVE_MANY:
				@SuppressWarnings("unchecked")
				Collection<? extends Resource> removals = (Collection<? extends Resource>) notification
						.getOldValue();
				unregisterResources(editingDomain, removals);
				break;
			// SET replaces one entry of the resources list; the old resource is unregistered
			// before the new one is registered.
			case Notification.SET:
				Resource resourceAfter = (Resource) notification.getNewValue();
				Resource resourceBefore = (Resource) notification.getOldValue();
				handleResourceChange(editingDomain, resourceBefore, resourceAfter);
				break;
			}
			break;
		case Resource.RESOURCE__CONTENTS:
			switch (notification.getEventType()) {
			case Notification.ADD:
				EObject objAfter = (EObject) notification.getNewValue();
				registerObject(editingDomain, objAfter);
				break;
			case Notification.ADD_MANY:
				@SuppressWarnings("unchecked")
				Collection<? extends EObject> additions = (Collection<? extends EObject>) notification
						.getNewValue();
				registerObjects(editingDomain, additions);
				break;
			case Notification.REMOVE:
				EObject objBefore = (EObject) notification.getOldValue();
				unregisterObject(editingDomain, objBefore);
				break;
			case Notification.REMOVE_MANY:
				@SuppressWarnings("unchecked")
				Collection<? extends EObject> removals = (Collection<? extends EObject>) notification
						.getOldValue();
				unregisterObjects(editingDomain, removals);
				break;
			case Notification.SET:
				EObject objectAfter = (EObject) notification.getNewValue();
				EObject objectBefore = (EObject) notification.getOldValue();
				handleObjectChange(editingDomain, objectBefore, objectAfter);
				break;
			}
			break;
		// Only real transitions of the loaded flag act: false to true registers the root, true to
		// false purges proxies, and equal old and new values fall through both tests.
		case Resource.RESOURCE__IS_LOADED:
			if (notification.getNewBooleanValue()
					&& !notification.getOldBooleanValue()) {
				resource = (Resource) notification.getNotifier();
				registerRootObject(editingDomain, resource);
			} else if (!notification.getNewBooleanValue()
					&& notification.getOldBooleanValue()) {
				resource = (Resource) notification.getNotifier();
				removeProxyReferences(editingDomain, resource);
			}
			break;
		}
	}

	private void handleObjectChange(TransactionalEditingDomain editingDomain,
			EObject before, EObject after) {

		// Setting the same object again leaves the manager untouched; null on either side reduces
		// this to a plain add or a plain remove.
		if (before != after) {
			if (before != null) {
				unregisterObject(editingDomain, before);
			}

			if (after != null) {
				registerObject(editingDomain, after);
			}
		}
	}

	private void unregisterObjects(TransactionalEditingDomain editingDomain,
			Collection<? extends EObject> removals) {
		for (EObject removal : removals) {
			unregisterObject(editingDomain, removal);
		}
	}

	private void unregisterObject(TransactionalEditingDomain editingDomain,
			EObject removal) {
		ModelManager modelManager = (ModelManager) UmlLabPlugin.getInstance().getManagerService();

        // UML packages, profiles included, belong to the package list; anything else is cast to
        // DiagramGraph, which matches the two kinds findRootObject returns.
        if (removal instanceof org.eclipse.uml2.uml.Package) {
        	org.eclipse.uml2.uml.Package pkg = (org.eclipse.uml2.uml.Package) removal;
            modelManager.getPackages().remove(pkg);

            if (removal instanceof Profile) {
            	Profile profile = (Profile) removal;
                // A proxy profile cannot supply its definition, so the registry is swept of all
                // proxy packages instead.
                if (profile.eIsProxy()) {
                    removeProxyPackages(modelManager.getPackageRegistry());
                } else {
                    EPackage definition = profile.getDefinition();
                    if (definition != null) {
                    	String nsURI = definition.getNsURI();
                        EPackage.Registry packageRegistry = modelManager.getPackageRegistry();
                        // Removes the entry only if it still maps to this profile's definition, so
                        // a different definition registered later under the same namespace URI
                        // stays.
                        if (packageRegistry.get(nsURI) == definition) {
                            packageRegistry.remove(nsURI);
                        }
                    }                            	
                }                    
            }	            	            	           		
		}
        else {
        	DiagramGraph diagramGraph = (DiagramGraph) removal;
        	modelManager.getDiagrams().remove(diagramGraph);
        	
        }		
	}


	private void registerObjects(TransactionalEditingDomain editingDomain,
			Collection<? extends EObject> additions) {
		for (EObject addition : additions) {
			registerObject(editingDomain, addition);
		}
	}

	private void registerObject(TransactionalEditingDomain editingDomain,
			EObject addition) {
		ModelManager modelManager = (ModelManager) UmlLabPlugin.getInstance().getManagerService();

        if (addition instanceof org.eclipse.uml2.uml.Package) {
        	org.eclipse.uml2.uml.Package pkg = (org.eclipse.uml2.uml.Package) addition;
            modelManager.getPackages().add(pkg);

            if (addition instanceof Profile) {
            	Profile profile = (Profile) addition;
                profile.isDefined();                   
                EPackage definition = profile.getDefinition();
                if (definition != null) {
                	String nsURI = definition.getNsURI();
                	// A later profile with the same namespace URI overwrites this entry, and
                	// unregistering the earlier profile then leaves it alone because of the
                	// identity check in unregisterObject.
                	modelManager.getPackageRegistry().put(nsURI, definition);
                }                                                	
            }	            	            	           		
		}
        else {
        	DiagramGraph diagramGraph = (DiagramGraph) addition;
        	modelManager.getDiagrams().add(diagramGraph);        	
        }		
	}

	private void handleResourceChange(
			TransactionalEditingDomain editingDomain, Resource before, Resource after) {

		if (before != after) {
			if (before != null) {
				unregisterResource(editingDomain, before);
			}

			if (after != null) {
				registerResource(editingDomain, after);
			}
		}
	}

	private void unregisterResources(TransactionalEditingDomain editingDomain,
			Collection<? extends Resource> removals) {

		for (Resource resource : removals) {
			unregisterResource(editingDomain, resource);
		}

	}

	private void unregisterResource(TransactionalEditingDomain editingDomain,
			Resource resource) {
		// Only a loaded resource has contents in which to find a root; unloaded ones are handled
		// by the IS_LOADED branch of handleNotification.
		if (resource.isLoaded()) {
			EObject root = findRootObject(resource);
			if (root != null) {
				unregisterObject(editingDomain, root);				
			}
		}
	}

	private void registerResources(TransactionalEditingDomain editingDomain,
			Collection<? extends Resource> additions) {

		for (Resource resource : additions) {
			registerResource(editingDomain, resource);
		}
	}

	private void registerResource(TransactionalEditingDomain editingDomain,
			Resource addition) {
		// A resource added before it is loaded gets registered later, when its loaded flag turns
		// true.
		if (addition.isLoaded()) {
			registerRootObject(editingDomain, addition);
		}			
		
	}

	private void removeProxyReferences(
			TransactionalEditingDomain transactionalEditingDomain,
			Resource resource) {
		
		ModelManager modelManager = (ModelManager) UmlLabPlugin.getInstance().getManagerService();

		
        // A resource already removed from its set has no resource set, so the editing domain's set
        // supplies the URI converter.
        ResourceSet rset = resource.getResourceSet() != null ? resource
                .getResourceSet() : transactionalEditingDomain.getResourceSet();

        URIConverter uriConverter = rset.getURIConverter();       
        // With a null resource URI the match URI stays null, and removeMatchingProxies then
        // removes every proxy whatever resource it points into.
        URI unloadedResourceURI = resource.getURI() != null ? rset
                .getURIConverter().normalize(resource.getURI()) : null;

        removeMatchingProxies(unloadedResourceURI, uriConverter, modelManager.getPackages());
        removeMatchingProxies(unloadedResourceURI, uriConverter, modelManager.getDiagrams());

        removeProxyPackages(modelManager.getPackageRegistry());	        
  
	}
	
	private void registerRootObject(
			TransactionalEditingDomain transactionalEditingDomain,
			Resource resource) {
		EObject root = findRootObject(resource);
		if (root != null) {

			registerObject(transactionalEditingDomain, root);

		}		
	}

	/**
	 * Generic over the element type so the same routine serves both the package list and the
	 * diagram list.
	 */
	private <T extends EObject> void removeMatchingProxies(URI unloadedResourceURI,
			URIConverter uriConverter, EList<? extends T> packages) {
		// basicList gives a view that does not resolve proxies, so the scan neither triggers
		// loading nor replaces the proxies it is looking for.
		List<? extends T> someList = ((InternalEList<? extends T>) packages).basicList();        
        List<T> toBeRemoved = new ArrayList<T>();        
		for (T object : someList) {        
            if (object.eIsProxy()) {
                URI proxyURI = ((InternalEObject) object).eProxyURI();

                if ((unloadedResourceURI == null || unloadedResourceURI
				 .equals(uriConverter.normalize(proxyURI.trimFragment())))) {
                	toBeRemoved.add(object);
                }
            }
        }
		
        // Removal waits until the scan ends so the list is not modified while it is being
        // iterated.
        if (!toBeRemoved.isEmpty()) {
        	packages.removeAll(toBeRemoved);
        }
        
        
	}	

	/**
	 * Returns the first top-level content that is a UML package or a diagram graph, skipping
	 * anything else; null for a null resource or when none exists. Example: contents [annotation,
	 * package P, diagram D] yield P.
	 */
	private EObject findRootObject(Resource resource) {
		EObject result = null;

		if (resource != null) {
			for (EObject next : resource.getContents()) {
				if (next instanceof org.eclipse.uml2.uml.Package) {
					result = next;
					break;
				} else if (next instanceof DiagramGraph) {
					result = next;
					break;
				}
			}
		}
		
		return result;
	}
	
    private static void removeProxyPackages(EPackage.Registry packageRegistry) {
    	List<Map.Entry<String, Object>> toRemoved = new ArrayList<Map.Entry<String, Object>>();

        for(Map.Entry<String, Object> entry : packageRegistry.entrySet()) {
            Object value = entry.getValue();
            
            // Registry values that are not EPackage instances, such as package descriptors, are
            // left in place.
            if (value instanceof EPackage) {
            	EPackage ePackage = (EPackage)value;
            	if (ePackage.eIsProxy()) {
                    toRemoved.add(entry);            		
            	}
            }
        }
        
        // Entries are collected first and removed together, since removing through the live entry
        // set during the loop would break the iteration.
        packageRegistry.entrySet().removeAll(toRemoved);
    }

}
