package com.velmetia.codelayout.layoutstore.impl;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LineSeparator;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.NodeRef;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceFile;
import java.util.Collection;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * The code details of one generated file: its layout elements, the model element it was generated for, its name and line separator.
 */
public class LayoutFileImpl extends AbstractLayoutStoreRef implements SourceFile {

	protected LayoutFileImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return LayoutStorePackage.Literals.SECTION;
	}

	protected EList<NodeRef> entries;

	public EList<NodeRef> getEntries() {
		if (entries == null) {
			entries = new EObjectContainmentEList<NodeRef>(NodeRef.class, this, 1);
		}
		return entries;
	}

	protected EObject target;

	public EObject getTarget() {
		if (target != null && target.eIsProxy()) {
			InternalEObject oldTarget = (InternalEObject)target;
			target = eResolveProxy(oldTarget);
			if (target != oldTarget) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, LayoutStorePackage.SECTION__TARGET, oldTarget, target));
			}
		}
		return target;
	}

	public EObject basicGetTarget() {
		return target;
	}

	public void setTarget(EObject newTarget) {
		EObject oldTarget = target;
		target = newTarget;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.SECTION__TARGET, oldTarget, target));
	}

	protected static final String FILENAME_EDEFAULT = null;

	protected String fileName = FILENAME_EDEFAULT;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String newFileName) {
		String oldFileName = fileName;
		fileName = newFileName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.SECTION__FILE_NAME, oldFileName, fileName));
	}

	protected static final LineSeparator LINEENDING_EDEFAULT = LineSeparator.UNKNOWN;

	protected LineSeparator lineEnding = LINEENDING_EDEFAULT;

	public LineSeparator getLineEnding() {
		return lineEnding;
	}

	public void setLineEnding(LineSeparator newLineEnding) {
		LineSeparator oldLineEnding = lineEnding;
		lineEnding = newLineEnding;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.SECTION__LINE_ENDING, oldLineEnding, lineEnding));
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case LayoutStorePackage.SECTION__ENTRIES:
				return ((InternalEList<?>)getEntries()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case LayoutStorePackage.SECTION__ENTRIES:
				return getEntries();
			case LayoutStorePackage.SECTION__TARGET:
				if (resolve) return getTarget();
				return basicGetTarget();
			case LayoutStorePackage.SECTION__FILE_NAME:
				return getFileName();
			case LayoutStorePackage.SECTION__LINE_ENDING:
				return getLineEnding();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case LayoutStorePackage.SECTION__ENTRIES:
				getEntries().clear();
				getEntries().addAll((Collection<? extends NodeRef>)newValue);
				return;
			case LayoutStorePackage.SECTION__TARGET:
				setTarget((EObject)newValue);
				return;
			case LayoutStorePackage.SECTION__FILE_NAME:
				setFileName((String)newValue);
				return;
			case LayoutStorePackage.SECTION__LINE_ENDING:
				setLineEnding((LineSeparator)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case LayoutStorePackage.SECTION__ENTRIES:
				getEntries().clear();
				return;
			case LayoutStorePackage.SECTION__TARGET:
				setTarget((EObject)null);
				return;
			case LayoutStorePackage.SECTION__FILE_NAME:
				setFileName(FILENAME_EDEFAULT);
				return;
			case LayoutStorePackage.SECTION__LINE_ENDING:
				setLineEnding(LINEENDING_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case LayoutStorePackage.SECTION__ENTRIES:
				return entries != null && !entries.isEmpty();
			case LayoutStorePackage.SECTION__TARGET:
				return target != null;
			case LayoutStorePackage.SECTION__FILE_NAME:
				return FILENAME_EDEFAULT == null ? fileName != null : !FILENAME_EDEFAULT.equals(fileName);
			case LayoutStorePackage.SECTION__LINE_ENDING:
				return LINEENDING_EDEFAULT == null ? lineEnding != null : !LINEENDING_EDEFAULT.equals(lineEnding);
		}
		return super.eIsSet(featureID);
	}
}
