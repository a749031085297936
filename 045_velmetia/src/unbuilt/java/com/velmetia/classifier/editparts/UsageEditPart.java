package com.velmetia.classifier.editparts;

import org.eclipse.draw2d.Label;

public class UsageEditPart extends DependencyConnectionEditPart {

	/**
	 * Fixed «use» stereotype text, which model name changes never overwrite.
	 */
	@Override
	protected Label createNameLabel() {
		return new Label("\u00abuse\u00bb");
	}
	
	@Override
	protected void refreshNameLabel() {
		//do nothing, this label is static
	}

}
