/*
 * Presents an arbitrary Java object as a dynamic EMF EObject, deriving the model from ClassHandler
 * metadata and routing feature access to the delegate's FieldHandlers. wrap and wrapFor return one
 * wrapper per delegate instance, while that wrapper stays reachable, through a cache that holds
 * neither delegate nor wrapper strongly. toEClass builds one EClass per ClassHandler, files it in
 * an EPackage per Java package and links its supertypes, and LazyFeatureEClass builds the features
 * only when EMF first asks for them. A shared setting delegate forwards each feature's get, set
 * and unset to the value holder EMF supplies, and the overridden dynamicGet, dynamicSet and
 * dynamicUnset read and write the delegate's fields. Container links come from fields adorned
 * PARENT.
 */
package com.velmetia.obf.dynamic;

import com.velmetia.features.Adornment;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.CollectionFieldHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.PlainFieldHandler;
import com.velmetia.features.QualifiedFieldHandler;
import com.velmetia.features.ReferenceHandler;
import com.velmetia.features.UnsupportedQualifiedFieldHandler;
import com.velmetia.ecore.fieldlist.FieldEList;
import com.velmetia.obf.pg.SyncHashMap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.impl.EClassImpl;

public class DelegatingEObject extends DynamicEObjectImpl implements EObject,
		InternalEObject {

	/**
	 * The wrapped object; every field read and write in this class targets it.
	 */
	private final Object delegate;
	protected final ClassHandler classHandler;

	/**
	 * One EClass per ClassHandler; keys are held weakly, so an entry can vanish once its handler
	 * is no longer reachable elsewhere.
	 */
	private static Map<ClassHandler, EClass> eClassCache = new WeakHashMap<ClassHandler, EClass>();
	// EPackages by Java package name
	private static Map<String, EPackage> ePackageRegistry = new SyncHashMap<String, EPackage>(
			new LinkedHashMap<String, EPackage>());

	/**
	 * The cache compares delegates by identity, so delegates that are equal to each other, or whose
	 * hash changes after a write, each keep their own wrapper.
	 */
	public static EObject wrap(Object delegate, ClassHandler classHandler) {
		// A fresh key is built on every call and matches a stored one only when both refer to the
		// same delegate instance; entries of collected delegates are purged first.
		IdentityKey key = IdentityKey.expunge(objectCache, collectedDelegates, delegate);
		WeakReference<EObject> ref = objectCache.get(key);
		// The wrapper is held only weakly, so it may be gone while the delegate lives; a new one
		// is then built and stored under the key.
		EObject result = ref == null ? null : ref.get();
		if (result == null) {
			result = new DelegatingEObject(classHandler, delegate);
			objectCache.put(key, new WeakReference<EObject>(result));
		}
		return result;
	}
	/**
	 * Keys are IdentityKeys and values are weak references to wrappers, so the map itself keeps
	 * neither a delegate nor its wrapper alive.
	 */
	private static Map<Object, WeakReference<EObject>> objectCache = new HashMap<Object, WeakReference<EObject>>();
	/**
	 * Receives IdentityKeys whose delegate was collected; expunge drains it on each wrap.
	 */
	private static final ReferenceQueue<Object> collectedDelegates = new ReferenceQueue<Object>();
	private static final DynamicSettingDelegate settingDelegate = new DynamicSettingDelegate();
	private static final Logger LOGGER = Logger.getLogger(DelegatingEObject.class.getName());
	public static EObject wrapFor(Object delegate, FeatureAccessModule fam)
	throws ClassNotFoundException {
		return wrap(delegate,fam.getClassHandler(delegate));
	}

	private static EDataType toEDataType(ClassHandler classHandler) {
		if ( classHandler == null ) return null;
		if ( !classHandler.isPlain() ) throw new IllegalArgumentException("only plain types can become EDataTypes");
		EDataType eDataType;
		// Only the simple name is compared: a handler named int gives EINT, Integer gives
		// EINTEGER_OBJECT, and any other plain name, such as BigDecimal, falls through to
		// EJAVA_OBJECT.
		if ( classHandler.getSimpleName().equals("String"))eDataType = EcorePackage.Literals.ESTRING;
		else if ( classHandler.getSimpleName().equals("Boolean"))eDataType = EcorePackage.Literals.EBOOLEAN_OBJECT;
		else if ( classHandler.getSimpleName().equals("boolean"))eDataType = EcorePackage.Literals.EBOOLEAN;
		else if ( classHandler.getSimpleName().equals("Integer"))eDataType = EcorePackage.Literals.EINTEGER_OBJECT;
		else if ( classHandler.getSimpleName().equals("int"))eDataType = EcorePackage.Literals.EINT;
		else if ( classHandler.getSimpleName().equals("long"))eDataType = EcorePackage.Literals.ELONG;
		else if ( classHandler.getSimpleName().equals("Long"))eDataType = EcorePackage.Literals.ELONG_OBJECT;
		else if ( classHandler.getSimpleName().equals("char"))eDataType = EcorePackage.Literals.ECHAR;
		else if ( classHandler.getSimpleName().equals("Character"))eDataType = EcorePackage.Literals.ECHARACTER_OBJECT;
		else if ( classHandler.getSimpleName().equals("float"))eDataType = EcorePackage.Literals.EFLOAT;
		else if ( classHandler.getSimpleName().equals("Float"))eDataType = EcorePackage.Literals.EFLOAT_OBJECT;
		else if ( classHandler.getSimpleName().equals("double"))eDataType = EcorePackage.Literals.EDOUBLE;
		else if ( classHandler.getSimpleName().equals("Double"))eDataType = EcorePackage.Literals.EDOUBLE_OBJECT;
		else eDataType = EcorePackage.Literals.EJAVA_OBJECT;

		return eDataType;
	}
	
	/**
	 * @param classHandler
	 * @return the cached EClass representing the specified non-plain java type,
	 * or null if the class handler is null
	 */
	private static EClass toEClass(ClassHandler classHandler) {
		if ( classHandler == null ) return null;
		if ( classHandler.isPlain() ) throw new IllegalArgumentException("plain types must become EDataTypes");
		EClass eClass = eClassCache.get(classHandler);
		
		if (eClass == null) {
			eClass = new LazyFeatureEClass(classHandler);
			// Stored before name, package and supertypes are set, so a nested toEClass call for
			// the same handler returns this instance instead of building a second one.
			eClassCache.put(classHandler, eClass);
			eClass.setName(classHandler.getSimpleName());
			eClass.setInterface(classHandler.isInterface());
			eClass.setAbstract(classHandler.isAbstract());
			EPackage epack = getEPackage(classHandler.getPackage());
			epack.getEClassifiers().add(eClass);

			// Each superclass is converted recursively and must be non-plain, or toEClass throws
			// IllegalArgumentException.
			Iterator i = classHandler.iteratorOfSuperClasses();
			while (i.hasNext()) {
				ClassHandler next = (ClassHandler) i.next();
				EClass superEClass = toEClass(next);
				eClass.getESuperTypes().add(superEClass);
			}
			
		}
		
		return eClass;
	}

	/**
	 * Runs once per LazyFeatureEClass, when its feature list is first created. Only declared
	 * fields are visited; inherited ones arrive through the supertypes toEClass already linked.
	 */
	private static void populateFeatures(LazyFeatureEClass lfe) {
		Iterator fields = lfe.classHandler.iteratorOfDeclaredFields();
		while (fields.hasNext()) {
			FieldHandler fh = (FieldHandler) fields.next();

			ClassHandler ch = fh.getType();
			if ( ch == null) {
				// assume the fields exposes a declared java.lang.Object
				LOGGER.info("assuming return type java.lang.Object for "+fh+" - "+"unknown return type");
				FeatureAccessModule ram;
				try {
					ram = lfe.classHandler.getFeatureAccessModule();
					ch = ram.getClassHandler(java.lang.Object.class.getName());
				} catch (ClassNotFoundException e) {
					throw new RuntimeException("Classloader problems?", e);
				}
				
			
			}
					
				
				if (!fh.isStatic()) {
					EStructuralFeature feature = lfe.getEStructuralFeature(fh
							.getName());
					// getEStructuralFeature searches all features, inherited ones included, so a
					// field whose name is already taken is not recreated and only its changeable
					// flag is set below.
					if (feature == null) {
						// construct a new EReference or EAttribute
						if ( !ch.isPlain() ) {
							EReference ref = EcoreFactory.eINSTANCE
									.createEReference();

							feature = ref;
	
							if ( fh instanceof ReferenceHandler ) {
								ReferenceHandler rfh = (ReferenceHandler)fh;
								try {
									// Composition and aggregation both make the reference a
									// containment; any other adornment sets it to non-containment.
									ref.setContainment(rfh.getAdornment()==Adornment.COMPOSITION||rfh.getAdornment()==Adornment.AGGREGATION);
								} catch ( UnsupportedOperationException e ) {
									// no adornment available - keep the default containment
								}
							}
						} else {
							EAttribute attr = EcoreFactory.eINSTANCE
								.createEAttribute();
						 
							feature = attr;
						}

						feature.setName(fh.getName());

						// route feature access through the object's dynamicGet/dynamicSet
						((EStructuralFeature.Internal) feature)
								.setSettingDelegate( settingDelegate);

						// null if there is no info
						Boolean etr = fh.isTransient();
						if ( etr != null )feature.setTransient( etr );
						
						// Plain fields get upper bound 1; qualified and collection fields get -1,
						// EMF's unbounded. A handler of any other kind keeps EMF's default bound
						// of 1.
						if ( fh instanceof PlainFieldHandler ) {
							feature.setUpperBound(1);
						} else if ( fh instanceof QualifiedFieldHandler ) {
							feature
							.setUpperBound(-1);
							
						} else if ( fh instanceof CollectionFieldHandler ) {
							feature
							.setUpperBound(-1);
						} else if ( fh instanceof UnsupportedQualifiedFieldHandler) {
							feature
							.setUpperBound(-1);
							LOGGER.warning	("ignoring feature "+fh+" - "+"qualified field unsupported");
							// The feature is dropped: it is never typed, added to the EClass or
							// marked changeable.
							continue;
						}
						
						// Plain types map through the simple-name table; others go through
						// toEClass, which may create the field type's EClass and EPackage at this
						// point.
						if ( ch.isPlain() )
							feature.setEType(toEDataType(ch));
						else	
							feature.setEType(toEClass(ch));
							
						
						lfe.getEStructuralFeatures().add(feature);
					}

					// initialize the derived attribute and reference lists
					lfe.getEAllAttributes();
					lfe.getEAllReferences();

					// Runs for reused features as well, so a field sharing its name with an
					// inherited feature resets that feature's changeable flag.
					feature.setChangeable(!fh.isReadOnly());
				}
			}
	}

	/**
	 * Derives the package identity from the dotted name. For a.b.c.d the first two segments
	 * reversed form the http host b.a, the middle segments form the path c/, d becomes the name
	 * and the whole a.b.c.d the nsPrefix; for a.b.c the path is empty. For a.b the host is a and b
	 * is name and prefix. A single segment a, or the default package, uses the rootpackage host
	 * with name and prefix a or empty.
	 */
	private static EPackage getEPackage(String packageName) {
		EPackage epack = ePackageRegistry.get(packageName);
		if ( epack == null ) {
			epack = EcoreFactory.eINSTANCE.createEPackage();
			ePackageRegistry.put(packageName, epack);

			
			StringTokenizer st = new StringTokenizer(packageName,".");
			if ( st.hasMoreTokens() ) {// e.g. "org.example.foo.bar"
				String token1 = st.nextToken();
				if ( st.hasMoreTokens() ) {
					String token2 = st.nextToken();
					if ( st.hasMoreTokens() ) {
						StringBuilder sb = new StringBuilder();
						sb.append("http://").
						append(token2).append(".").append(token1).append("/");
						while ( st.hasMoreTokens() ) {
							String token = st.nextToken();
							if ( st.hasMoreTokens() ) {
								sb.append(token).append("/");
							} else {
								epack.setName(token);
								epack.setNsPrefix(packageName);
							}
						}
						epack.setNsURI(sb.toString());
					} else {
						epack.setNsURI("http://"+token1+"/");
						epack.setName(token2);
						epack.setNsPrefix(token2);
					}
				} else {
					epack.setNsURI("http://rootpackage/");
					epack.setName(token1);
					epack.setNsPrefix(token1);
				}
			} else { // default package
				epack.setNsURI("http://rootpackage/");
				epack.setName("");
				epack.setNsPrefix("");
			}
			
		}
		
		return epack;
	}

	protected DelegatingEObject(ClassHandler classHandler, Object delegate) {
		// The EClass is built or fetched before any field is assigned; a plain handler makes
		// toEClass throw, which is why wrapValue never wraps plain values.
		super(toEClass(classHandler));
		this.classHandler = classHandler;
		this.delegate = delegate;
	}

	@Override
	public Object dynamicGet(int dynamicFeatureID) {
		FieldHandler fh = getFieldHandler(dynamicFeatureID);
		
		// Single values are read from the delegate on every call and wrapped; a single-valued
		// handler that is not a PlainFieldHandler cannot be read.
		if ( !(fh instanceof CollectionFieldHandler ) 
			&& !( fh instanceof QualifiedFieldHandler ) ) {
			if ( fh instanceof PlainFieldHandler ) {
				Object delegate = fh.read(this.delegate);
				return wrapValue(delegate);			
			} 
			throw new UnsupportedOperationException("reading "+fh);
			
		} 
			// multi-valued features are kept as a list backed by the field
			EList list = (EList)super.dynamicGet(dynamicFeatureID);
			// The list lives in the inherited dynamic slot, reached through super so it bypasses
			// this class's dynamicSet, which writes to the delegate and refuses collection fields;
			// it is created once and returned on later calls.
			if ( list == null ){
				list = new FieldEList(this,fh);
				super.dynamicSet(dynamicFeatureID, list);
			}
			
			return list;
		
		
	}

	/**
	 * Wraps a non-plain value into an EObject.
	 * @param value
	 * @return the wrapping EObject, or the value itself if it is null or of a plain type
	 */
	public Object wrapValue(Object value) {
        if ( value == null ) return null;
   		try {
			ClassHandler classHandler = this.classHandler.getFeatureAccessModule().getClassHandler(value);
			// Plain values are returned unwrapped; others go through wrap, so one delegate yields
			// one wrapper while that wrapper is reachable. A ClassNotFoundException from the
			// lookup is rethrown unchecked.
			if ( classHandler.isPlain() )return value;
			return wrap(value, classHandler);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Classloader errors?", e);
		}
	}

	private FieldHandler getFieldHandler(int dynamicFeatureID) {
		// The ID indexes the EClass's full feature list, supertypes included; the field is then
		// found on the handler by the feature's name, and an unknown name becomes
		// UnsupportedOperationException.
		EStructuralFeature feature = eClass.getEStructuralFeature(dynamicFeatureID);
		try {
			return classHandler.getField(feature.getName());
		} catch (NoSuchFieldException e) {
			throw new UnsupportedOperationException
			("unknonwn field "+feature.getName(),e);
		}
	}

	@Override
	public void dynamicSet(int dynamicFeatureID, Object value) {
		FieldHandler fh = getFieldHandler(dynamicFeatureID);
		// Collection fields are refused because dynamicGet keeps their FieldEList in the object's
		// own slot.
		if ( fh instanceof CollectionFieldHandler ) {
			throw new UnsupportedOperationException("cannot change collection implementation");
		}
		fh.alter(delegate,null,null,value);
	}

	@Override
	public void dynamicUnset(int dynamicFeatureID) {
		// unsetting writes null to the delegate's field
		dynamicSet(dynamicFeatureID,null);
	}

	public Object getDelegate() {
		return delegate;
	}

	/**
	 * Weak cache key that matches only the very same delegate, whatever its equals and hashCode say.
	 */
	static class IdentityKey extends WeakReference<Object> {
		/**
		 * Fixed at construction, so the key keeps hashing to the same bucket after its referent is
		 * cleared and can still be removed.
		 */
		private final int hash;

		private IdentityKey(Object delegate, ReferenceQueue<Object> queue) {
			super(delegate, queue);
			this.hash = System.identityHashCode(delegate);
		}

		/**
		 * Removes the entries whose delegate was collected, then returns the key for the delegate.
		 */
		static IdentityKey expunge(Map<Object, ?> cache, ReferenceQueue<Object> queue, Object delegate) {
			// Each polled object is a cleared key that equals only itself, so remove drops exactly
			// its entry. Keys made only for a lookup reach the queue too, and removing them
			// changes nothing.
			for (Object collected = queue.poll(); collected != null; collected = queue.poll()) {
				cache.remove(collected);
			}
			return new IdentityKey(delegate, queue);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object other) {
			// A cleared key equals only itself, so it can still be removed.
			return other == this || other instanceof IdentityKey && get() != null
					&& get() == ((IdentityKey) other).get();
		}
	}

	/**
	 * Keeps the handler so populateFeatures can read its fields when the features are first
	 * requested.
	 */
	private static class LazyFeatureEClass extends EClassImpl {
		private final ClassHandler classHandler;

		public LazyFeatureEClass(ClassHandler classHandler) {
			this.classHandler = classHandler;
		}

		@Override
		public EList<EStructuralFeature> getEStructuralFeatures() {
			if (eStructuralFeatures == null) {
				// initialize the feature list first, then populate it
				super.getEStructuralFeatures();
				populateFeatures(this);
			}
			return super.getEStructuralFeatures();
		}
	}

	private static class DynamicSettingDelegate implements EStructuralFeature.Internal.SettingDelegate {

		public EStructuralFeature.Setting dynamicSetting(InternalEObject owner,
				EStructuralFeature.Internal.DynamicValueHolder settings, int dynamicFeatureID) {
			throw new UnsupportedOperationException();
		}

		public Object dynamicGet(InternalEObject owner,
				EStructuralFeature.Internal.DynamicValueHolder settings, int dynamicFeatureID,
				boolean resolve, boolean coreType) {
			return settings.dynamicGet(dynamicFeatureID);
		}

		public void dynamicSet(InternalEObject owner,
				EStructuralFeature.Internal.DynamicValueHolder settings, int dynamicFeatureID, Object value) {
			settings.dynamicSet(dynamicFeatureID, value);
		}

		public boolean dynamicIsSet(InternalEObject owner,
				EStructuralFeature.Internal.DynamicValueHolder settings, int dynamicFeatureID) {
			// Every feature reports as set, whatever its value.
			return true;
		}

		public void dynamicUnset(InternalEObject owner,
				EStructuralFeature.Internal.DynamicValueHolder settings, int dynamicFeatureID) {
			settings.dynamicUnset(dynamicFeatureID);
		}

		public NotificationChain dynamicInverseAdd(InternalEObject owner,
				EStructuralFeature.Internal.DynamicValueHolder settings, int dynamicFeatureID,
				InternalEObject otherEnd, NotificationChain notifications) {
			throw new UnsupportedOperationException();
		}

		public NotificationChain dynamicInverseRemove(InternalEObject owner,
				EStructuralFeature.Internal.DynamicValueHolder settings, int dynamicFeatureID,
				InternalEObject otherEnd, NotificationChain notifications) {
			throw new UnsupportedOperationException();
		}
	}

	public String toString() {
		return "EObject(" + delegate.toString() + ")";
	}

	@Override
	public EStructuralFeature eContainingFeature() {
		// The first PARENT reference with a non-null value decides. Its associated reference is
		// looked up by name on the parent's EClass. An object with no such parent falls back to the
		// inherited feature, as eInternalContainer does, and any failure while reading is rethrown
		// unchecked.
		Iterator fields = classHandler.iteratorOfFields();
		while ( fields.hasNext() ) {
			FieldHandler fh = (FieldHandler)fields.next();
			if ( fh instanceof ReferenceHandler ) {
				ReferenceHandler rh = (ReferenceHandler)fh;
				if ( rh.getAdornment() == Adornment.PARENT ) {
					
					try {
						Object parent = rh.read(delegate);
						if ( parent == null ) continue;
						EObject parentE = (EObject)wrapValue(parent);
						
						// The parent's EClass is searched for the feature named like the
						// associated reference; EMF returns null when none has that name.
						return parentE.eClass().getEStructuralFeature(rh.getAssociatedReference().getName());
						
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}			
		}
		return super.eContainingFeature(); 
	}

	@Override
	public InternalEObject eInternalContainer() {
		Iterator fields = classHandler.iteratorOfFields();
		while ( fields.hasNext() ) {
			FieldHandler fh = (FieldHandler)fields.next();
			if ( fh instanceof ReferenceHandler ) {
				ReferenceHandler rh = (ReferenceHandler)fh;
				if ( rh.getAdornment() == Adornment.PARENT ) {
					
					try {
						Object parent = rh.read(delegate);
						if ( parent == null ) continue;
						// wrapValue is virtual, so a CachingEObject gets its container from the
						// caching wrappers; the cast holds for either wrapper class.
						return (DelegatingEObject)wrapValue(parent);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}			
		}
		
		// No PARENT field holds a value, so EMF's own stored container is used.
		return super.eInternalContainer();
	}
	
}
