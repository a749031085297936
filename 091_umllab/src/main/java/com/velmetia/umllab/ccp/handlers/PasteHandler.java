/*
 * Pastes clipboard content into the single selected UML element. It resolves the target element
 * and, when a diagram editor is active, the mouse position in diagram coordinates, then runs a
 * paste operation through the operation executor. Wrong selections and failed operations are
 * reported through the logger instead of being thrown as ExecutionException.
 */
package com.velmetia.umllab.ccp.handlers;

import com.velmetia.umllab.ccp.CcpPlugin;
import com.velmetia.umllab.clipboard.PasteAction;
import com.velmetia.umllab.operation.OperationExecutor.OperationException;
import com.velmetia.obf.ui.DisplayUtil;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.umllab.operation.OperationExecutor;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.uml2.uml.Element;

public class PasteHandler extends AbstractHandler {
	@Override
	public Object execute( ExecutionEvent event ) throws ExecutionException {
		IStructuredSelection ss = (IStructuredSelection) HandlerUtil.getCurrentSelection( event );
		List selectedElements = ss.toList();
		Shell shell = HandlerUtil.getActiveShell( event );
		DiagramEditor diagramEditor = null;
		org.eclipse.draw2d.geometry.Point absoluteMousePosition = null;
		IEditorPart activeEditor = HandlerUtil.getActiveEditor( event );
		if ( activeEditor instanceof DiagramEditor ) {
			diagramEditor = (DiagramEditor) activeEditor;
			// The cursor location is in display coordinates; toControl makes it relative to the
			// viewer control, and translateFromParent on the root figure moves it into the
			// diagram's own space. For example, a cursor at (500, 300) over a control whose origin
			// is at (200, 100) on screen gives (300, 200) before the figure translation.
			org.eclipse.swt.graphics.Point globalMousePosition = findDisplay( shell ).getCursorLocation();
			org.eclipse.swt.graphics.Point diagramRelativeLocation = diagramEditor.getGraphicalViewer().getControl().toControl( globalMousePosition );
			absoluteMousePosition = new Point( diagramRelativeLocation );
			((GraphicalEditPart)diagramEditor.getGraphicalViewer().getRootEditPart()).getFigure().translateFromParent( absoluteMousePosition );
		}
		// The position is computed before this check; without a diagram editor, both diagramEditor
		// and absoluteMousePosition reach PasteData as null.
		if ( selectedElements.size() != 1 ) {
			UmlLabLogger.getInstance().logError( "Please select a single target for your paste operation.", "Paste failed" );
		} else {
			try {
				Object modelObj = selectedElements.get( 0 );
				Element element = null;
				if ( modelObj instanceof Element ) {
					element = (Element) modelObj;
				} else if ( modelObj instanceof IAdaptable ) {
					Object o = ((IAdaptable)modelObj).getAdapter( Element.class );
					if ( o != null ) element = (Element) o;
				}
				if ( element != null ) {
					OperationExecutor.getInstance().executeOperation( new PasteAction.PasteData( element, diagramEditor, absoluteMousePosition ), null );
				} else {
					UmlLabLogger.getInstance().logStatus( new Status( IStatus.ERROR, CcpPlugin.PLUGIN_ID, "Unable to paste into '"+modelObj+"'" ) );
				}
			} catch ( OperationException e ) {
				// The executor may wrap the cause in an ExecutionException, so one level is
				// unwrapped to find an UnsupportedOperationException, which is reported as a
				// disallowed paste target both to the user and to the log.
				Throwable t = e.getCause(); 
				if ( t instanceof ExecutionException ) {
					t = t.getCause();
				}
				if ( t instanceof UnsupportedOperationException ) {
					UmlLabLogger.getInstance().logError( "The copied model elements are not allowed to be pasted into the selected element.", "Paste failed" );
					UmlLabLogger.getInstance().log( "The copied model elements are not allowed to be pasted into the selected element.", e );
				} else {
					UmlLabLogger.getInstance().log( e.getMessage(), e );
				}
			}
		}
		return null;
	}
	
	private Display findDisplay( Shell shell ) {
		// Falls back to the standard display when the shell is missing or disposed, or when
		// reading its display throws.
		if ( shell == null || shell.isDisposed() ) {
			return DisplayUtil.getStandardDisplay();
		}
		try {
			return shell.getDisplay();
		} catch ( SWTException e ) {
			// fall back to the default display
		}
		return DisplayUtil.getStandardDisplay();
	}
}
