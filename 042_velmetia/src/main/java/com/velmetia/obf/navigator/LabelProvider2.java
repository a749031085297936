package com.velmetia.obf.navigator;

import com.velmetia.editing.TransactionUtils;
import com.velmetia.emf.util.UmlLabUtil;

import org.eclipse.ui.IMemento;
import org.eclipse.ui.navigator.ICommonContentExtensionSite;
import org.eclipse.ui.navigator.ICommonLabelProvider;

/** Label provider for the default TreeView.
 */
public class LabelProvider2 extends StereotypeLabelProvider implements ICommonLabelProvider {

	public LabelProvider2() {
		// All elements are labelled through the shared editing domain and adapter factory.
		super(TransactionUtils.getEditingDomain(), UmlLabUtil.getInstance().getAdapterFactory(), null, null, null, false);
	}

	public void restoreState(IMemento aMemento) {
		// no state restoration required
	}

	public void saveState(IMemento aMemento) {
		// nothing to save
	}

	/**
	 * Returning null gives the common navigator no one-line description for any element.
	 */
	public String getDescription(Object anElement) {
		return null;
	}

	public void init(ICommonContentExtensionSite aConfig) {
		// Don't need anything now
	}
}
