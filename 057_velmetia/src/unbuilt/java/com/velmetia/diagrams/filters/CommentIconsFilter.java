/*
 * Decides the comment-icons filter's default activation from the plugin preference store,
 * inverted, while the filter matches no node or element and supplies no style overrides. The
 * filter's saved state lives in a diagram annotation under its own source.
 * DiagramFilter.loadActiveState reads that annotation and calls getDefaultActive only when the
 * annotation is missing.
 */
package com.velmetia.diagrams.filters;

import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

import org.eclipse.jface.preference.IPreferenceStore;

public class CommentIconsFilter extends DiagramFilter {
	
	/** The filters unique ID. **/
	public static final String COMMENTS_FILTER_ID = "com.velmetia.diagrams.editor.filter.comments"; //$NON-NLS-1$
	
	/**
	 * Creates a new comment icon view filter instance.
	 */
	public CommentIconsFilter() {
		super(COMMENTS_FILTER_ID);
	}
	
	@Override
	protected Boolean getDefaultActive() {
		// return as default true if preference "com.velmetia.diagrams.editor.showCommentIcons" is set to false
		IPreferenceStore preferenceStore = DiagramsEditorPlugin.getDefault().getPreferenceStore();
		// The key is checked first because a missing preference falls through to the base default
		// of null, which loadActiveState turns into inactive.
		if (preferenceStore.contains("com.velmetia.diagrams.editor.showCommentIcons")) {
			// The preference is inverted: showing icons set to true gives an inactive filter, and
			// false gives an active one.
			return !preferenceStore.getBoolean("com.velmetia.diagrams.editor.showCommentIcons");
		}
		return super.getDefaultActive();
	}
	
	@Override
	protected boolean filtersNode(DiagramObject model) {
		// Returning false here means FilterManager.computeView never applies this filter's
		// overrides to any node.
		return false;
	}
	
	@Override
	protected boolean filtersElement(DiagramObject model) {
		return false;
	}
	
	@Override
	protected VisualStyle getVisualOverrides() {
		return null;
	}
	
	@Override
	protected String getAnnotationSource() {
		return "http://ns.ixveza.de/umllab/visual-filters/commenticons"; //$NON-NLS-1$
	}
	
	@Override
	protected String getCommandId() {
		// FilterManager.refreshToggleStates uses this id to find the UI command whose toggle state
		// mirrors the filter.
		return COMMENTS_FILTER_ID;
	}
}
