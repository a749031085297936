package com.velmetia.obf.testers;

import com.velmetia.editor.DiagramEditor;
import com.velmetia.diagrams.tools.UniversalTool;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.Tool;

/**
 * A property tester that returns <code>true</code> if the universal palette
 * tool is currently active.
 * 
 */
public class UniversalToolTester extends PropertyTester {
   /* (non-Javadoc)
    * @see org.eclipse.core.expressions.IPropertyTester#test(java.lang.Object, java.lang.String, java.lang.Object[], java.lang.Object)
    */
   @Override
   public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
      if( !(receiver instanceof DiagramEditor) ) {
         return false;
      }
      final DiagramEditor editor = (DiagramEditor)receiver;
      
      // Get the active tool as a universal Tool
      Tool curTool = null;
      // Without an EditDomain adapter curTool stays null, so both properties evaluate to false.
      final Object adapter = editor.getAdapter(EditDomain.class);
      if( adapter != null) {
         curTool = ((EditDomain)adapter).getActiveTool();
      }
      // Any other property name is false, even for a universal tool.
      if( !"universalToolActive".equals(property) && !"universalToolState".equals(property)) { //$NON-NLS-1$ //$NON-NLS-2$
         return false;
      }
      
      // If the property is the tool state, compare the state to the expected state
      if("universalToolState".equals(property)) { //$NON-NLS-1$
         if (!(curTool instanceof UniversalTool)) {
        	 return false;
         }
	      final UniversalTool universal = (UniversalTool)curTool;
	      final UniversalTool.DragStateType dragState = universal.getDragState();
	      // The expected value must be a String equal to the drag state's toString; a null or
	      // non-String value never matches.
	      if( expectedValue == null || !expectedValue.equals(dragState.toString())) {
	         return false;
	      } 
	      return true;
      }
      
      // Otherwise just determine if the active tool is an instance of a universal Tool
      return (curTool instanceof UniversalTool);
   }
}
