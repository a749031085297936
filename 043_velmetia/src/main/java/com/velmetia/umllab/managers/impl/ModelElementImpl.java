package com.velmetia.umllab.managers.impl;

import com.velmetia.umllab.managers.ManagersFactory;
import com.velmetia.umllab.managers.ManagersPackage;
import com.velmetia.umllab.managers.ModelType;
import com.velmetia.umllab.managers.ModelReference;

import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Model Reference</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.velmetia.umllab.managers.impl.ModelElementImpl#getModelKind <em>Model Kind</em>}</li>
 *   <li>{@link com.velmetia.umllab.managers.impl.ModelElementImpl#getName <em>Name</em>}</li>
 *   <li>{@link com.velmetia.umllab.managers.impl.ModelElementImpl#getUid <em>Uid</em>}</li>
 *   <li>{@link com.velmetia.umllab.managers.impl.ModelElementImpl#getUri <em>Uri</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public class ModelElementImpl extends EObjectImpl implements ModelReference {
	/**
	 * The default value of the '{@link #getModelKind() <em>Model Kind</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getModelKind()
	 * @generated
	 * @ordered
	 */
	protected static final ModelType DEFAULT_MODEL_KIND = ModelType.MODEL;

	/**
	 * The cached value of the '{@link #getModelKind() <em>Model Kind</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getModelKind()
	 * @generated
	 * @ordered
	 */
	protected ModelType modelKind = DEFAULT_MODEL_KIND;

	/**
	 * The default value of the '{@link #getName() <em>Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getName()
	 * @generated
	 * @ordered
	 */
	protected static final String NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getName() <em>Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getName()
	 * @generated
	 * @ordered
	 */
	protected String name = NAME_EDEFAULT;

	/**
	 * The default value of the '{@link #getUid() <em>Uid</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getUid()
	 * @generated
	 * @ordered
	 */
	protected static final String UID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getUid() <em>Uid</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getUid()
	 * @generated
	 * @ordered
	 */
	protected String uid = UID_EDEFAULT;

	/**
	 * The default value of the '{@link #getUri() <em>Uri</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getUri()
	 * @generated
	 * @ordered
	 */
	protected static final URI LOCATION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getUri() <em>Uri</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getUri()
	 * @generated
	 * @ordered
	 */
	protected URI location = LOCATION_EDEFAULT;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected ModelElementImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return ManagersPackage.Literals.MODEL_REFERENCE;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public ModelType getModelKind() {
		return modelKind;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setModelKind(ModelType newModelKind) {
		ModelType oldModelKind = modelKind;
		modelKind = newModelKind == null ? DEFAULT_MODEL_KIND : newModelKind;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldModelKind, modelKind));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getName() {
		return name;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setName(String newName) {
		String oldName = name;
		name = newName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, oldName, name));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setUid(String newUid) {
		String oldUid = uid;
		uid = newUid;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2, oldUid, uid));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public URI getUri() {
		return location;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setLocation(URI newLocation) {
		URI oldLocation = location;
		location = newLocation;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3, oldLocation, location));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean equalsContent(ModelReference other) {
		if( other.getModelKind() != null && other.getModelKind() != modelKind)return false;
		if( other.getUri() != null && ! other.getUri().equals(getUri()))return false;
		if( other.getUid() != null && ! other.getUid().equals(getUid()))return false;
		if( other.getName() != null && ! other.getName().equals(getName()))return false;
		return true;
	}
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	public ModelReference copyElement() {
		return (ModelReference) EcoreUtil.copy(this);
	}
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void copyValuesFrom(ModelReference newValues) {
		for( Iterator i = ManagersPackage.Literals.MODEL_REFERENCE.getEAllAttributes().iterator(); i.hasNext();){
			EAttribute att =  (EAttribute)i.next();
			if( att.isChangeable() && !att.isDerived()){
				this.eSet( att, newValues.eGet(att));
			}
		}
	}
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @not-generated
	 */
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				return getModelKind();
			case 1:
				return getName();
			case 2:
				return getUid();
			case 3:
				return getUri();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				setModelKind((ModelType)newValue);
				return;
			case 1:
				setName((String)newValue);
				return;
			case 2:
				setUid((String)newValue);
				return;
			case 3:
				setLocation((URI)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				setModelKind(DEFAULT_MODEL_KIND);
				return;
			case 1:
				setName(NAME_EDEFAULT);
				return;
			case 2:
				setUid(UID_EDEFAULT);
				return;
			case 3:
				setLocation(LOCATION_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				return modelKind != DEFAULT_MODEL_KIND;
			case 1:
				return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
			case 2:
				return UID_EDEFAULT == null ? uid != null : !UID_EDEFAULT.equals(uid);
			case 3:
				return LOCATION_EDEFAULT == null ? location != null : !LOCATION_EDEFAULT.equals(location);
		}
		return super.eIsSet(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (modelKind: ");
		result.append(modelKind);
		result.append(", name: ");
		result.append(name);
		result.append(", uid: ");
		result.append(uid);
		result.append(", location: ");
		result.append(location);
		result.append(')');
		return result.toString();
	}

	public static class ReadOnlyModelElement extends ModelElementImpl{
		public ReadOnlyModelElement(){
			super();
		}
		public ReadOnlyModelElement(ModelType kind, String name, String uid, URI location){
			initModelKind(kind);
			initName(name);
			initUid(uid);
			initLocation(location);
		}
		public void setLocation(URI newLocation) {
			throw new UnsupportedOperationException();
		}
		/**
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		public void setModelKind(ModelType newModelKind) {
			throw new UnsupportedOperationException();
		}
		/**
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		public void setName(String newName) {
			throw new UnsupportedOperationException();
		}
		/**
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
		public void setUid(String newUid) {
			throw new UnsupportedOperationException();
		}
		protected void initLocation( URI location){
			super.setLocation(location);
		}
		protected void initModelKind(ModelType kind){
			super.setModelKind(kind);
		}
		protected void initName(String name){
			super.setName(name);
		}
		protected void initUid(String uid){
			super.setUid(uid);
		}
		
	}
	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public static ModelReference createWithLocation( URI uri){
		ModelReference aReference = ManagersFactory.eINSTANCE
		.createModelReference();
		aReference.setLocation(uri);
		return aReference;
	
	}
	public static ModelReference createFromFile( IFile file){
		URI uri = URI.createPlatformResourceURI(file.getFullPath().toString(), true);
		return createWithLocation(uri);
	
	}
} //ModelElementImpl
