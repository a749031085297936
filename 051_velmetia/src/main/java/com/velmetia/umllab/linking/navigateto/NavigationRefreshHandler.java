/*
 * Command handler whose execute only fetches the linking plugin's facade and returns null, doing
 * nothing with the facade.
 */
package com.velmetia.umllab.linking.navigateto;

import com.velmetia.linking.LinkingPlugin;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

public class NavigationRefreshHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event){
		LinkingPlugin.getInstance().getFacade();
		return null;
	}


}
