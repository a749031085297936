package com.velmetia.uml.diagrams.classifier.impl;

import com.velmetia.diagrams.impl.ContainerBase;
import com.velmetia.uml.diagrams.classifier.Classifier2;
import com.velmetia.uml.diagrams.classifier.ClassifierPackage;
import com.velmetia.uml.diagrams.classifier.Dependency;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * An implementation of the model object '<em><b>Dependency</b></em>'.
 */
public class DependencyImpl extends ContainerBase implements Dependency {
	protected static final boolean SUBSTITUTABLE_EDEFAULT = false;

	protected boolean substitutable = SUBSTITUTABLE_EDEFAULT;

	protected Classifier2 supplier;

	protected Classifier2 client;

	protected DependencyImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return ClassifierPackage.Literals.DEPENDENCY;
	}

	@Override
	public boolean isSubstitutable() {
		return substitutable;
	}

	@Override
	public void setSubstitutable(boolean newSubstitutable) {
		boolean oldSubstitutable = substitutable;
		substitutable = newSubstitutable;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 19, oldSubstitutable, substitutable));
	}

	@Override
	public Classifier2 getSupplier() {
		if (supplier != null && supplier.eIsProxy()) {
			InternalEObject oldSupplier = (InternalEObject)supplier;
			supplier = (Classifier2)eResolveProxy(oldSupplier);
			if (supplier != oldSupplier) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 20, oldSupplier, supplier));
			}
		}
		return supplier;
	}

	public Classifier2 basicGetSupplier() {
		return supplier;
	}

	public NotificationChain basicSetSupplier(Classifier2 newSupplier, NotificationChain msgs) {
		Classifier2 oldSupplier = supplier;
		supplier = newSupplier;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 20, oldSupplier, newSupplier);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setSupplier(Classifier2 newSupplier) {
		if (newSupplier != supplier) {
			NotificationChain msgs = null;
			if (supplier != null)
				msgs = ((InternalEObject)supplier).eInverseRemove(this, 33, Classifier2.class, msgs);
			if (newSupplier != null)
				msgs = ((InternalEObject)newSupplier).eInverseAdd(this, 33, Classifier2.class, msgs);
			msgs = basicSetSupplier(newSupplier, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 20, newSupplier, newSupplier));
	}

	@Override
	public Classifier2 getClient() {
		if (client != null && client.eIsProxy()) {
			InternalEObject oldClient = (InternalEObject)client;
			client = (Classifier2)eResolveProxy(oldClient);
			if (client != oldClient) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 21, oldClient, client));
			}
		}
		return client;
	}

	public Classifier2 basicGetClient() {
		return client;
	}

	public NotificationChain basicSetClient(Classifier2 newClient, NotificationChain msgs) {
		Classifier2 oldClient = client;
		client = newClient;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 21, oldClient, newClient);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setClient(Classifier2 newClient) {
		if (newClient != client) {
			NotificationChain msgs = null;
			if (client != null)
				msgs = ((InternalEObject)client).eInverseRemove(this, 32, Classifier2.class, msgs);
			if (newClient != null)
				msgs = ((InternalEObject)newClient).eInverseAdd(this, 32, Classifier2.class, msgs);
			msgs = basicSetClient(newClient, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 21, newClient, newClient));
	}

	@Override
	public NotificationChain eInverseAdd(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 20:
				if (supplier != null)
					msgs = ((InternalEObject)supplier).eInverseRemove(this, 33, Classifier2.class, msgs);
				return basicSetSupplier((Classifier2)otherEnd, msgs);
			case 21:
				if (client != null)
					msgs = ((InternalEObject)client).eInverseRemove(this, 32, Classifier2.class, msgs);
				return basicSetClient((Classifier2)otherEnd, msgs);
		}
		return super.eInverseAdd(otherEnd, featureID, msgs);
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 20:
				return basicSetSupplier(null, msgs);
			case 21:
				return basicSetClient(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 19:
				return isSubstitutable();
			case 20:
				if (resolve) return getSupplier();
				return basicGetSupplier();
			case 21:
				if (resolve) return getClient();
				return basicGetClient();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 19:
				setSubstitutable((Boolean)newValue);
				return;
			case 20:
				setSupplier((Classifier2)newValue);
				return;
			case 21:
				setClient((Classifier2)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 19:
				setSubstitutable(SUBSTITUTABLE_EDEFAULT);
				return;
			case 20:
				setSupplier((Classifier2)null);
				return;
			case 21:
				setClient((Classifier2)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 19:
				return substitutable != SUBSTITUTABLE_EDEFAULT;
			case 20:
				return supplier != null;
			case 21:
				return client != null;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (substitutable: ");
		result.append(substitutable);
		result.append(')');
		return result.toString();
	}

} //DependencyImpl
