package com.velmetia.umllab.linking.navigateto;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IParameter;
import org.eclipse.core.commands.ParameterValuesException;
import org.eclipse.core.commands.common.NotDefinedException;

/**
 * This parameter handler allows to pass in a path and an internal location.
 * 
 * The NavigateToMenuContribution is already doing what is needed no
 * need to use this one.
 * 
 */
@Deprecated
public class NavigateToParameterHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) {
		IParameter pathParameter = null;
		try {
			// A failed lookup leaves pathParameter null and ends the method; a failed getValues
			// keeps it set.
			pathParameter = event.getCommand().getParameter(
					NavigateToIds.PATH_PARAMETER_ID);
			if (pathParameter != null) {
				pathParameter.getValues();
			}
		} catch (NotDefinedException e1) {
			// something went wrong
			e1.printStackTrace();
		} catch (ParameterValuesException e1) {
			e1.printStackTrace();
		}
		// Returns null on every path whether or not parameters are defined.
		if (pathParameter == null) {
			// the given command has no path parameter defined so we cant really
			// do much.
			return null;
		}
		IParameter internalLocParam = null;
		try {
			internalLocParam = event.getCommand().getParameter(
					NavigateToIds.INTERNAL_LOCATION_PARAMETER_ID);
		} catch (NotDefinedException e1) {
			// something went wrong
			e1.printStackTrace();
		}
		
		return null;
	}

}
