/*
 * Colors and highlights diagram elements whose UML model element has public visibility. Only
 * decoratable elements are considered. matches looks up the model element through the editor's
 * element mapper and compares its visibility with PUBLIC_LITERAL, so an element with no visibility
 * set is not matched. Every match gets the same decoration context, which the constructor builds
 * once.
 */
package com.velmetia.obf.filters;

import com.velmetia.diagrams.DiagramsFactory;
import com.velmetia.diagrams.DecoratableElement;
import com.velmetia.diagrams.DecorationContext;
import com.velmetia.diagrams.DiagramElement2;
import com.velmetia.diagrams.util.UtilFactory;
import com.velmetia.diagrams.util.RgbColor;

import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.VisibilityKind;

/**
 * Marks public model elements with a green color.
 */
public final class ColorPublicMembersFilter extends DiagramFilter {

	public static final String ID = "com.velmetia.diagrams.editor.filter.colorpublicmembers"; //$NON-NLS-1$

	/**
	 * Built once per filter instance and returned unchanged by getStyle, so a change to it shows
	 * on every matched element.
	 */
	private final DecorationContext style = DiagramsFactory.eINSTANCE.createDecorationContext();

	public ColorPublicMembersFilter() {
		super(ID);

		// Red 0, green 255 and blue 0 give pure green.
		RgbColor color = UtilFactory.eINSTANCE.createRgbColor();
		color.setBlue(0);
		color.setGreen(255);
		color.setRed(0);
		style.setColor(color);
		style.setHighlighted(true);
	}

	@Override
	protected boolean accepts(DiagramElement2 element) {
		return element instanceof DecoratableElement;
	}

	@Override
	protected boolean matches(DiagramElement2 element) {
		Object umlElement = getEditor().getElementMapper()
				.getModelElement(element);
		if (umlElement instanceof NamedElement) {
			if (((NamedElement) umlElement).getVisibility() == VisibilityKind.PUBLIC_LITERAL) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected DecorationContext getStyle() {
		return style;
	}

	@Override
	protected String getNamespace() {
		return "http://ns.vendor.example/umllab/visual-filters/colorpublicmembers"; //$NON-NLS-1$
	}

	@Override
	protected String getCommandId() {
		return ID;
	}

}
