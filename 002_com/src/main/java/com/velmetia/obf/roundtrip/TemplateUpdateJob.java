/*
 * Reloads the generator and reverse templates as a background command, and reparses the given
 * files when the reverse configuration changes. doExecute first has the generator update its
 * templates and stops on a failing status. It then enables the template engine, resets the reverse
 * registry and compares an XOR checksum of the registry's configuration with the one kept in the
 * plugin preferences. The configuration is applied directly or through the ModelRefresher, by a
 * task that flags the change, and a flagged change makes loadAllTemplates run for the files. The
 * finally block disables the engine again and reports slow runs.
 */
package com.velmetia.obf.roundtrip;

import com.velmetia.codegen.oaw.TemplateRegistryUpdater;
import com.velmetia.codegen.util.TemplateConfiguration;
import com.velmetia.obf.reverse.persistence.ModelRefresher;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.config.ConfigItem;
import com.velmetia.obf.config.ConfigSet;
import com.velmetia.obf.commands.AbstractCommand;
import com.velmetia.layout.LayoutContext;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.codegen.core.GenerationRule;
import com.velmetia.obf.settings.ReversePreferences;
import com.velmetia.obf.ast.TemplateRegistry;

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

/**
 * Reloads the reverse template registry. When the checksum of the template configuration differs from the
 * stored one, or a reset is forced, the configuration is applied; afterwards the given files are processed again.
 */
public class TemplateUpdateJob extends
    AbstractCommand<TemplateUpdateJob.TemplateUpdateArgs> {

  private static final int SLOW_UPDATE_MILLIS = 100;
  /**
   * Preference key under which the checksum of the last stored configuration is kept between runs.
   */
  private static final String CHECKSUM_KEY = "com.velmetia.codegen.reverse.LastActiveTemplateConfigurationChecksum";

  /**
   * Factory through which the command framework builds a job from its arguments.
   */
  public static class JobCreator extends CommandParamsBase<TemplateUpdateJob, TemplateUpdateArgs> {
    @Override
    public TemplateUpdateJob create(TemplateUpdateArgs params) {
      return new TemplateUpdateJob(params);
    }
  }

  /**
   * Fetched once at class load and combined with the workspace root in getSchedulingRule.
   */
  public static final ISchedulingRule SCHEDULING_RULE = GenerationRule.getRule();

  public static class TemplateUpdateArgs extends CommandParams {
    /**
     * Read directly by doExecute; when true, the configuration is applied even if its checksum is
     * unchanged or it is empty.
     */
    private final boolean forceReset;
    private final List<IFile> files;

    public TemplateUpdateArgs(List<IFile> files, boolean forceReset) {
      this.files = files;
      this.forceReset = forceReset;
    }

    public List<IFile> getFiles() {
      return files;
    }
  }

  public TemplateUpdateJob(TemplateUpdateArgs params) {
    super("Loading/Updating templates", params);
  }

  @Override
  protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) {
    // The measured time also covers the generator update below, so the reported duration includes
    // it.
    final long begin = System.currentTimeMillis();
    getErrorReporter().info(LogMessage.UPDATING_TEMPLATES);
    final ReversePlugin plugin = ReversePlugin.getInstance();
    // the reverse template set first, the generator's listener, which its registry tells of the
    // entry templates; then the generator's templates, which the reverse engine parses as well
    plugin.getReverseTemplateSetCache();
    // A failing status here is returned before the try block, so the finally step neither disables
    // the engine nor reports the duration.
    final IStatus generatorTemplates = new TemplateRegistryUpdater().updateTemplates(false,
        getParams().getFiles(), getErrorReporter(), monitor);
    if (!generatorTemplates.isOK()) {
      return generatorTemplates;
    }
    // null while no template language provider exists, as the reverse cache may be
    LayoutContext cdStatus = plugin.getTemplateEngine();
    try {
      if (cdStatus != null) {
        cdStatus.setEnabled(true);
      }
      final TemplateRegistry reverseCache = plugin.getReverseTemplateSetCache();
      if (reverseCache != null) {
        reverseCache.reset();
      }
      // A one-element array lets the anonymous Runnable below set the flag; a multi-language
      // registry starts as changed, so its files are reloaded even when no configuration is
      // applied.
      final boolean[] changed = new boolean[1];
      if (reverseCache != null) {
        changed[0] = reverseCache.isMultiLanguage();
      }
      final ConfigSet config = reverseCache != null ? reverseCache.getType() : null;
      long checksum = computeChecksum(config);
      final ReversePreferences prefs = ReversePlugin.getInstance().getPreferences();
      // -1 when nothing was stored yet, so a first run with a non-empty configuration usually
      // counts as changed.
      long prevChecksum = prefs.getLong(CHECKSUM_KEY, -1);
      // Because && binds tighter than ||, this applies when the checksum differs and the
      // configuration is non-null and non-empty, or whenever forceReset is set.
      if (prevChecksum != checksum && (config != null && !config.isEmpty()) || getParams().forceReset) {
        Runnable updateTask = new Runnable() {
          @Override
          public void run() {
            // A forced reset with an empty configuration clears every registered template and the
            // tracker's index; any other case adds the configuration as the default bundle.
            if (config != null && config.isEmpty()  && getParams().forceReset) {
              plugin.getReverseTemplateSetCache().unregisterAll();
              plugin.getOperationRunner().getTracker().getStore().getIndex().reset();
            } else if (reverseCache != null) {
              reverseCache.addDefaultBundle((TemplateConfiguration)config);
            }
            changed[0] = true;
          }
        };
        // A loaded config is applied at once. Otherwise it goes through the ModelRefresher, or runs
        // directly when there is none.
        if (config == null || config.isLoaded()) {
          updateTask.run();
        } else {
          ModelRefresher requester = ReversePlugin.getInstance().getUserFeedback();
          if (requester != null) {
            requester.confirmTemplatesReload(config, updateTask);
            if (reverseCache != null) {
              // The checksum is stored only on the ModelRefresher path. It is recomputed from the
              // registry's current type rather than reusing checksum.
              prefs.putLong(CHECKSUM_KEY, computeChecksum(reverseCache.getType()));
            }
          } else {
            updateTask.run();
          }
        }
      }
      // Set only when the registry is multi-language or the update task has already run; a task
      // handed to confirmTemplatesReload counts only if it ran before this check.
      if (changed[0]) {
        List<IFile> files = getParams().getFiles();
        plugin.getOperationRunner().getTracker().loadAllTemplates(reverseCache, files, getErrorReporter(), monitor);
      }
    } catch(RuntimeException e) {
      return new Status(IStatus.ERROR, "com.velmetia.codegen.reverse", LogMessage.INTERNAL_ERROR_UPDATING_TEMPLATES.getMessage(), e);
    } finally {
      if (cdStatus != null) {
        // Disabled in finally so that an exception inside the try does not leave the engine
        // enabled.
        cdStatus.setEnabled(false);
      }
      final long end = System.currentTimeMillis();
      final long elapsed = (end - begin);
      // Only runs longer than 100 ms are reported; for example 150 ms is logged and 80 ms is not.
      if (elapsed > SLOW_UPDATE_MILLIS) {
        getErrorReporter().report(LogMessage.UPDATING_TEMPLATES_DONE, elapsed);
      }
    }
    return new Status(IStatus.OK, "com.velmetia.codegen.reverse", "Finished loading/updating templates.");
  }

  /**
   * XORs the checksums of the added, changed and removed items and returns 0 for a null
   * configuration; the result does not depend on order, and equal checksums cancel, so items with
   * 5, 3 and 3 give 5.
   */
  public long computeChecksum(ConfigSet config) {
    if (config == null) {
      return 0;
    }
    long result = 0;
    result = xorChecksums(result, config.getAddedResources());
    result = xorChecksums(result, config.getChangedResources());
    result = xorChecksums(result, config.getRemovedResources());
    return result;
  }

  private long xorChecksums(long result, Collection<ConfigItem> items) {
    for (ConfigItem item : items) {
      result ^= item.getChecksum();
    }
    return result;
  }

  /**
   * Removes each undo context that getContexts currently returns.
   */
  protected void clearContexts() {
    IUndoContext[] contexts = getContexts();
    for (int i = 0; i < contexts.length; i++) {
      removeContext(contexts[i]);
    }
  }

  @Override
  protected CommandKind getKind() {
    return CommandKind.BACKGROUND;
  }
  
  @Override
  public ISchedulingRule getSchedulingRule() throws CoreException {
    // The combined rule keeps this job from running alongside any job that holds the generation
    // rule or any workspace resource.
    return MultiRule.combine(SCHEDULING_RULE, ResourcesPlugin.getWorkspace().getRoot());
  }
  
}
