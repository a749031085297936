/*
 * Informal text note: an ink element with one more string attribute, text, at feature ID 10, on
 * top of the inherited features 7 to 9. Its reflective methods handle only ID 10 and pass every
 * other ID to AbstractInkElement, which handles the parts, associated part and source.
 */
package com.velmetia.obf.io;

import com.velmetia.diagrams.ink.InkNote;
import com.velmetia.diagrams.ink.InkPackage;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * Represents in-diagram informal text notes.
 */
public class InkText extends AbstractInkElement implements InkNote {
	/**
	 * The default value of the '{@link #getText() <em>Text</em>}' attribute.
	 * @see #getText()
	 */
	protected static final String DEFAULT_TEXT = null;

	/**
	 * The cached value of the '{@link #getText() <em>Text</em>}' attribute.
	 * @see #getText()
	 */
	protected String text = DEFAULT_TEXT;

	/**
	 * Instances are created by the factory.
	 */
	protected InkText() {
	}

	/**
	 * @return {@link InkPackage.Literals#HANDWRITING_CLASS}.
	 */
	@Override
	protected EClass eStaticClass() {
		// The reflective switches in this class route ID 10 to text, so HANDWRITING_CLASS must
		// declare text at that ID.
		return InkPackage.Literals.HANDWRITING_CLASS;
	}

	@Override
	public String getText() {
		return text;
	}
	
	@Override
	public void setText(String newText) {
		String oldText = text;
		text = newText;
		// A notification object is built only when adapters are listening. The stored value
		// changes either way.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 10, oldText, text));
	}
	
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
		case 10:
			return getText();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
		case 10:
			setText((String)newValue);
			return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
		case 10:
			setText(DEFAULT_TEXT);
			return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
		case 10:
			// The default is null, so this is true exactly when text is non-null. An empty string
			// also counts as set.
			return DEFAULT_TEXT == null ? text != null : !DEFAULT_TEXT.equals(text);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		// The parent's output, including associatedPart, comes first and the text is appended
		// after it.
		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (text: ");
		result.append(text);
		result.append(')');
		return result.toString();
	}
} // InkText
