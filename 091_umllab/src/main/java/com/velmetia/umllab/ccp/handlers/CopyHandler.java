/*
 * Gathers the EObjects behind the current selection and runs a copy operation on them through the
 * shared operation executor, reporting its failure as an ExecutionException.
 */
package com.velmetia.umllab.ccp.handlers;

import com.velmetia.umllab.clipboard.CopyAction;
import com.velmetia.umllab.operation.OperationExecutor.OperationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.uml2.uml.Association;
import org.eclipse.uml2.uml.Property;

public class CopyHandler extends AbstractHandler {
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IStructuredSelection ss = (IStructuredSelection) HandlerUtil.getCurrentSelection( event );
		List<EObject> objectList2Copy = new ArrayList<EObject>();
		Iterator i = ss.iterator();
		while ( i.hasNext() ) {
			Object modelObj = i.next();
			EObject eObj = null;
			if ( modelObj instanceof EObject ) {
				eObj = (EObject) modelObj;
			}
			// This is not an else branch: an object that is both an EObject and IAdaptable is
			// replaced by its adapted EObject whenever the adapter returns one.
			if ( modelObj instanceof IAdaptable ) {
				Object o = ((IAdaptable)modelObj).getAdapter( EObject.class );
				if ( o != null ) eObj = (EObject) o;
			}
			if ( eObj != null ) {
				objectList2Copy.add( eObj );
				// A selected association end also brings its Association, so the list can hold
				// that Association twice if it was selected as well.
				if ( eObj instanceof Property ) {
					Association association = ((Property)eObj).getAssociation();
					if ( association != null ) {
						objectList2Copy.add( association );
					}
				}
			}
		}
		try {
			com.velmetia.umllab.operation.OperationExecutor.getInstance().executeOperation( new CopyAction.CopyData( objectList2Copy ), null );
		} catch ( OperationException e ) {
			throw new ExecutionException( "Copy failed", e );
		}
		return null;
	}
}
