/*
 * NodeOwner that groups a list of LayoutItems and carries an enabled flag that can be read and
 * set.
 */
package com.velmetia.codegen.roundtrip.codelayout.layoutStore;

import org.eclipse.emf.common.util.EList;

public interface GroupEntry extends NodeOwner {
	
	EList<LayoutItem> getItems();


	boolean isEnabled();
	

	void setEnabled(boolean value);

}
