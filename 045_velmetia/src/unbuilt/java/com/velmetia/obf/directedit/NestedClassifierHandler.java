package com.velmetia.obf.directedit;

import com.velmetia.obf.request.EditContext;
import com.velmetia.obf.request.EditException;
import com.velmetia.obf.request.EditRequest;
import com.velmetia.obf.request.RequestKind;
import com.velmetia.diagram.ui.DiagramUtils;
import com.velmetia.obf.handler.AbstractEditHandler;
import com.velmetia.obf.handler.EditCommand;
import com.velmetia.obf.umlutil.NameUtil;

import org.eclipse.uml2.uml.Classifier;

/**
 * Handler for nested classifiers. This is used only to validate expressions
 * prefixed by the parent classifier of the edit part. No actual model creation
 * takes place.
 * 
 */
public class NestedClassifierHandler extends AbstractEditHandler
{

	public NestedClassifierHandler(EditContext context)
	{
		super(context);
	}

	/**
	 * This only validates. It returns null on success and throws EditException otherwise, and
	 * nothing is added to the model.
	 */
	public EditCommand createCommand(EditRequest request)
	{
		Object semanticElement = DiagramUtils.getModelElementOf(context().getElement());
		
		if( semanticElement instanceof Classifier )
		{
			Classifier literalClass = (Classifier) semanticElement;
			// The request name's first segment must be the enclosing classifier's name. Segment
			// syntax is checked only after that.
			if( !(request.getName() + ".").startsWith(literalClass.getName() + ".") )
			{
				throw new EditException("To create a nested class, use the name of the enclosing class as first expression segment", null);
			}
			else
			{
				//check if the name is valid
				NameUtil.checkSegments(request.getName(), ".");
			}
		}
		else
		{
			throw new EditException("Nested classifiers can only be created in classifiers", null);
		}
		
		// Null tells the caller that no model command exists for this request.
		return null;
	}

	/**
	 * determines if this handler can handle the given request
	 * 
	 * @param request
	 *            the request to process
	 * @return true if this handler can handle the request
	 */
	public boolean canHandle(EditRequest request)
	{
		if( request != null && request.getKind() == RequestKind.NESTED_CLASSIFIER )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

}
