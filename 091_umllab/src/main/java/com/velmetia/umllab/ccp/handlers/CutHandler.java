/*
 * Collects the EObjects behind the current selection, adds the Association of each selected
 * association-end Property, and hands the list to a cut operation run by the operation executor.
 */
package com.velmetia.umllab.ccp.handlers;

import com.velmetia.umllab.clipboard.CutAction;
import com.velmetia.umllab.operation.OperationExecutor.OperationException;
import com.velmetia.umllab.operation.OperationExecutor;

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

public class CutHandler extends AbstractHandler {
	@Override
	public Object execute( ExecutionEvent event ) throws ExecutionException {
		IStructuredSelection ss = (IStructuredSelection) HandlerUtil.getCurrentSelection( event );
		List selectedElements = ss.toList();
		HandlerUtil.getActiveShell( event );
		List<EObject> objectList2Cut = new ArrayList<EObject>(selectedElements.size());
		for ( Iterator i = selectedElements.iterator(); i.hasNext(); ) {
			Object modelObj = i.next();
			EObject eObj = null;
			// An object that is itself an EObject is taken as is; only objects that are not
			// EObjects are asked for an adapter.
			if ( modelObj instanceof EObject ) {
				eObj = (EObject) modelObj;
			} else if ( modelObj instanceof IAdaptable ) {
				Object o = ((IAdaptable)modelObj).getAdapter( EObject.class );
				if ( o != null ) eObj = (EObject) o;
			}
			// Selected objects that yield no EObject are dropped without notice, so an empty list
			// can reach the cut operation.
			if ( eObj != null ) {
				objectList2Cut.add( eObj );
				if ( eObj instanceof Property ) {
					Association association = ((Property)eObj).getAssociation();
					if ( association != null ) {
						objectList2Cut.add( association );
					}
				}
			}
		}
		try {
			OperationExecutor.getInstance().executeOperation( new CutAction.CutData( objectList2Cut ), null );
		} catch ( OperationException e ) {
			throw new ExecutionException( "Cut failed", e );
		}
		return null;
	}
}
