package com.velmetia.codegen.jobs;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.report.ProblemType;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.obf.viewer.ResultViewer;
import com.velmetia.obf.viewer.ResultViewerFactory;
import com.velmetia.obf.source.TextSource;
import com.velmetia.codegen.frontend.matching.DefaultResultGroup;
import com.velmetia.codegen.frontend.matching.FrontendMatcher;
import com.velmetia.codegen.frontend.matching.FrontendResult;
import com.velmetia.codegen.frontend.matching.MatchedResult;
import com.velmetia.codegen.frontend.matching.ResultGroup;

/**
 * Worker for the roundtrip operation. Extracts and parses the information from 
 * the source code. Provides the matched results to the model update job.
 */
public class ParserJob extends RoundtripJob {

  private final MemoryPressureMonitor queue;
  private final IEclipsePreferences preferences;
  private final FrontendMatcher parser;
  private final boolean fullParse;
  private final boolean showResultViewer;

  /**
   * The amount of work per parsed entry.
   */
  public static final int BATCH_SIZE = 100;

  /**
   * Preference key for showing the result viewer after parsing.
   */
  public static final String SHOW_RESULT_VIEWER_PREF = ParserJob.class.getName() +
      ".ShowResultViewerAfterParsing";

  /**
   * Create new job
   * 
   * @param queue the queue of the entries to parse
   * @param preferences preferences
   * @param monitor progress monitor
   * @param target the family of the job
   * @param messageLog the message log
   */
  public ParserJob(MemoryPressureMonitor queue, 
      IEclipsePreferences preferences, IProgressMonitor monitor, 
      Object target, ErrorReporter messageLog) {
    super("Parsing Text", monitor, target, messageLog);
    this.queue = queue;
    this.preferences = preferences;
    this.parser = ReversePlugin.getInstance().getGeneratorContext();

    IEclipsePreferences pluginPreferences = ReversePlugin.getInstance().getPreferenceStore();
    this.fullParse = pluginPreferences.getBoolean(AbstractRoundTripOperation.KEEP_DEBUG_INFO_PREF, false);
    this.showResultViewer = pluginPreferences.getBoolean(SHOW_RESULT_VIEWER_PREF, false);
  }

  /**
   * The job main worker process
   * 
   * @param monitor progress monitor
   * @return operation status
   */
  @Override
  protected IStatus run(IProgressMonitor monitor) {

    final List<Map.Entry<TextSource,FrontendResult>> data = queue.getData();
    final SubMonitor mainMonitor = SubMonitor.convert(monitor, "Parser Worker", data.size() * BATCH_SIZE);

    boolean filledQueue = false;
    // The memory threshold is checked before each entry; filledQueue records whether that, rather
    // than an empty queue, ended the loop.
    while (!(filledQueue = queue.isThresholdExceeded())) {

      // get next element to be processed
      Map.Entry<TextSource, FrontendResult> entry = queue.next();
      if (null == entry) { 
        break; // nothing to be done here
      }

      // parse the item: 
      IStatus status = parseEntry(entry, mainMonitor);
      // Only cancellation stops the loop; parse failures are logged inside parseEntry and parsing
      // continues.
      if(IStatus.CANCEL == status.getSeverity()) { 
        return status;
      }
    }

    // if we stopped parsing because the memory threshold is exceeded while entries remain, 
    // we postpone the parsing job by a few seconds: 
    if(filledQueue && queue.hasRemaining()) { 

     // When memory filled up while entries remain, the job runs again after 4 seconds (4000 ms).
     // Otherwise it ends here.
     final int secs = 4;
      getMessageLog().message(ProblemType.MessageSeverity.WARNING, String.format(RoundtripMessages.ParserJob_2, secs));
      schedule(secs * 1000);
    }

    return Status.OK_STATUS;
  }

  /**
   * Parse a single entry and store the results in the given queue. 
   */
  private IStatus parseEntry(Map.Entry<TextSource,FrontendResult> entry, SubMonitor mainMonitor) { 

    final TextSource source = entry.getKey();
    mainMonitor.setTaskName("Parsing '" + source.getName() + "'");
    if (mainMonitor.isCanceled()) {
      // Propagates the cancel to the shared monitor so the other roundtrip jobs stop as well.
      getMonitor().setCanceled(true);
      return new Status(IStatus.CANCEL, "com.velmetia.codegen.reverse", "Canceled Reverse Engineering.");
    }

    try { 

      FrontendResult result;
      // Empty sources are not parsed; a MatchedResult is stored for them instead.
      if (source.getContent().length() > 0) { 
        result = parseContent(source, mainMonitor.newChild(BATCH_SIZE), fullParse);
      } else {
        result = new MatchedResult(source); 
      }

      // if requested, display the result viewer showing the 
      // result so the user can see if the parsing was successful (or not). 
      if(showResultViewer) { 

        ResultViewerFactory resultViewerFactory = ReversePlugin.getInstance().getResultViewerFactory();
        if (resultViewerFactory != null && result instanceof ResultGroup) { 

          ResultViewer viewer = resultViewerFactory.createViewer((ResultGroup)result, parser.getState(), true);
          if (viewer != null) {
            viewer.show();
          }
        }
      }

      if(fullParse) { 
        // With full parsing the whole result group stays in the queue; otherwise only a reduced
        // copy is kept.
        entry.setValue(result); 
      } else { 
        entry.setValue(copyResult(result)); 
      }
    } catch(RuntimeException e) { 
      // On failure the entry keeps its previous value.
      getMessageLog().message(ProblemType.MessageSeverity.ERROR, e.getMessage(), e);
    }

    // Rescales the remaining work to the entries still left in the queue.
    mainMonitor.setWorkRemaining(queue.getRemainingCount() * BATCH_SIZE);
    return Status.OK_STATUS;
  }

  /**
   * For a result group, only source, match, flag, element and owner are copied; the copy holds no
   * reference to the group itself. Other results are returned unchanged.
   */
  private FrontendResult copyResult(FrontendResult result) { 

    if(result instanceof ResultGroup) {       
      FrontendResult intermediate = new FrontendResult();
      intermediate.setSource(result.getSource());
      intermediate.setMatch(result.isMatch());
      intermediate.setFlagged(result.isFlagged());
      intermediate.setElement(result.getElement());
      intermediate.setOwner(result.getOwner());
      return intermediate;
    }

    // if the result is not a result group, we can return the object as-is: 
    return result;
  }

  private ResultGroup parseContent(TextSource source, SubMonitor parsingProgress, boolean fullResult) { 

    ResultGroup rootElement = new DefaultResultGroup(false, fullResult, false, preferences);
    rootElement.setEngine(ReversePlugin.getInstance().getReverseEngine());
    parser.match(rootElement, source, parsingProgress, getMessageLog());
    return rootElement;
  }
}
