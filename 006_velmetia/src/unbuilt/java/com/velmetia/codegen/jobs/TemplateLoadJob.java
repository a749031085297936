/*
 * Refreshes the reverse engine, compares a XOR checksum of its template configuration with the
 * checksum stored in preferences, and reapplies the configuration only when they differ, the
 * configuration is non-empty, or the request is forced. The reapplication lives in a Runnable that
 * either runs directly or is handed to the ModelRefresher, and it sets a shared flag that also
 * covers engine changes. When that flag is set, the request's files are loaded as templates. The
 * data provider is marked updating for the whole run, runtime exceptions become an error status,
 * and scheduling combines the template rule with the workspace root.
 */
package com.velmetia.codegen.jobs;

import com.velmetia.codegen.util.Configuration;
import com.velmetia.obf.cluster.ReverseEngine;
import com.velmetia.obf.core.SchedulingRules;
import com.velmetia.obf.commands.AbstractCommand;
import com.velmetia.obf.layout.DataProvider;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.reverse.persistence.ModelRefresher;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.codegen.preferences.ReversePreferences;
import com.velmetia.obf.templates.TemplateConfiguration;
import com.velmetia.obf.templates.TemplateResource;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;

public class TemplateLoadJob extends AbstractCommand<TemplateLoadJob.TemplateLoadRequest>
{
    /**
     * Runs longer than this many milliseconds are reported with their duration when the job ends.
     */
    private static final int SLOW_TASK_MS = 100;
    /**
     * Preference key for the checksum of the last applied configuration; a missing entry reads as
     * -1.
     */
    private static final String CHECKSUM_KEY = "com.velmetia.codegen.reverse.LastActiveTemplateConfigurationChecksum";

    public static class TemplateLoadJobFactory extends AbstractCommand.CommandParamsBase<TemplateLoadJob, TemplateLoadRequest>
    {

        @Override
        public TemplateLoadJob create(TemplateLoadRequest request)
        {
            return new TemplateLoadJob(request);
        }

    }

    /**
     * Shared template rule, combined with the workspace root in getSchedulingRule so these jobs
     * serialize with template work and workspace changes.
     */
    public static final ISchedulingRule SCHEDULING_RULE = SchedulingRules.getTemplateRule();

    public static class TemplateLoadRequest extends AbstractCommand.CommandParams
    {
        /**
         * When true, the checksum and empty-configuration checks are bypassed and a forced empty
         * configuration clears the engine instead of being applied.
         */
        private final boolean force;
        private final List<IFile> files;

        public TemplateLoadRequest(List<IFile> files, boolean force)
        {
            this.files = files;
            this.force = force;
        }

        public List<IFile> getFiles()
        {
            return files;
        }
    }

    public TemplateLoadJob(TemplateLoadRequest request)
    {
        super("Loading/Updating templates", request);
    }

    @Override
    protected IStatus doExecute(IProgressMonitor monitor, IAdaptable uiInfo)
    {
        // Start time for the slow-run report in the finally block.
        long startMillies = System.currentTimeMillis();
        getErrorReporter().report(LogMessage.UPDATING_TEMPLATES);
        final ReversePlugin plugin = ReversePlugin.getInstance();
        DataProvider dataProvider = plugin.getDataProvider();

        try
        {
            // Paired with setUpdating(false) in finally, so the flag is cleared even when a
            // runtime exception ends the run.
            dataProvider.setUpdating(true);
            ReverseEngine engine = plugin.getReverseEngine();
            if (engine != null)
                engine.refresh();
            // One-element array so the anonymous Runnable can set the flag, since captured locals
            // must be effectively final; it starts as the engine's own change state.
            final boolean[] spacesChanged = new boolean[1];
            if (engine != null)
                spacesChanged[0] = engine.hasChanged();
            final TemplateConfiguration configuration;
            if (engine != null)
                configuration = engine.getConfiguration();
            else
                configuration = null;
            long configChecksum = computeChecksum(configuration);
            ReversePreferences store = ReversePlugin.getInstance().getPreferenceStore();
            // Example: stored 42 and current checksum 42 with force false skips reloading; force
            // true reloads anyway.
            long lastChecksum = store.getLong(CHECKSUM_KEY, -1);
            if ((lastChecksum == configChecksum || configuration == null || configuration.isEmpty())
                    && !((TemplateLoadRequest) getParams()).force)
            {
                // Don't refresh if the last processed template configuration is the same as the current one or
                // there is no non-empty configuration, unless forced.
            } else
            {
                final ReverseEngine finalEngine = engine;
                Runnable reload = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A forced run on an empty configuration wipes the engine and resets the
                        // template cache rather than applying nothing.
                        if (configuration != null && configuration.isEmpty()
                                && ((TemplateLoadRequest) getParams()).force)
                        {
                            plugin.getReverseEngine().clearAll();
                            plugin.getGeneratorContext().getTemplateSupport().getTemplateContext()
                                    .getTemplateCache().reset();
                        } else if (finalEngine != null && configuration != null)
                            finalEngine.applyConfiguration((Configuration) configuration);
                        // Set whichever branch ran, even when neither did, so the templates are
                        // reloaded after any reload attempt.
                        spacesChanged[0] = true;
                    }
                };

                // A null or automatic configuration is applied without involving the feedback
                // object.
                if (configuration == null || configuration.isAutomatic())
                {
                    reload.run();
                    if (engine != null)
                        store.putLong(CHECKSUM_KEY, computeChecksum(engine.getConfiguration()));
                }
                else
                {
                    ModelRefresher feedback = ReversePlugin.getInstance().getUserFeedback();
                    // Executed non-interactively when feedback is not available
                    if (feedback != null)
                    {
                        // Whether reload runs is left to feedback. The checksum persisted here
                        // is taken from the engine's configuration after the refresh call.
                        feedback.refresh(configuration, reload);
                        if (engine != null)
                            store.putLong(CHECKSUM_KEY, computeChecksum(engine.getConfiguration()));
                    } else
                    {
                        reload.run();
                        if (engine != null)
                            store.putLong(CHECKSUM_KEY, computeChecksum(engine.getConfiguration()));
                    }
                }
            }
            // True when the engine reported a change or the reload Runnable ran.
            if (spacesChanged[0])
            {
                List<IFile> iFiles = ((TemplateLoadRequest) getParams()).getFiles();
                plugin.getGeneratorContext().getTemplateSupport().loadTemplates(engine,
                        iFiles, getErrorReporter(), monitor);
            }
        } catch (RuntimeException e)
        {
            // The finally block still clears the updating flag and reports slow runs before this
            // status is returned.
            return new Status(IStatus.ERROR, "com.velmetia.codegen.reverse",
                    LogMessage.INTERNAL_ERROR_UPDATING_TEMPLATES.getMessage(), e);
        } finally
        {
            dataProvider.setUpdating(false);
            long duration = System.currentTimeMillis() - startMillies;
            if (duration > SLOW_TASK_MS)
            {
                getErrorReporter().reportWithArguments(LogMessage.UPDATING_TEMPLATES_DONE, new Object[]
                            {duration });
            }
        }

        return new Status(IStatus.OK, "com.velmetia.codegen.reverse",
                "Finished loading/updating templates.");
    }

    /**
     * XOR of the checksums of the added, changed and removed resources, independent of their
     * order; null gives 0. Example: added 3 and 5, removed 6 gives 3^5=6, then 6^6=0, so a
     * non-null configuration can also yield 0.
     */
    public long computeChecksum(TemplateConfiguration b)
    {
        if (b == null)
        {
            return 0;
        }
        long result = 0;
        result = xorChecksums(result, b.getAddedResources());
        result = xorChecksums(result, b.getChangedResources());
        result = xorChecksums(result, b.getRemovedResources());
        return result;
    }

    /**
     * Folds each resource checksum into the running value; an empty collection returns it
     * unchanged.
     */
    private long xorChecksums(long result, Collection<TemplateResource> templates)
    {
        for (TemplateResource info : templates)
        {
            result ^= info.getChecksum();
        }
        return result;
    }

    @Override
    protected void clearContexts()
    {
        // Removes each undo context the command currently holds.
        IUndoContext[] contexts = getContexts();
        for (int i = 0; i < contexts.length; i++)
        {
            IUndoContext context = contexts[i];
            removeContext(context);
        }
    }

    @Override
    protected CommandKind getKind()
    {
        return CommandKind.BACKGROUND;
    }

    @Override
    public ISchedulingRule getSchedulingRule() throws CoreException
    {
        // Requires both the template rule and the workspace root, so the job waits for conflicting
        // workspace operations.
        return MultiRule.combine(SCHEDULING_RULE, ResourcesPlugin.getWorkspace().getRoot());
    }
}
