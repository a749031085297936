/*
 * Reuses the Xpand editor's action contributor unchanged for Xpand++ editors.
 */
package com.velmetia.xpandpp.ui;

import org.eclipse.xpand.ui.editor.actions.XpandEditorContributor;

public class XpandppEditorContributor extends XpandEditorContributor {

}
