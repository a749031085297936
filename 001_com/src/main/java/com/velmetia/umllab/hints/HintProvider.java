/*
 * Supplies text hints for a workbench part and its current selection, for display in the hints
 * view.
 */
package com.velmetia.umllab.hints;

import java.util.Collection;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

public interface HintProvider {
    Collection<String> getHints(IWorkbenchPart part, ISelection sel);
}
