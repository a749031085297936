package com.velmetia.obf.viewers;

import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.eclipse.uml2.uml.Element;

/**
 * Labels each object by the element it stands for, as toElement gives it.
 */
public abstract class ObjectLabelProvider extends com.velmetia.obf.labelprovider.ElementLabelProvider {

	protected abstract Element toElement(Object element);

	@Override
	public void update(ViewerCell cell) {
		// An object standing for another element gets that element's label here; the superclass
		// then leaves the cell, as it has text.
		Element element = toElement(cell.getElement());
		if (element != cell.getElement()) {
			cell.setText(getText(element));
			cell.setImage(getImage(element));
		}
		super.update(cell);
	}

	@Override
	public String getText(Object element) {
		return super.getText(toElement(element));
	}

	@Override
	public Image getImage(Object element) {
		return super.getImage(toElement(element));
	}
}
