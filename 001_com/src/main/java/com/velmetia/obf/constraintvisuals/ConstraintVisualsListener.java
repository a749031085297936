/*
 * Listens for EMF validation results and mirrors batch OCL profile constraint outcomes onto
 * diagram visuals as constraint styles. validationOccurred filters the events, then
 * scheduleOnEditors collects the open DiagramEditor instances on the display thread and hands them
 * to a background ValidationJob. The job's update first clears earlier constraint styles on every
 * validation target and then walks the results through applyStatus. applyConstraintStyle and
 * refreshConstraint both locate a target's visual with findVisual and change it through the
 * editor's ConstraintStyleCache adapter, which holds the styles between runs.
 */
package com.velmetia.obf.constraintvisuals;

import com.velmetia.diagrams.DiagramGraph;
import com.velmetia.diagrams.DiagramObject;
import com.velmetia.diagrams.VisualStyle;
import com.velmetia.editor.DiagramEditor;
import com.velmetia.obf.ui.DisplayUtil;
import com.velmetia.obf.validation.ConstraintUtils;
import com.velmetia.obf.validation.OclConstraintValidator;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.validation.model.EvaluationMode;
import org.eclipse.emf.validation.model.IConstraintStatus;
import org.eclipse.emf.validation.service.IValidationListener;
import org.eclipse.emf.validation.service.ValidationEvent;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.Constraint;

public class ConstraintVisualsListener implements IValidationListener {
    public void validationOccurred( final ValidationEvent event ) {
        // Only batch validation runs are mirrored; every other evaluation mode returns before any
        // job is created.
        if ( event.getEvaluationMode() != EvaluationMode.BATCH ) {
            return;
        }
        
        // Process OCL profile validation only:
        if ( !event.getClientContextIds().contains( "com.velmetia.umllab.validation.context.profile.ocl" ) ) {
            return;
        }
        
        // The anonymous job captures the event and runs later on a worker thread, after
        // scheduleOnEditors has supplied the editor set.
        scheduleOnEditors(new ValidationJob(){
            @Override
            protected void update( Collection<DiagramEditor> editors ) throws Exception {
                // An empty set, as given when no workbench is running, makes the job do nothing.
                if( editors.isEmpty() ) {
                    return;
                }
                
                // Remove previously applied constraint visuals first:
                
                if ( event.getEvaluationMode() == EvaluationMode.LIVE ) {
                    for ( final Object o : event.getValidationTargets() ) {
                        EObject obj = getNotifiedObject( (Notification) o );
                        if ( obj != null ) {
                            refreshConstraint( editors, obj, null );
                        }
                    }
                }
                
                else {
                    // For batch events each validation target is cast to EObject and passed to
                    // refreshConstraint with a null constraint, clearing its cached style before
                    // new results arrive.
                    for ( final Object o : event.getValidationTargets() ) {
                        refreshConstraint( editors, (EObject) o, null );
                    }
                }
                
                // Results are applied only after all targets were cleared; swapping the two loops
                // would erase the styles just set.
                for ( final IConstraintStatus status : (List<IConstraintStatus>)event.getValidationResults() ) {
                    applyStatus( status, event, editors );
                }
            }
        });
    }

    /**
     * Recurses through multi-status trees so nested results reach the leaf handling; only
     * OclConstraintStatus leaves carry a Constraint and can be styled, and all other statuses are
     * ignored.
     */
    private void applyStatus( final IStatus status, final ValidationEvent event, final Collection<DiagramEditor> editors ) {
        if ( status.isMultiStatus() ) {
            for ( final IStatus subStatus : status.getChildren() ) {
                applyStatus( subStatus, event, editors );
            }
        } 
        
        else if ( status instanceof OclConstraintValidator.OclConstraintStatus ) {
            final OclConstraintValidator.OclConstraintStatus validationStatus = (OclConstraintValidator.OclConstraintStatus)status;
            final Collection<?> targets = event.getValidationTargets();
            
            // INFO, WARNING and ERROR enter the styling branch and then fall through to the
            // default break; OK and CANCEL severities leave the visuals unstyled.
            switch ( status.getSeverity() ) {
                case IStatus.INFO:
                case IStatus.WARNING:
                case IStatus.ERROR: {
                    if ( event.getEvaluationMode() == EvaluationMode.LIVE ) {
                        for ( final Object target : targets ) {
                            final EObject notified = getNotifiedObject( (Notification) target );
                            if ( notified != null )
                                applyConstraintStyle( editors, (EObject) target, validationStatus.getOclConstraint() );
                        }
                    }
                    
                    else {
                        // Each reported constraint is applied only to the validation target that
                        // the status concerns. Targets that are not EObjects are skipped.
                        for ( final Object o : targets ) {
                            if ( o instanceof EObject && status instanceof IConstraintStatus
                                    && o == ((IConstraintStatus) status).getTarget() ) {
                                applyConstraintStyle( editors, (EObject) o, validationStatus.getOclConstraint() );
                            }
                        }
                    }
                }
                
                default: break;
            }
        }
    }
    
    /**
     * Fetches the EObject from a given notification.
     * 
     * @param notification The notification to examine.
     * @return The notifier if it is an EObject, otherwise {@code null}.
     */
    private EObject getNotifiedObject( Notification notification ) {
        final Object obj = notification.getNotifier();
        return obj instanceof EObject ? (EObject) obj : null; 
    }

    /**
     * A null style from ConstraintUtils leaves every editor untouched. Otherwise the style is
     * recorded in each editor where the context has a visual, so one target can be styled in
     * several open diagrams.
     */
    private void applyConstraintStyle( final Collection<DiagramEditor> editors, final EObject context, final Constraint constraint ) {
        VisualStyle style = ConstraintUtils.getVisualProperties( constraint );
        if ( style != null ) {
            for ( final DiagramEditor editor : editors ) {
                DiagramObject v = findVisual( editor, context );
                if ( v != null ) {
                    ((ConstraintStyleCache)editor.getAdapter( ConstraintStyleCache.class ))
                        .setConstraintStyle( v, constraint, style );
                }
            }
        }
    }
    
    /**
     * Remove the given constraint visual from the given context object.
     */
    private void refreshConstraint(
            Collection<DiagramEditor> editors,
            EObject context, Constraint constraint )
    {
        // update calls this with a null constraint, and the cache decides what that removes;
        // editors where the object has no visual are skipped.
        for ( final DiagramEditor editor : editors ) {
            DiagramObject v = findVisual( editor, context );
            if ( v != null ) {
                ((ConstraintStyleCache)editor.getAdapter( ConstraintStyleCache.class ))
                    .removeConstraintFrom( v, constraint );
            }
        }
    }

    /**
     * Carries the editor set collected by scheduleOnEditors; setEditors must be called before
     * schedule, otherwise update receives null.
     */
    private abstract class ValidationJob extends Job {
        private Collection<DiagramEditor> editors;
        
        public ValidationJob() {
            super( "Applying OCL constraint-visuals to editors." );
            
            // A system job that the user did not start, so it stays out of the user's progress
            // display.
            this.setUser( false );
            this.setSystem( true );
        }
        
        /**
         * Any exception from update, including a failed cast of a validation target, becomes an
         * ERROR status under the editor plug-in id instead of propagating.
         */
        protected IStatus run( IProgressMonitor monitor ) {
            try {
                update(editors);
            }
            catch (Exception e) {
                return new Status( IStatus.ERROR, "com.velmetia.diagrams.editor", "Could not apply OCL constraint-validation results to editors.", e ); 
            }
            return Status.OK_STATUS;
        }
        
        protected abstract void update( Collection<DiagramEditor> editors ) throws Exception;
        public void setEditors( Collection<DiagramEditor> value ) {
            editors = value;
        }
    }
    
    
    private void scheduleOnEditors( final ValidationJob job ) {
        
        // Outside a running workbench there are no editors to find, so the job runs with an empty
        // set and update returns at once.
        if ( !PlatformUI.isWorkbenchRunning() ) {
            job.setEditors(Collections.<DiagramEditor>emptySet());
            job.schedule();
            return;
        }
        
        final LinkedHashSet<DiagramEditor> editors = new LinkedHashSet<DiagramEditor>();
        
        // The workbench page is read on the display thread through asyncExec, and the job is
        // scheduled from inside the runnable, so it never starts before the set is filled.
        PlatformUI.getWorkbench().getDisplay().asyncExec( new Runnable() {
            public void run() {
                final IWorkbenchWindow window = DisplayUtil.getActiveWorkbenchWindow();
                if (window == null) {
                    return;
                }
                final IWorkbenchPage page = window.getActivePage();
                // Without an active window or page the runnable returns early and the job is never
                // scheduled, so this validation event leaves the visuals unchanged.
                if (page == null) {
                    return;
                }
                for ( final IEditorReference reference : page.getEditorReferences() ) {
                    // getEditor(false) does not restore editors that were never instantiated, so
                    // only DiagramEditor parts already created are collected; the LinkedHashSet
                    // drops repeats and keeps the page order.
                    final IEditorPart editor = reference.getEditor( false );
                    if ( editor instanceof DiagramEditor ) {
                        editors.add( (DiagramEditor)editor );
                    }
                }
                job.setEditors(editors);
                job.schedule();
            }
        });
    }

    /**
     * Tries progressively wider scopes and returns the first visual found. For a property owned by
     * a class in a package, it searches inside the class's visual, then the resolved diagram, then
     * the visuals of the package and each further ancestor, and finally takes the first of all
     * visuals the layout knows for the target, or null.
     */
    private DiagramObject findVisual( final DiagramEditor editor, final EObject target ) 
    {
        // Try to find the context via the container:
        
        final EObject container = target.eContainer();
        final Object containerViz = editor.getLayout().findVisual( container, null );
        
        if ( containerViz != null ) {
            final DiagramObject v = findVisualFor( editor, containerViz, target );
            if ( v != null ) {
                return v;
            }
        }
        
        // Try to find the context via the diagram:
        
        final DiagramObject v = findVisualFor( editor, editor.getResolvedDiagram(), target );
        if ( v != null ) {
            return v;
        }
        
        // Try to find the context via arbitrary container lookup:
        
        EObject context = container == null ? null : container.eContainer();
        // Starts at the grandparent because the direct container was already tried above; the walk
        // ends at the root, whose eContainer is null.
        while ( context != null ) {
            final Object parent = editor.getLayout().findVisual( context, null );
            if ( parent != null ) {
                final DiagramObject parentViz = findVisualFor( editor, parent, target ); 
                if ( parentViz != null ) {
                    return parentViz;
                }
            }
            
            context = context.eContainer();
        }
        
        // Lookup context in general:
        
        final Collection<?> views = editor.getLayout().getVisualsFor( target );
        // This last step ignores scope and takes whichever visual the collection yields first; a
        // view that is not a DiagramObject gives null.
        Object view = views.isEmpty() ? null : views.iterator().next();
        return view instanceof DiagramObject ? (DiagramObject)view : null;
    }
    
    /**
     * Looks up the visual for the target within the given context, or without
     * a context if it is neither a diagram element nor diagram contents.
     */
    private DiagramObject findVisualFor( 
            final DiagramEditor editor,
            final Object context, 
            final EObject target )
    {
        final Object scope = !(context instanceof DiagramObject) && !(context instanceof DiagramGraph) ? null : context;
        
        Object view = editor.getLayout().findExisting( target, scope );

        // findExisting may return other view types; only a DiagramObject counts as found, and
        // anything else lets findVisual try its next scope.
        return view instanceof DiagramObject ? (DiagramObject)view : null;
    }
}
