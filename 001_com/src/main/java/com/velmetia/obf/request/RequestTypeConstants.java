/*
 * Request type names and keys for the diagram editor, kept in the same interface as GEF's
 * RequestConstants so one import reaches both.
 */
package com.velmetia.obf.request;

import org.eclipse.gef.RequestConstants;

public interface RequestTypeConstants extends RequestConstants {

	public static final String DIRECT_EDIT_INITIAL_CHARACTER = "directEditInitialCharacter"; //$NON-NLS-1$

	public static final String DIRECT_EDIT_INITIAL_CONTENT = "directEditInitialContent"; //$NON-NLS-1$

	public static final String DIRECT_EDIT_SPECIFIC = "directEditSpecific"; //$NON-NLS-1$

	/**
	 * DROP, TOGGLE_COMMENT, TOGGLE_COMMENT_EXPAND and TOGGLE_EXPAND_COLLAPSED_STATE are the types
	 * that the request classes in this package set.
	 */
	public static final String DROP = "dropRequest"; //$NON-NLS-1$

	public static final String CUSTOM_DIRECT_EDIT_POLICY = "CustomDirectEditPolicy"; //$NON-NLS-1$

	public static final String TOGGLE_COMMENT = "toggleComment"; //$NON-NLS-1$

	public static final String TOGGLE_COMMENT_EXPAND = "toggleCommentExpand"; //$NON-NLS-1$	

	public static final String TOGGLE_EXPAND_COLLAPSED_STATE = "toggleExpandCollapsedState"; //$NON-NLS-1$	
}
