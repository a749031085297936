/*
 * Holds location data for an EMF object whose static class is the TABLE literal: three String
 * features (fileName, className, name) and one int feature, start. Each setter updates its field
 * and, when listeners need it, sends a SET notification with the old and new values; the
 * reflective eGet, eSet, eUnset and eIsSet switches map the four TABLE feature IDs onto these
 * accessors and pass every other ID to LayoutNodeImpl. toString shows only the name when one is
 * set.
 */
package com.velmetia.codelayout.layoutstore.impl;

import com.velmetia.codegen.roundtrip.codelayout.layoutStore.LayoutStorePackage;
import com.velmetia.codegen.roundtrip.codelayout.layoutStore.SourceRefElement;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

public class SourceRef extends LayoutNodeImpl implements SourceRefElement {
	
	/**
	 * The default file name.
	 */
	protected static final String FILE_NAME_EDEFAULT = null;
	/**
	 * The file name.
	 */
	protected String fileName = FILE_NAME_EDEFAULT;
	/**
	 * The default class name.
	 */
	protected static final String CLASS_NAME_EDEFAULT = null;
	/**
	 * The class name.
	 */
	protected String className = CLASS_NAME_EDEFAULT;
	/**
	 * The default name.
	 */
	protected static final String NAME_EDEFAULT = null;
	/**
	 * The name.
	 */
	protected String name = NAME_EDEFAULT;
	/**
	 * The default start.
	 */
	protected static final int START_EDEFAULT = 0;
	/**
	 * The start.
	 */
	protected int start = START_EDEFAULT;
	

	protected SourceRef() {
		super();
	}
	
	protected EClass eStaticClass() {
		return LayoutStorePackage.Literals.TABLE;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String newFileName) {
		// Capturing the old value first lets the notification report the change, for example from
		// null to "Foo.java".
		String oldFileName = fileName;
		fileName = newFileName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.TABLE__FILE_NAME, oldFileName, fileName));
	}
	
	public String getClassName() {
		return className;
	}
	
	public void setClassName(String newClassName) {
		String oldClassName = className;
		className = newClassName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.TABLE__CLASS_NAME, oldClassName, className));
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String newName) {
		String oldName = name;
		name = newName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.TABLE__NAME, oldName, name));
	}
	
	public int getStart() {
		return start;
	}
	
	public void setStart(int newStart) {
		// Start is a plain int, so it can never be null; any value, negative ones included, is
		// stored as given.
		int oldStart = start;
		start = newStart;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, LayoutStorePackage.TABLE__START, oldStart, start));
	}
	
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case LayoutStorePackage.TABLE__FILE_NAME:
				return getFileName();
			case LayoutStorePackage.TABLE__CLASS_NAME:
				return getClassName();
			case LayoutStorePackage.TABLE__NAME:
				return getName();
			case LayoutStorePackage.TABLE__START:
				// The int is autoboxed to an Integer for the reflective Object return.
				return getStart();
		}
		return super.eGet(featureID, resolve, coreType);
	}
	
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case LayoutStorePackage.TABLE__FILE_NAME:
				setFileName((String)newValue);
				return;
			case LayoutStorePackage.TABLE__CLASS_NAME:
				setClassName((String)newValue);
				return;
			case LayoutStorePackage.TABLE__NAME:
				setName((String)newValue);
				return;
			case LayoutStorePackage.TABLE__START:
				// The value must be an Integer: null fails on unboxing with NullPointerException,
				// and any other type fails the cast.
				setStart((Integer)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}
	
	public void eUnset(int featureID) {
		switch (featureID) {
			// Each reset runs through its setter so listeners are notified, restoring null for the
			// strings and 0 for start.
			case LayoutStorePackage.TABLE__FILE_NAME:
				setFileName(FILE_NAME_EDEFAULT);
				return;
			case LayoutStorePackage.TABLE__CLASS_NAME:
				setClassName(CLASS_NAME_EDEFAULT);
				return;
			case LayoutStorePackage.TABLE__NAME:
				setName(NAME_EDEFAULT);
				return;
			case LayoutStorePackage.TABLE__START:
				setStart(START_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}
	
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case LayoutStorePackage.TABLE__FILE_NAME:
				// Since each String default is null, a String feature counts as set exactly when
				// it is non-null, empty string included.
				return FILE_NAME_EDEFAULT == null ? fileName != null : !FILE_NAME_EDEFAULT.equals(fileName);
			case LayoutStorePackage.TABLE__CLASS_NAME:
				return CLASS_NAME_EDEFAULT == null ? className != null : !CLASS_NAME_EDEFAULT.equals(className);
			case LayoutStorePackage.TABLE__NAME:
				return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
			case LayoutStorePackage.TABLE__START:
				// Start counts as set only when non-zero, so setStart(0) looks the same as never
				// setting it.
				return start != START_EDEFAULT;
		}
		return super.eIsSet(featureID);
	}
	
	public String toString() {
		// A proxy is described by the superclass alone, before any name is consulted.
		if (eIsProxy()) return super.toString();
		
		// Unlike the sibling classes, this returns only the name, falling back to the default
		// description while no name is set.
		return getName() != null ? getName() : super.toString();
	}

}
