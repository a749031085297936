/*
 * Command handler that turns the first selected element into a link end through the linking
 * facade. It then starts a ReferenceSearchQuery for that end in the background, so execute returns
 * before the search ends.
 */
package com.velmetia.umllab.linking.navigateto;

import com.velmetia.linking.LinkEnd;
import com.velmetia.linking.LinkingPlugin;
import com.velmetia.obf.search.ReferenceSearchQuery;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class NavigateToSearchHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection selection = HandlerUtil.getCurrentSelection(event);
		Object selObj = getSelectedObject(selection);
		final LinkEnd sourceItem = LinkingPlugin.getInstance().getFacade().resolveEnd(selObj);

		NewSearchUI.runQueryInBackground(new ReferenceSearchQuery(sourceItem));

		return null;
	}
	
	/**
	 * Gives the first element of a non-empty structured selection. Any other selection, including
	 * an empty structured one, is returned unchanged as the object to resolve. The navigate-to
	 * menu contribution uses it too.
	 */
	public static Object getSelectedObject(ISelection selection) {
		Object selObj = selection;
		if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
			selObj = ((IStructuredSelection) selection).getFirstElement();
		}
		return selObj;
	}

}
