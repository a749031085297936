package com.velmetia.diagrams.filters;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;

/**
 * Diagram filter which is responsible for hiding all stereotype applications in a diagram.
 */
public class HideStereotypeFilter extends DiagramFilter {
	
	/** The filters unique ID. **/
	public static final String HIDE_STEREOTYPE_ID = "com.velmetia.diagrams.editor.filter.hideStereotypeApplications"; //$NON-NLS-1$
	
	/**
	 * This filter never selects nodes and supplies no overrides, so computeView ignores it. Its
	 * only effect is the active state persisted under its annotation source.
	 */
	public HideStereotypeFilter() {
		super(HIDE_STEREOTYPE_ID);
	}
	
	@Override
	protected boolean filtersNode(DiagramObject node) {
		return false;
	}
	
	@Override
	protected boolean filtersElement(DiagramObject element) {
		return false;
	}
	
	@Override
	protected VisualStyle getVisualOverrides() {
		return null;
	}
	
	@Override
	protected String getAnnotationSource() {
		return "http://ns.ixveza.de/umllab/visual-filters/stereotypeapplications"; //$NON-NLS-1$
	}
	
	@Override
	protected String getCommandId() {
		return HIDE_STEREOTYPE_ID;
	}
}
