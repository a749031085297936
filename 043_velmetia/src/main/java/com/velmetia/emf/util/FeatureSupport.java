package com.velmetia.emf.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.ETypedElement;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Access to the features of model objects and to what a resource set holds about them. A resource
 * set gets its support by {@link #register}; {@link #findSupport} then answers for the objects in
 * it: the instances of a class ({@link ContainedObjects}) and the types that the typed elements in
 * an object refer to ({@link ContainedTypedObjects}).
 */
public class FeatureSupport {
	/**
	 * The options a resource set's support is registered with.
	 */
	public static class FeatureSupportOptions {
		public static final FeatureSupportOptions DEFAULT = new FeatureSupportOptions();
	}

	/**
	 * Finds the objects that refer to one target object.
	 */
	public static class ReferenceCallback extends FeatureSupportOptions {
		private final EObject target;

		protected ReferenceCallback(EObject target) {
			this.target = target;
		}

		public static ReferenceCallback referenceCallback(EObject target) {
			return new ReferenceCallback(target);
		}

		/**
		 * The objects that refer to the target through the feature, searched in the target's
		 * resource set, or its resource, or its containment tree.
		 */
		public Collection<EObject> getReferences(EStructuralFeature feature) {
			Resource resource = target.eResource();
			Collection<EStructuralFeature.Setting> usages;
			if (resource != null && resource.getResourceSet() != null) {
				usages = EcoreUtil.UsageCrossReferencer.find(target, resource.getResourceSet());
			} else if (resource != null) {
				usages = EcoreUtil.UsageCrossReferencer.find(target, resource);
			} else {
				usages = EcoreUtil.UsageCrossReferencer.find(target, EcoreUtil.getRootContainer(target));
			}
			Set<EObject> result = new LinkedHashSet<EObject>();
			for (EStructuralFeature.Setting usage : usages) {
				if (usage.getEStructuralFeature() == feature) {
					result.add(usage.getEObject());
				}
			}
			return result;
		}
	}

	/**
	 * The objects of a resource set that are instances of a class.
	 */
	public interface ContainedObjects {
		Collection<EObject> getObjects();
	}

	/**
	 * The types that the typed elements in an object, and a class's super types, refer to.
	 */
	public interface ContainedTypedObjects {
		Collection<Object> getTypedObjects();
	}

	/** The support registered in a resource set. */
	private static final class Registration extends AdapterImpl {
		final FeatureSupportOptions options;

		Registration(FeatureSupportOptions options) {
			this.options = options;
		}

		@Override
		public boolean isAdapterForType(Object type) {
			return type == FeatureSupport.class;
		}
	}

	private final EObject object;

	protected FeatureSupport(EObject object) {
		this.object = object;
	}

	public static FeatureSupport forObject(EObject object) {
		return new FeatureSupport(object);
	}

	/**
	 * All features of the object's class.
	 */
	public List<EStructuralFeature> getFeatures() {
		return object.eClass().getEAllStructuralFeatures();
	}

	/**
	 * The objects the feature holds, without resolving proxies; empty when it holds none.
	 */
	public Collection<Object> getReferencedObjects(EStructuralFeature feature) {
		Object value = object.eGet(feature, false);
		if (value == null) {
			return Collections.emptyList();
		}
		if (feature.isMany()) {
			List<Object> result = new ArrayList<Object>();
			for (Iterator<?> it = ((EList<?>) value).iterator(); it.hasNext();) {
				result.add(it.next());
			}
			return result;
		}
		return Collections.singletonList(value);
	}

	/**
	 * Registers the support in the resource set, replacing an earlier registration.
	 */
	public static void register(ResourceSet resourceSet, FeatureSupportOptions options) {
		Adapter old = EcoreUtil.getAdapter(resourceSet.eAdapters(), FeatureSupport.class);
		if (old != null) {
			resourceSet.eAdapters().remove(old);
		}
		resourceSet.eAdapters().add(new Registration(options));
	}

	/**
	 * The options of the support registered in the resource set, or null without registration.
	 */
	public static FeatureSupportOptions getOptions(ResourceSet resourceSet) {
		Adapter registration = EcoreUtil.getAdapter(resourceSet.eAdapters(), FeatureSupport.class);
		return registration == null ? null : ((Registration) registration).options;
	}

	/**
	 * The support of the given kind for an object in a resource set with registered support, or
	 * null: {@link ContainedObjects} for a class, {@link ContainedTypedObjects} for any object.
	 */
	public static <T> T findSupport(final EObject object, Class<T> kind) {
		final ResourceSet resourceSet = resourceSetOf(object);
		if (resourceSet == null || getOptions(resourceSet) == null) {
			return null;
		}
		if (kind == ContainedObjects.class && object instanceof EClass) {
			return kind.cast(new ContainedObjects() {
				public Collection<EObject> getObjects() {
					List<EObject> result = new ArrayList<EObject>();
					for (Iterator<Notifier> it = resourceSet.getAllContents(); it.hasNext();) {
						Notifier next = it.next();
						if (next instanceof EObject && ((EObject) next).eClass() == object) {
							result.add((EObject) next);
						}
					}
					return result;
				}
			});
		}
		if (kind == ContainedTypedObjects.class) {
			return kind.cast(new ContainedTypedObjects() {
				public Collection<Object> getTypedObjects() {
					Set<Object> result = new LinkedHashSet<Object>();
					if (object instanceof EClass) {
						result.addAll(((EClass) object).getEGenericSuperTypes());
					}
					addTypes(object, result);
					for (Iterator<EObject> it = object.eAllContents(); it.hasNext();) {
						addTypes(it.next(), result);
					}
					return result;
				}
			});
		}
		return null;
	}

	private static void addTypes(EObject next, Set<Object> result) {
		if (next instanceof ETypedElement) {
			ETypedElement typed = (ETypedElement) next;
			if (typed.getEGenericType() != null) {
				result.add(typed.getEGenericType());
			}
			if (typed.getEType() != null) {
				result.add(typed.getEType());
			}
		}
	}

	private static ResourceSet resourceSetOf(EObject object) {
		Resource resource = object.eResource();
		return resource == null ? null : resource.getResourceSet();
	}
}
