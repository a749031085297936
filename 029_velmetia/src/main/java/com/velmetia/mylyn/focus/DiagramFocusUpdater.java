/*
 * Keeps focused diagram editors in step with the active interest context. Context changes arrive
 * through the inherited delayed listener and are handled in processEvents, which runs on the UI
 * thread and applies each relevant event to the editor's FocusState. It adds every editor that
 * needs redrawing to a pending list it shares with the batching job. Diagram-editor selections are
 * queued on the same job directly. The job's run hands that list over before events are processed,
 * then queues refreshEditors behind them to reapply focus. States are built lazily per editor and
 * cached until removeFocusState drops them.
 */
package com.velmetia.mylyn.focus;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.editor.EditorLifecycle;
import com.velmetia.emf.util.BundleJob;
import com.velmetia.obf.context.ContextModelUtil;
import com.velmetia.obf.context.DelayedContextListener;
import com.velmetia.obf.ui.DisplayUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.mylyn.context.core.ContextChangeEvent;
import org.eclipse.mylyn.context.core.ContextCore;
import org.eclipse.mylyn.context.core.IInteractionContext;
import org.eclipse.mylyn.context.core.IInteractionElement;
import org.eclipse.mylyn.monitor.ui.MonitorUi;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.progress.WorkbenchJob;
import org.eclipse.uml2.uml.Element;
import org.osgi.framework.Bundle;

public class DiagramFocusUpdater extends DelayedContextListener
{
   /**
    * Batching handler that accepts DiagramEditor objects as well as context events; it schedules
    * itself once per batch and keeps the queued editors until run takes them.
    */
   private class DiagramFocusJob extends DelayedContextListener.BatchingEventJob
   {
      /**
       * Editors queued by selection since the last run; null means no batch is open, and that is
       * what triggers the next schedule call.
       */
      private List<DiagramEditor> pendingEditors;

      public DiagramFocusJob(Bundle bundle, String name, int delay)
      {
         super(bundle, name, delay);
      }

      @Override
      public synchronized void handle(Object object)
      {
         if (object instanceof DiagramEditor)
         {
            scheduleEditor((DiagramEditor) object);
         }
         else
         {
            super.handle(object);
         }
      }

      /**
       * Only the first editor of a batch schedules the job after the delay; later ones join the
       * same list. Duplicates are skipped, so selecting one editor three times before the job runs
       * refreshes it once.
       */
      private void scheduleEditor(DiagramEditor editor)
      {
         if (pendingEditors == null)
         {
            schedule(getDelay());
            pendingEditors = new LinkedList<DiagramEditor>();
         }
         if (!pendingEditors.contains(editor))
         {
            pendingEditors.add(editor);
         }
      }

      @Override
      public boolean shouldRun()
      {
         if ((pendingEditors != null && !pendingEditors.isEmpty()) || super.shouldRun())
         {
            return true;
         }
         else
         {
            return false;
         }
      }

      @Override
      protected IStatus run(IProgressMonitor monitor)
      {
         final List<DiagramEditor> editors;
         // Under the job's lock the editor list is taken and the field cleared, so the next
         // selection opens a new batch. The same list becomes the updater's pendingEditors, which
         // processEvents takes under getHandler(), so editors it marks for refresh join those
         // already selected.
         synchronized (this)
         {
            if (pendingEditors != null)
            {
               editors = pendingEditors;
               pendingEditors = null;
            }
            else
            {
               editors = new LinkedList<DiagramEditor>();
            }
            DiagramFocusUpdater.this.pendingEditors = editors;
         }
         // The display captured by contextChanged is null when no UI-thread delivery set it; the
         // standard display is used then.
         final Display uiDisplay = (display == null) ? DisplayUtil.getStandardDisplay()
                  : display;
         super.run(monitor);
         // The nested asyncExec puts refreshEditors behind runnables queued by earlier runnables
         // on the same display, such as the per-editor ones from processEvents, so editors they
         // add to the list are refreshed too.
         uiDisplay.asyncExec(new Runnable()
         {
            public void run()
            {
               uiDisplay.asyncExec(new Runnable()
               {
                  public void run()
                  {
                     refreshEditors(editors);
                  }
               });
            }
         });
         return Status.OK_STATUS;
      }
   }

   /**
    * Workbench job tied to a bundle: it is scheduled only while the bundle is active, and it
    * reports itself in both the bundle's family and the BundleJob.class family, so jobs can be
    * found or cancelled by either.
    */
   public static abstract class BundleWorkbenchJob extends WorkbenchJob
   {
      private final Bundle bundle;

      public BundleWorkbenchJob(Plugin plugin, String name)
      {
         this(plugin.getBundle(), name);
      }

      public BundleWorkbenchJob(Bundle bundle, String name)
      {
         super(name);
         this.bundle = bundle;
      }

      @Override
      public boolean shouldSchedule()
      {
         if (super.shouldSchedule() && BundleJob.isActive(bundle))
         {
            return true;
         }
         else
         {
            return false;
         }
      }

      @Override
      public boolean shouldRun()
      {
         if (super.shouldSchedule() && BundleJob.isActive(bundle))
         {
            return true;
         }
         else
         {
            return false;
         }
      }

      @Override
      public boolean belongsTo(Object family)
      {
         if (family == bundle || family == BundleJob.class)
         {
            return true;
         }
         else
         {
            return false;
         }
      }
   }

   /**
    * Per-editor focus states, filled lazily by getFocusState and removed for an editor only by
    * removeFocusState.
    */
   private final Map<DiagramEditor, FocusState> focusStates = new LinkedHashMap<DiagramEditor, FocusState>();

   /**
    * Display of the thread that delivered a context change; processEvents reads it once and clears
    * it.
    */
   private transient Display display;

   /**
    * List shared with the running job for editors that need a refresh; processEvents takes it and
    * sets the field to null, so each list serves one batch.
    */
   private List<DiagramEditor> pendingEditors;

   /**
    * Creates a state on first use: it snapshots the diagram's current styles and loads the active
    * context's interesting elements unless the counts already match. It is cached only after that,
    * so if initialize throws nothing is cached.
    */
   private FocusState getFocusState(DiagramEditor editor)
   {
      FocusState state = focusStates.get(editor);
      if (state == null)
      {
         state = new FocusState(editor);
         state.initialize();
         IInteractionContext context = ContextCore.getContextManager().getActiveContext();
         if (state.shouldRefresh(context))
         {
            updateElementsFromContext(context, state);
         }
         focusStates.put(editor, state);
      }
      return state;
   }

   @Override
   public void contextChanged(ContextChangeEvent event)
   {
      // Display.getCurrent() is null off the UI thread, so only a UI-thread delivery sets the
      // display; once set it is kept until processEvents clears it.
      if (display == null)
      {
         display = Display.getCurrent();
      }
      super.contextChanged(event);
   }

   @Override
   public void processEvents(final List<ContextChangeEvent> events)
   {
      final Display display = (this.display == null) ? DisplayUtil.getStandardDisplay()
               : this.display;
      this.display = null;
      List<DiagramEditor> pending;
      // Locks the handler object so this swap cannot interleave with the job taking and publishing
      // its list.
      synchronized (getHandler())
      {
         pending = pendingEditors;
         pendingEditors = null;
      }
      final List<DiagramEditor> pendingEditors = pending;
      // Open editors are read on the UI thread, and each focused editor gets its own runnable on
      // its shell's display.
      display.asyncExec(new Runnable()
      {
         @Override
         public void run()
         {
            List<DiagramEditor> editors = EditorLifecycle.getOpenEditors();
            if (editors == null)
            {
               return;
            }
            for (final DiagramEditor editor : editors)
            {
               boolean focusEnabled = com.velmetia.obf.focus.FocusDiagramUtil.isFocused(editor);
               if (!focusEnabled)
               {
                  continue;
               }
               editor.getSite().getShell().getDisplay().asyncExec(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     GraphicalViewer viewer = (GraphicalViewer) editor.getAdapter(GraphicalViewer.class);
                     // The editor may have been closed after this runnable was queued.
                     if (viewer.getControl().isDisposed())
                     {
                        return;
                     }
                     boolean refresh = false;
                     for (ContextChangeEvent event : events)
                     {
                        // Events from contexts other than the active one are ignored.
                        if (!isActiveContextEvent(event))
                        {
                           continue;
                        }
                        // Only these kinds can change focus. ACTIVATED has no case in
                        // handleContextChange, so for it only the count check there can trigger a
                        // reload.
                        switch (event.getEventKind())
                        {
                           case CLEARED:
                           case ACTIVATED:
                           case INTEREST_CHANGED:
                           case LANDMARKS_ADDED:
                           case LANDMARKS_REMOVED:
                           case ELEMENTS_DELETED:
                              refresh |= handleContextChange(editor, event);
                              break;
                        }
                     }
                     // Each editor is added once to the batch list that the job's run refreshes
                     // afterwards.
                     if (refresh && !pendingEditors.contains(editor))
                     {
                        pendingEditors.add(editor);
                     }
                  }
               });
            }
         }
      });
   }

   /**
    * Queues one UI runnable per editor; each reapplies focus from the editor's state, creating it
    * if needed, with the editor's current extend-focus setting.
    */
   private void refreshEditors(List<DiagramEditor> editors)
   {
      if (editors == null || editors.isEmpty())
      {
         return;
      }

      Display display = DisplayUtil.getStandardDisplay();
      for (final DiagramEditor editor : editors)
      {
         display.asyncExec(new Runnable()
         {
            public void run()
            {
               boolean extendFocus = com.velmetia.obf.focus.FocusDiagramUtil.isExtendFocus(editor);
               com.velmetia.obf.focus.FocusDiagramUtil.focusDiagramContents(getFocusState(editor), extendFocus, null);
            }
         });
      }
   }

   /**
    * Applies one event to the editor's state and reports whether the diagram must be redrawn. If
    * the state's element count disagrees with the event's context, the state is reloaded first.
    * Then the per-kind changes are applied, and every element still interesting is focused again.
    */
   private boolean handleContextChange(DiagramEditor editor, ContextChangeEvent event)
   {
      Collection<IInteractionElement> changed = new LinkedHashSet<IInteractionElement>();
      boolean refresh = false;

      FocusState state = getFocusState(editor);
      IInteractionContext context = event.getContext();
      if (state.shouldRefresh(context))
      {
         refresh = updateElementsFromContext(context, state);
      }
      Resource resource = editor.getDiagram().getModelElement().eResource();

      switch (event.getEventKind())
      {
         // CLEARED empties the state; refresh is set only if the state held something.
         case CLEARED:
            refresh = state.reset() || refresh;
            changed.clear();
            break;
         case INTEREST_CHANGED:
         case LANDMARKS_ADDED:
         case LANDMARKS_REMOVED:
            // Only uml2 elements are handled. Interesting ones are queued for focusing; the others
            // are removed from the state, which needs a redraw only if they resolve in this
            // diagram's resource.
            for (IInteractionElement element : event.getElements())
            {
               if (!"uml2".equals(element.getContentType()))
               {
                  continue;
               }
               if (element.getInterest().isInteresting())
               {
                  changed.add(element);
               }
               else
               {
                  changed.remove(element);
                  Element umlElement = ContextModelUtil.findElement(
                     element, resource);
                  if (umlElement != null)
                  {
                     state.removeElement(umlElement);
                     refresh = true;
                  }
               }
            }
            break;
         case ELEMENTS_DELETED:
            // Deleted uml2 elements leave the state whatever their interest.
            for (IInteractionElement element : event.getElements())
            {
               if ("uml2".equals(element.getContentType()))
               {
                  changed.remove(element);
                  Element umlElement = ContextModelUtil.findElement(element,
                     resource);
                  if (umlElement != null)
                  {
                     state.removeElement(umlElement);
                     refresh = true;
                  }
               }
            }
            break;
      }
      // Example: an INTEREST_CHANGED event with one interesting uml2 element that resolves sets
      // refresh here even though nothing was removed.
      refresh = updateElementStates(editor, changed) | refresh;
      return refresh;
   }

   /**
    * Clears the state and refills it from the context's interesting uml2 elements. A null context
    * counts as a change. Otherwise the result is true only if at least one element resolves in the
    * diagram's resource, so three interesting uml2 elements of another model give false.
    */
   private boolean updateElementsFromContext(IInteractionContext context,
         FocusState state)
   {
      boolean refresh = false;
      state.reset();
      if (context == null)
      {
         return true;
      }
      for (IInteractionElement node : context.getInteresting())
      {
         if (!"uml2".equals(node.getContentType()))
         {
            continue;
         }

         refresh |= (state.focusElement(node) != null);
      }
      return refresh;
   }

   /**
    * Focuses each changed uml2 element; returns true if any of them resolves in the diagram.
    */
   private boolean updateElementStates(DiagramEditor editor,
         Collection<IInteractionElement> changed)
   {
      boolean refresh = false;
      FocusState state = getFocusState(editor);
      for (IInteractionElement element : changed)
      {
         if ("uml2".equals(element.getContentType()))
         {
            if (state.focusElement(element) != null)
            {
               refresh = true;
            }
         }
      }
      return refresh;
   }

   /**
    * Selecting a focused diagram editor while a context is active queues it on the handler, so it
    * is refreshed even without a context change.
    */
   public DiagramFocusUpdater()
   {
      super("Update editor focus", 300);
      MonitorUi.addWindowPostSelectionListener(new ISelectionListener()
      {
         public void selectionChanged(IWorkbenchPart part,
               ISelection selection)
         {
            if (part instanceof DiagramEditor)
            {
               if (ContextCore.getContextManager().isContextActive())
               {
                  if (com.velmetia.obf.focus.FocusDiagramUtil.isFocused((DiagramEditor) part))
                  {
                     getHandler().handle(part);
                  }
               }
            }
         }
      });
   }

   @Override
   protected DelayedContextListener.EventJob createHandler(Bundle bundle, String name, int delay)
   {
      return new DiagramFocusJob(bundle, name, delay);
   }

   /**
    * Schedules one UI job per open editor. Focused editors are rebuilt from the whole active
    * context; the others get their focus filter applied and their state dropped.
    */
   public void refocusAll()
   {
      List<DiagramEditor> editors = EditorLifecycle.getOpenEditors();
      if (editors == null)
      {
         return;
      }

      for (final DiagramEditor editor : editors)
      {
         BundleWorkbenchJob job = new BundleWorkbenchJob(
            FocusPlugin.getInstance(), "Changing Diagram Focus")
         {
            @Override
            public IStatus runInUIThread(IProgressMonitor monitor)
            {
               if (com.velmetia.obf.focus.FocusDiagramUtil.isFocused(editor))
               {
                  focusDiagram(editor, monitor,
                     com.velmetia.obf.focus.FocusDiagramUtil.isExtendFocus(editor),
                     null);
               }
               else
               {
                  // getFocusState may create the state only to remove it.
                  FocusState state = getFocusState(editor);
                  removeFocusState(state);
               }
               return Status.OK_STATUS;
            }
         };
         job.schedule();
      }
   }

   public void focusDiagram(DiagramEditor editor, IProgressMonitor monitor,
         boolean extendFocus, Runnable postFocusTask)
   {
      FocusState state = getFocusState(editor);
      focusDiagram(state, monitor, extendFocus, postFocusTask);
   }

   /**
    * Rebuilds the state from all interesting elements of the active context and applies it; throws
    * if no task is active.
    */
   public void focusDiagram(FocusState state, IProgressMonitor monitor,
         boolean extendFocus, Runnable postFocusTask)
   {
      // Progress is 110 units: 100 for flushing pending work when focus is extended over a context
      // resource, and 10 for the interest loop. Without that step the remaining work is cut to 10,
      // so the loop still fills the bar.
      SubMonitor subMonitor = SubMonitor.convert(monitor, 110);

      IInteractionContext context = ContextCore.getContextManager().getActiveContext();
      if (context == null)
      {
         throw new RuntimeException("Unable to focus diagram: No task active!");
      }
      // Reset first so that elements no longer interesting do not stay focused.
      state.reset();

      DiagramGraph diagramState= state.getDiagram();
      org.eclipse.emf.ecore.resource.Resource resource = diagramState.getModelElement().eResource();

      List<IInteractionElement> elements = context.getInteresting();
      if (extendFocus && ContextModelUtil.isContextResource(resource))
      {
         SubMonitor rebuildMonitor = subMonitor.newChild(100);
         com.velmetia.obf.focus.FocusDiagramUtil.flushPendingWork();
         rebuildMonitor.done();
      }
      else
      {
         subMonitor.setWorkRemaining(10);
      }

      IProgressMonitor interestMonitor = subMonitor.newChild(10);
      interestMonitor.beginTask("Updating interest model", elements.size());

      // Elements that do not resolve in the diagram's resource are skipped by focusElement but
      // still count as worked.
      for (IInteractionElement element : elements)
      {
         state.focusElement(element);
         interestMonitor.worked(1);
      }
      interestMonitor.done();
      com.velmetia.obf.focus.FocusDiagramUtil.focusDiagramContents(state, extendFocus,
         postFocusTask);
      subMonitor.done();
   }

   /**
    * Applies the focus filter to the state, then drops it from the cache; the next getFocusState
    * for the editor builds a fresh snapshot.
    */
   public void removeFocusState(FocusState state)
   {
      com.velmetia.obf.focus.FocusDiagramUtil.applyFocusFilter(state);
      focusStates.remove(state.getEditor());
   }
}
