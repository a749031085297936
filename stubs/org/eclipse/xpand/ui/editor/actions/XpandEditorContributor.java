/*
 * Stand-in for org.eclipse.xpand.ui.editor.actions.XpandEditorContributor (Xpand UI, not served):
 * contributes the standard text editor actions of the template editor.
 */
package org.eclipse.xpand.ui.editor.actions;

import org.eclipse.ui.editors.text.TextEditorActionContributor;

public class XpandEditorContributor extends TextEditorActionContributor {
}
