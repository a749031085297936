package com.velmetia.umllab.linking.navigateto;

import com.velmetia.obf.cache.ModelService;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;

public class NavigationRefreshHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event){
		// The returned cache is not used; only the getCache call itself runs.
		ModelService.getInstance().getCache();
		return null;
	}


}
