package com.velmetia.codegen.jobs;

import com.velmetia.codegen.observed.ObservedFolders;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.commands.AbstractOperation;
import com.velmetia.obf.commands.AbstractCommand;
import com.velmetia.obf.jobs.ItemQueue;
import com.velmetia.logging.UmlLabLogger;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.language.TargetLanguage;
import com.velmetia.language.Usage;
import com.velmetia.language.Declaration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.uml2.uml.Element;

/**
 * Analyses the usages found in the given files and maps them to the UML 
 * elements of the given package. 
 */
 public class UsageAnalysisJob 
  extends AbstractOperation<UsageAnalysisJob.AnalysisRequest,
                            Map<Element, List<Usage>>> {

  /**
   *  Factory to create a {@link UsageAnalysisJob} instance. 
   */
  public static class UsageAnalysisJobFactory extends AbstractCommand.CommandParamsBase<UsageAnalysisJob, AnalysisRequest > { 

    /**
     * {@inheritDoc}
     */
    @Override
    public UsageAnalysisJob create(AnalysisRequest input) {
      return new UsageAnalysisJob(input);
    }
  }

  /**
   * Input of the request for the usage analysis job. 
   */
  public static class AnalysisRequest extends AbstractCommand.CommandParams { 

    private final ItemQueue<AnalysisItem> items;
    private final org.eclipse.uml2.uml.Package umlPackage; 

    /**
     * Creates a new request with the items to be analyzed. 
     * 
     * @param items the items to analyze
     * @param umlPackage the package in which the elements should be looked up
     */
    public AnalysisRequest(ItemQueue<AnalysisItem> items, org.eclipse.uml2.uml.Package umlPackage) {
      this.items = items;
      this.umlPackage = umlPackage;
    }

    /**
     * @return the items
     */
    public ItemQueue<AnalysisItem> getItems() {
      return items;
    }

    /**
     * @return the umlPackage
     */
    public org.eclipse.uml2.uml.Package getUmlPackage() {
      return umlPackage;
    }
  }

  /**
   * Wrapper for a single item to be analyzed. Contains all information required 
   * to analyze the usages of a single source file. 
   */
  public static class AnalysisItem { 

    private TargetLanguage language;
    private IFile file; 

    /**
     * Creates a new item for the given file with target language. 
     * 
     * @param language the target language for analysis
     * @param file the file that should be analyzed 
     */
    public AnalysisItem(TargetLanguage language, IFile file) {
      this.language = language;
      this.file = file;
    }

    /**
     * @return the language
     */
    public TargetLanguage getLanguage() {
      return language;
    }

    /**
     * @return the file
     */
    public IFile getFile() {
      return file;
    }
  }

  /**
   * Progress ticks given to each file; the total is the remaining file count times this, e.g. 3
   * files give 300 ticks.
   */
  private static final int MAX_PER_UNIT = 100;

  /**
   * Creates a new job. 
   * 
   * @param request the information for the build job
   */
  public UsageAnalysisJob(AnalysisRequest request) {
    super("Analyse Usages", request);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected AbstractCommand.CommandKind getKind() {
    return AbstractCommand.CommandKind.BACKGROUND;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IStatus doExecute(IProgressMonitor monitor, IAdaptable adaptable) {

    // prepare the items: 
    final ItemQueue<AnalysisItem> items = getParams().getItems();
    final SubMonitor progress = SubMonitor.convert(monitor, "Analyse Usages", items.getRemainingCount() * MAX_PER_UNIT);

    // One map collects the usages of all files; the LinkedHashMap keeps the order in which usage
    // kinds were first added, and the element mapping below follows that order.
    Map<Declaration, List<Usage>> temporaryResult = new LinkedHashMap<Declaration, List<Usage>>();    
    for(AnalysisItem next = items.next(); next != null; next = items.next()) {

      final TargetLanguage language = next.getLanguage();
      // Items without a language, or whose language contributes no usage types, are reported and
      // skipped without parsing.
      if(language == null) {
        getErrorReporter().report(LogMessage.NO_TARGET_LANGUAGE_SET);
        continue;
      }

      if(language.getUsageSpecs() == null) {
        getErrorReporter().report(LogMessage.NO_USAGE_TYPES_CONTRIBUTED_BY_CURRENT_LANGUAGE, 
            new Object[] { language });
        continue;
      }

      final IFile file = next.getFile();
      progress.setTaskName("Analyzing '" + file.getName() + "'");
      // Cancellation is checked before each file; on cancel no result is set.
      if(progress.isCanceled()) {
        return new Status(IStatus.CANCEL, "com.velmetia.codegen.reverse", 
            "Canceled analyzing usages.");
      }

      // A runtime failure in one file is only logged, so the remaining files are still analysed.
      try { 
        language.collectUsages(file, temporaryResult, progress.newChild(MAX_PER_UNIT), getErrorReporter());
      } catch(RuntimeException ex) {
        UmlLabLogger.getInstance().log(ex.getMessage(), ex, new Object[0]);
      }

      // Rescales the remaining work to the files still in the list, so skipped or failed items do
      // not stall the progress bar.
      progress.setWorkRemaining(items.getRemainingCount() * MAX_PER_UNIT);
    }

    // convert the usage kind mapped to locations to a UML element mapping: 
    Map<org.eclipse.uml2.uml.Element,List<Usage>> result = 
        new LinkedHashMap<Element, List<Usage>>();

    org.eclipse.uml2.uml.Package umlPackage = getParams().getUmlPackage();

    ObservedFolders elementLookup = CodegenPlugin.getDefault().getGenerationRegistry();
    for(Map.Entry<Declaration,List<Usage>> entry : temporaryResult.entrySet()) {

      Declaration key = entry.getKey();
      // Each usage kind is resolved by its file and offset inside the requested package; kinds
      // with no element are reported and their locations dropped.
      Element e = elementLookup.findElement(key.getFile(), key.getOffset(), umlPackage);
      if(e == null) {
        getErrorReporter().report(LogMessage.NO_ELEMENT_FOUND, new Object[] { key });
        continue;
      }

      // Several usage kinds can resolve to the same element. The first list is stored as is, and
      // later lists are appended to that same list.
      List<Usage> elementUsages = result.get(e);
      if(elementUsages == null) {
        result.put(e, entry.getValue());
      } else {
        elementUsages.addAll(entry.getValue());
      }
    }

    setResult(result);
    progress.done();
    return Status.OK_STATUS;
  }
  
}
