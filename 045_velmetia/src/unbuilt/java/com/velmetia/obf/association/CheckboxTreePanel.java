package com.velmetia.obf.association;

import com.velmetia.obf.viewers.ModelViewer;
import com.velmetia.obf.workbench.WorkbenchAccess;
import com.velmetia.obf.util.TypeList;

import java.util.List;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Composite;

/**
 * This panel contains a checkbox tree.
 */
public class CheckboxTreePanel<T> extends ModelViewer<T>
{
   /**
    * Supplies check states for leaves; parents derive theirs from their children.
    */
   private final CheckStateSource checkStateProvider;

   /**
    * The source of check states.
    */
   public static interface CheckStateSource
   {
      /**
       * Check state of a leaf, meaning an element whose child array is null.
       */
      boolean isChecked2(Object element);
   }

   public CheckboxTreePanel(Composite parent, String title,
         ContentProvider<T> contentProvider, List<TypeList.TypeEntry<?>> filters,
         ILabelProvider labelProvider, CheckStateSource checkStateProvider,
         ICheckStateListener listener)
   {
      super(parent, title, filters, labelProvider, contentProvider, new ViewerFilter[0]);
      
      // updateAncestors() casts the content provider to ITreeContentProvider to find parents, and
      // leaf states come from the check state source, so both are required.
      if (!(contentProvider instanceof ITreeContentProvider)) {
         throw new IllegalArgumentException(
               "ITreeContentProvider required."); 
      }
      if (checkStateProvider == null) { 
         throw new IllegalArgumentException(
               "CheckStateProvider required."); 
      }
      this.checkStateProvider = checkStateProvider;
      
      if (listener != null) {
         getCheckboxViewer().addCheckStateListener(listener);
      }
      
      // The viewer asks this provider for check and gray state, so displayed parent states are
      // derived from leaf states.
      getCheckboxViewer().setCheckStateProvider(new TreeCheckStateProvider());
   }

   /**
    * @see ModelViewer#createViewer(Composite)
    */
   protected StructuredViewer createViewer(Composite parent)
   {
      CheckboxTreeViewer treeViewer = new CheckboxTreeViewer(parent);
      treeViewer.addCheckStateListener(new TreeCheckStateHandler());
      
      return treeViewer;
   }
   
   /**
    * Checks all root nodes.
    */
   public void checkAllRoots()
   {
      Object[] roots = contentProvider.getElements(ContentProvider.ROOT_INPUT);

      if (roots != null)
      {
         for (Object element : roots) {
            // setSubtreeChecked also checks every descendant, not only the root.
            getCheckboxViewer().setSubtreeChecked(element, true);
         }
      }
   }

   /**
    * Unchecks the specified element and updates ancestors.
    * 
    * @param element the checked element
    */
   public void uncheckElement(T element)
   {
      // Only ancestors are recalculated; the element's own descendants keep their current states.
      getCheckboxViewer().setChecked(element, false);
      updateAncestors(element);
   }
   
   /**
    * Updates the sub-tree rooted at the specified element to match
    * the checkstate of that element.
    * @param rootElement the root element of the sub-tree
    * @param setChecked <code>true</code> if the sub-tree should be checked,
    * <code>false</code> if it should be unchecked.
    */
   private void updateSubtree(T rootElement, boolean setChecked)
   {
      CheckboxTreeViewer viewer = getCheckboxViewer();
      
      // A collapsed node stops the walk, and its descendants are not set here.
      if (!viewer.getExpandedState(rootElement)) {
         return;
      }
      
      Object[] children = contentProvider.getElements(rootElement);
      if (children == null) {
         return;
      }
      
      for (Object element : children)
      {
         if (setChecked)
         {
            viewer.setChecked(element, true);
            viewer.setGrayed(element, false);
         }
         else
         {
            // setGrayChecked(false) clears both the check mark and the gray state in one call.
            viewer.setGrayChecked(element, false);
         }
         
         updateSubtree((T) element, setChecked);
      }
   }

   /**
    * Updates the ancestors of the specified element.
    * @param element the reference element.
    */
   private void updateAncestors(Object element)
   {
      if (element == null) {
         return;
      }
      
      Object parent = ((ITreeContentProvider) contentProvider)
            .getParent(element);
      
      if (parent == null) {
         return;
      }

      // The parent state has three values: -1 for none, 0 for some and 1 for all children checked.
      // The walk then continues up to the root, recomputing each level.
      int childState = computeCheckState(parent, element);
      switch (childState)
      {
         case -1: // All children unchecked.
            getCheckboxViewer().setGrayChecked(parent, false);
            break;
         case 0: // Partially checked.
            getCheckboxViewer().setGrayChecked(parent, true);
            break;
         case 1: // All children checked.
            getCheckboxViewer().setChecked(parent, true);
            getCheckboxViewer().setGrayed(parent, false);
            break;
      }

      updateAncestors(parent);
   }
   
   /**
    * Computes the check state of the specified element.
    * @param element the element.
    * @param thisChild the child of this element that was explicitly
    * checked/unchecked by the user.
    * @return -1 if all children are unchecked, 0 if some are, and +1 if
    * all are.
    */
   private int computeCheckState(Object element, Object thisChild)
   {
      // A null child array marks a leaf, whose state comes from isChecked2(). A non-null empty
      // array yields 1, since no child clears allAreChecked.
      Object[] children = contentProvider.getElements(element);
      if (children != null)
      {
         boolean allAreChecked = true;
         boolean someAreChecked = false;
        
         for (Object child : children)
         {
            int childState;
            // The child the user just toggled is read from the viewer. All other children are
            // recomputed recursively from their leaves.
            if (child == thisChild)
            {
               // Use child state from user checkbox event
               boolean checked = getCheckboxViewer().getChecked(thisChild);
               boolean grayed = getCheckboxViewer().getGrayed(thisChild);
               
               if (checked && grayed)
               {
                  childState = 0;
               }
               else if (checked)
               {
                  childState = 1;
               }
               else
               {
                  childState = -1;
               }
            }
            else
            {
               childState = computeCheckState(child, null);
            }
            
            if (childState == 0)
            {
               someAreChecked = true;
               allAreChecked = false;
            }
            else if (childState == 1)
            {
               someAreChecked = true;
            }
            else
            {
               allAreChecked = false;
            }
         } // end for each child
         
         // Example: child states {1, 1} give 1, {1, -1} or {0, 1} give 0, and {-1, -1} give -1.
         if (allAreChecked)
         {
            return 1;
         }
         else if (someAreChecked)
         {
            return 0;
         }
         else
         {
            return -1;
         }
      }

      return checkStateProvider.isChecked2(element) ? 1 : -1;
   }
   
   private class TreeCheckStateProvider implements ICheckStateProvider
   {
      /* (non-Javadoc)
       * @see org.eclipse.jface.viewers.ICheckStateProvider#isChecked(java.lang.Object)
       */
      public boolean isChecked(Object element)
      {
         Object[] children = contentProvider.getElements(element);
         if (children == null)
         {
            return checkStateProvider.isChecked2(element);
         }
         else
         {
            // A parent counts as checked when it is fully or partly checked, meaning at least one
            // descendant leaf is checked.
            return computeCheckState(element, null) > -1;
         }
      }

      /* (non-Javadoc)
       * @see org.eclipse.jface.viewers.ICheckStateProvider#isGrayed(java.lang.Object)
       */
      public boolean isGrayed(Object element)
      {
         // Only gray out non-leaf elements
         Object[] children = contentProvider.getElements(element);
         // Only partially checked parents are grayed; leaves and childless nodes never are.
         if (children == null || children.length == 0)
         {
            return false;
         }

         return computeCheckState(element, null) == 0;
      }
   }
   
   private final class TreeCheckStateHandler implements ICheckStateListener
   {
      /* (non-Javadoc)
       * @see org.eclipse.jface.viewers.ICheckStateListener#checkStateChanged(org.eclipse.jface.viewers.CheckStateChangedEvent)
       */
      public void checkStateChanged(final CheckStateChangedEvent event)
      {
         // Subtree and ancestor updates recurse across the tree, so they run under a busy cursor.
         BusyIndicator.showWhile(WorkbenchAccess.getDisplay(),
               new Runnable() {
                  @Override
                  public void run()
                  {
                     Object element = event.getElement();
                     boolean checked = event.getChecked();

                     // Need to clear grayed state
                     getCheckboxViewer().setGrayed(element, false);

                     updateSubtree((T) element, checked);
                     // Depends on the gray flag cleared above. computeCheckState() treats a
                     // checked, grayed element as partial, so leaving the flag set would keep its
                     // ancestors gray.
                     updateAncestors(element);
                  }
               });
      }
   }

   /**
    * Returns the viewer for this panel as a checkbox tree viewer.
    * @return the viewer for this panel as a checkbox tree viewer.
    */
   public CheckboxTreeViewer getCheckboxViewer()
   {
      // Must call super.getViewer(), because the getViewer() override delegates here and would
      // recurse. The cast holds because createViewer() builds a CheckboxTreeViewer.
      return (CheckboxTreeViewer) super.getViewer();
   }

   /**
    * @see ModelViewer#getViewer()
    */
   @Override
   public StructuredViewer getViewer()
   {
      return getCheckboxViewer();
   }
}
