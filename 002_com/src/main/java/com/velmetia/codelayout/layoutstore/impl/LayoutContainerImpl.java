package com.velmetia.codelayout.layoutstore.impl;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.CodeLayout;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStore;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceFile;
import java.util.Collection;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * The code details of one model: the root layout node, the layout files and the stamps that tell whether the details still fit the model.
 */
public class LayoutContainerImpl extends EObjectImpl implements LayoutStore {

	protected LayoutContainerImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return LayoutStorePackage.Literals.PAGE;
	}

	protected CodeLayout root;

	public CodeLayout getRoot() {
		return root;
	}

	public NotificationChain basicSetRoot(CodeLayout newRoot, NotificationChain msgs) {
		CodeLayout oldRoot = root;
		root = newRoot;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, LayoutStorePackage.PAGE__ROOT, oldRoot, newRoot);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	public void setRoot(CodeLayout newRoot) {
		if (newRoot != root) {
			NotificationChain msgs = null;
			if (root != null)
				msgs = ((InternalEObject)root).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - LayoutStorePackage.PAGE__ROOT, null, msgs);
			if (newRoot != null)
				msgs = ((InternalEObject)newRoot).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - LayoutStorePackage.PAGE__ROOT, null, msgs);
			msgs = basicSetRoot(newRoot, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.PAGE__ROOT, newRoot, newRoot));
	}

	protected EList<SourceFile> files;

	public EList<SourceFile> getFiles() {
		if (files == null) {
			files = new EObjectContainmentEList<SourceFile>(SourceFile.class, this, 1);
		}
		return files;
	}

	protected static final long TIMESTAMP_EDEFAULT = 0L;

	protected long timestamp = TIMESTAMP_EDEFAULT;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long newTimestamp) {
		long oldTimestamp = timestamp;
		timestamp = newTimestamp;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.PAGE__TIMESTAMP, oldTimestamp, timestamp));
	}

	protected EList<EObject> entries;

	public EList<EObject> getEntries() {
		if (entries == null) {
			entries = new EObjectContainmentEList<EObject>(EObject.class, this, 3);
		}
		return entries;
	}

	protected static final int COUNT_EDEFAULT = 6;

	protected int count = COUNT_EDEFAULT;

	public int getCount() {
		return count;
	}

	public void setCount(int newCount) {
		int oldCount = count;
		count = newCount;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.PAGE__COUNT, oldCount, count));
	}

	protected static final long MODIFIED_EDEFAULT = 0L;

	protected long modified = MODIFIED_EDEFAULT;

	public long getModified() {
		return modified;
	}

	public void setModified(long newModified) {
		long oldModified = modified;
		modified = newModified;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.PAGE__MODIFIED, oldModified, modified));
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case LayoutStorePackage.PAGE__ROOT:
				return basicSetRoot(null, msgs);
			case LayoutStorePackage.PAGE__FILES:
				return ((InternalEList<?>)getFiles()).basicRemove(otherEnd, msgs);
			case LayoutStorePackage.PAGE__ENTRIES:
				return ((InternalEList<?>)getEntries()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case LayoutStorePackage.PAGE__ROOT:
				return getRoot();
			case LayoutStorePackage.PAGE__FILES:
				return getFiles();
			case LayoutStorePackage.PAGE__TIMESTAMP:
				return getTimestamp();
			case LayoutStorePackage.PAGE__ENTRIES:
				return getEntries();
			case LayoutStorePackage.PAGE__COUNT:
				return getCount();
			case LayoutStorePackage.PAGE__MODIFIED:
				return getModified();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case LayoutStorePackage.PAGE__ROOT:
				setRoot((CodeLayout)newValue);
				return;
			case LayoutStorePackage.PAGE__FILES:
				getFiles().clear();
				getFiles().addAll((Collection<? extends SourceFile>)newValue);
				return;
			case LayoutStorePackage.PAGE__TIMESTAMP:
				setTimestamp((Long)newValue);
				return;
			case LayoutStorePackage.PAGE__ENTRIES:
				getEntries().clear();
				getEntries().addAll((Collection<? extends EObject>)newValue);
				return;
			case LayoutStorePackage.PAGE__COUNT:
				setCount((Integer)newValue);
				return;
			case LayoutStorePackage.PAGE__MODIFIED:
				setModified((Long)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case LayoutStorePackage.PAGE__ROOT:
				setRoot((CodeLayout)null);
				return;
			case LayoutStorePackage.PAGE__FILES:
				getFiles().clear();
				return;
			case LayoutStorePackage.PAGE__TIMESTAMP:
				setTimestamp(TIMESTAMP_EDEFAULT);
				return;
			case LayoutStorePackage.PAGE__ENTRIES:
				getEntries().clear();
				return;
			case LayoutStorePackage.PAGE__COUNT:
				setCount(COUNT_EDEFAULT);
				return;
			case LayoutStorePackage.PAGE__MODIFIED:
				setModified(MODIFIED_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case LayoutStorePackage.PAGE__ROOT:
				return root != null;
			case LayoutStorePackage.PAGE__FILES:
				return files != null && !files.isEmpty();
			case LayoutStorePackage.PAGE__TIMESTAMP:
				return timestamp != TIMESTAMP_EDEFAULT;
			case LayoutStorePackage.PAGE__ENTRIES:
				return entries != null && !entries.isEmpty();
			case LayoutStorePackage.PAGE__COUNT:
				return count != COUNT_EDEFAULT;
			case LayoutStorePackage.PAGE__MODIFIED:
				return modified != MODIFIED_EDEFAULT;
		}
		return super.eIsSet(featureID);
	}
}
