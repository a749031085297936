/*
 * Rewrites the text of each model element span that refers to a renamed element, and queues one
 * command per changed span that feeds the new text back through the reverse parser. doExecute
 * keeps the element in the tracker's ignored set while updateUsages runs. For each existing file,
 * usages are grouped by span, and the usages of other elements in the same spans are gathered too
 * so that their offsets can be shifted. For each usage, findUsageKind matches its code against
 * texts generated per language for the applicable UsageSpecs; the code for the matched kind is
 * then generated and spliced in, and the span's new text is cached in the tracker's file details.
 * scheduleRewrite only adds a RecordingCommand to the caller's list, and that command parses the
 * text with the span's template and regenerates the model element from the result.
 */
package com.velmetia.usages;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.assignment.AssignmentMap;
import com.velmetia.obf.assignment.SingleAssignment;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.Method;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.obf.elements.ElementSpan;
import com.velmetia.obf.elements.ParseDetails;
import com.velmetia.obf.evaluator.EvaluatorRegistry;
import com.velmetia.obf.frontend.DefaultResultContainer;
import com.velmetia.obf.frontend.ResultContainer;
import com.velmetia.obf.frontend.ReverseFrontendParser;
import com.velmetia.language.TargetLanguage;
import com.velmetia.language.Usage;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.layout.LayoutNode;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.features.ClassHandler;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.queue.ScopeKind;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.codegen.core.AbstractCodeGenerator;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.ast.TemplateRegistry;
import com.velmetia.obf.util.ContentEntry;
import com.velmetia.emf.util.TextFiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.transaction.RecordingCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.impl.InternalTransactionalEditingDomain;
import org.eclipse.emf.workspace.EMFCommandOperation;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;

/**
 * Updates the code in the files that use a renamed element, based on the usages registered in a
 * {@link UsageTracker}, and queues commands that apply the rewritten code.
 */
public class UpdateUsagesCommand extends RecordingCommand {
  /**
   * Shared with other code through its ignored-element set, its usage view and its per-file cache
   * of span texts, all of which this command reads or updates.
   */
  private final UsageTracker usageContext;
  /**
   * Caller-owned output list; each changed span adds one command here, and nothing in this class
   * executes them.
   */
  private final List<Command> commands;
  private final NamedElement element;
  private final String newName;

  public UpdateUsagesCommand(String newName, NamedElement element, List<Command> commands, UsageTracker usageContext, TransactionalEditingDomain domain) {
    super(domain, "Updating Usages for Element " + element);
    this.usageContext = usageContext;
    this.commands = commands;
    this.element = element;
    this.newName = newName;
  }

  @Override
  protected void doExecute() {
    try {
      // The element is added before the update and removed in finally, so it is ignored only while
      // the usages are updated, even when an exception escapes.
      usageContext.getIgnoredElements().add(element);
      updateUsages();
    } finally {
      usageContext.getIgnoredElements().remove(element);
    }
  }

  private void updateUsages() {
    Map<Element, Map<IFile, List<Usage>>> usagesView = usageContext.getUsagesView();
    Map<IFile, List<Usage>> map = usagesView.get(element);
    // With no usages the method returns before the generator is fetched, so the cleanup in the
    // finally block below is not reached either.
    if (map == null || map.size() == 0) {
      return;
    }
    AbstractCodeGenerator generationHandler = CodegenPlugin.getDefault().getGenerator();
    // Generated usage kinds per language, filled by findUsageKind, so each language is generated
    // once per run unless its generation failed.
    Map<TargetLanguage, List<Map.Entry<UsageSpec, String>>> codeCache = new LinkedHashMap<TargetLanguage, List<Map.Entry<UsageSpec, String>>>();
    IProgressMonitor monitor = new NullProgressMonitor();
    ErrorReporter errors = ErrorReporter.getShared();
    try {
    for (Iterator<Map.Entry<IFile, List<Usage>>> iter = map.entrySet().iterator(); iter.hasNext();) {
      try {
        Map.Entry<IFile, List<Usage>> entry = iter.next();
        IFile file = entry.getKey();
        // Files deleted since the usages were registered are skipped without a report.
        if (!file.exists()) {
          continue;
        }
        // The file text is read lazily, at most once per file, and only for spans that have no
        // cached text.
        String content = null;
        // comeAfter holds this element's usages per span. comeAfterAll holds the same usages plus,
        // after the next loop, the usages of other elements in those spans, whose offsets must
        // move when the text before them changes length.
        Map<ParseDetails, List<Usage>> comeAfter = new LinkedHashMap<ParseDetails, List<Usage>>();
        Map<ParseDetails, List<Usage>> comeAfterAll = new LinkedHashMap<ParseDetails, List<Usage>>();
        for (Iterator<Usage> usageIt = entry.getValue().iterator(); usageIt.hasNext();) {
          Usage usage = usageIt.next();
          ParseDetails element = usage.getDescription();
          List<Usage> usageList1 = comeAfter.get(element);
          List<Usage> usageList2 = comeAfterAll.get(element);
          // Both lists are created together, so the two maps always have the same keys.
          if (usageList1 == null) {
            usageList1 = new ArrayList<Usage>();
            comeAfter.put(element, usageList1);
            usageList2 = new ArrayList<Usage>();
            comeAfterAll.put(element, usageList2);
          }
          usageList1.add(usage);
          usageList2.add(usage);
        }
        for (Iterator<Map.Entry<Element, Map<IFile, List<Usage>>>> iter2 = usagesView.entrySet().iterator(); iter2.hasNext();) {
          Map.Entry<Element, Map<IFile, List<Usage>>> entry2 = iter2.next();
          // An identity comparison, so the usages of every other element in this file are
          // considered.
          if (entry2.getKey() != element) {
            Map<IFile, List<Usage>> fileMap = entry2.getValue();
            List<Usage> list2 = fileMap.get(file);
            if (list2 == null) {
              continue;
            }
            for (Iterator<Usage> usageIt = list2.iterator(); usageIt.hasNext(); ) {
              Usage usage = usageIt.next();
              ParseDetails element = usage.getDescription();
              List<Usage> list1 = comeAfterAll.get(element);
              // Spans without a usage of the renamed element are not rewritten, so other elements'
              // usages there are left alone.
              if (list1 == null) {
                continue;
              }
              list1.add(usage);
            }
          }
        }
        // Cached span texts from earlier rewrites take precedence over the file, so renames
        // applied before the file is reparsed build on each other.
        Map<ParseDetails, String> fileDetails = usageContext.getFileDetails().get(file);
        for (Iterator<Map.Entry<ParseDetails, List<Usage>>> iterator = comeAfter.entrySet().iterator(); iterator.hasNext();) {
          Map.Entry<ParseDetails, List<Usage>> entry2 = iterator.next();
          ParseDetails element = entry2.getKey();
          String originalContent = null;
          if (fileDetails != null) {
            originalContent = fileDetails.get(element);
          }
          if (originalContent == null) {
            if (content == null) {
              content = TextFiles.readText(file);
            }
            // Span start and end are absolute positions in the file, while usage offsets are
            // relative to the span start.
            originalContent = content.substring(element.getStart(), element.getEnd());
          }
          String newContent = originalContent;
          for (Iterator<Usage> iterator2 = entry2.getValue().iterator(); iterator2.hasNext();) {
            Usage usage = iterator2.next();
            // A usage already spelled with the new name is skipped only when isLocalReference
            // holds; otherwise it is regenerated like any other usage.
            if (usage.getCode().equals(newName)) {
              if (isLocalReference(element)) {
                continue;
              }
            }
            int len = usage.getCode().length();
            final UsageSpec useDetails = findUsageKind(usage, this.element, newName, codeCache, errors, monitor);
            if (useDetails == null) {
              errors.report(LogMessage.USAGE_KIND_NOT_DETECTED, usage, this.element);
              continue;
            }
            String kind = useDetails.getKeyword(); 
            String nodes = useDetails.getLabel();
            String newCode = generationHandler.generateText(this.element, nodes, kind, monitor, errors);
            // delta is the old length minus the new length; for example, replacing a 3-character
            // code with a 6-character one at offset 10 gives -3, so each later usage in the span
            // moves from offset o to o + 3.
            int delta = len - newCode.length();
            int offset = usage.getOffset();
            if (delta != 0) {
              List<Usage> list1 = comeAfterAll.get(element);
              // This list also holds the current usage, whose offset is not greater than itself,
              // so it stays unchanged.
              for (Iterator<Usage> usageIt = list1.iterator(); usageIt.hasNext(); ) {
                Usage usage2 = usageIt.next();
                int off = usage2.getOffset();
                if (off > offset) {
                  usage2.setOffset(off - delta);
                }
              }
            }
            // The usage now carries the generated code, so a later rename compares against it.
            usage.setCode(newCode);
            try {
              StringBuilder buf = new StringBuilder(offset + len);
              // Splices the new code over the old one, which covers offset to offset + len in the
              // current span text.
              buf.append(newContent.substring(0, offset));
              buf.append(newCode);
              buf.append(newContent.substring(offset + len));
              newContent = buf.toString();
            } catch (StringIndexOutOfBoundsException e) {
              // An offset outside the text is reported and the text is kept for this usage, while
              // the offset shift and setCode above remain applied.
              errors.report(UsageErrorCode.STRING_INDEX, newContent, e);
            }
          }
          // Every processed span gets its latest text cached, whether changed or not.
          if (fileDetails == null) {
            fileDetails = new LinkedHashMap<ParseDetails, String>();
            usageContext.getFileDetails().put(file, fileDetails);
          }
          fileDetails.put(element, newContent);
          if (!originalContent.equals(newContent)) { //skip unchanged content
            scheduleRewrite(newContent, element, errors, monitor);
          }
        }
      } catch (CoreException e) {
        // A CoreException aborts the remaining files; the generator's cleanup still runs in the
        // finally block.
        throw new RuntimeException(e);
      }
    }
    } finally {
      // finish is called once, after all files, also when a file's failure aborts the update.
      generationHandler.cleanup();
    }
  }

  //Returns true if the span's layout expression, evaluated with "this" bound to the span's
  //model element, yields the name of the element being renamed.
  private boolean isLocalReference(ParseDetails details) {
    // Only an ElementSpan whose value is a model element can be checked; any other span gives
    // false.
    if (!((Object)details instanceof ElementSpan)) {
      return false;
    }
    Object value = details.getValue();
    if (!(value instanceof Element)) {
      return false;
    }
    LayoutNode node = (LayoutNode)((ElementSpan)(Object)details).getNode();
    ReversePlugin plugin = ReversePlugin.getInstance();
    // The expression behind the span's layout node is evaluated by the code generator's registry.
    TreeNode treeNode = plugin.getTemplateEngine().getExpressionFor(node);
    if (!(treeNode instanceof Expressible)) {
      return false;
    }
    EvaluatorRegistry registry = plugin.getCodeGenerator().getRegistry();
    try {
      InfoNode info = new InfoNode("this", (Element)value);
      Object result = registry.evaluate((Expressible)treeNode, info);
      return (result instanceof String) && ((String)result).equals(element.getName());
    } catch (Exception e) {
      // Any evaluation failure counts as not being a local reference.
      return false;
    }
  }

  /**
   * Once per language, generates the text of each applicable usage kind with the element named
   * itemName and caches the list in codeCache; then returns the kind whose text equals the usage's
   * code, or null if none does.
   */
  private UsageSpec findUsageKind(Usage usage, final NamedElement element, final String itemName, Map<TargetLanguage, List<Map.Entry<UsageSpec, String>>> codeCache, final ErrorReporter errors,
      final IProgressMonitor monitor) {
    final TargetLanguage language = usage.getLanguage();
    List<Map.Entry<UsageSpec, String>> list = codeCache.get(language);
    if (list == null) {
      final List<Map.Entry<UsageSpec, String>> results = new ArrayList<Map.Entry<UsageSpec,String>>();
      try {
        Runnable runner = new Runnable() {
          @Override
          public void run() {
            // The rename and the generation run inside a recorded command in the shared editing
            // domain, so the name change is recorded there.
            element.setName(itemName);
            List<Map.Entry<UsageSpec, String>> kinds = generateUsageKinds(element, language, errors, monitor);
            results.addAll(kinds);
          }
        };
        final InternalTransactionalEditingDomain domain = TransactionUtils.getEditingDomain(); 
        RecordingCommand cmd = TransactionUtils.createRecordingCommand(domain, runner, "test");
        EMFCommandOperation operation = new EMFCommandOperation(domain, cmd) {
          @Override
          protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
              throws ExecutionException {
            // Runs the recorded command, then reports an error status instead of success.
            super.doExecute(monitor, info);
            return new Status(IStatus.ERROR, "com.velmetia.codegen.reverse", "this must be undone!");
          }
        };
        operation.execute(monitor, null);
      } catch (ExecutionException e) {
        // The failure is only printed. Nothing is cached for the language, so a later usage in it
        // generates the kinds again, and this usage finds no kind.
        e.printStackTrace();
        return null;
      }
      list = results;
      codeCache.put(language, list);
    }
    UsageSpec details = null;
    String code = usage.getCode();
    for (Iterator<Map.Entry<UsageSpec, String>> iter = list.iterator(); iter.hasNext();) {
      Map.Entry<UsageSpec, String> entry = iter.next();
      // When several kinds match, each extra match is reported and the last one wins; for example,
      // if two kinds both yield the usage's code, the later kind is returned.
      if (entry.getValue().equals(code)) {
        if (details != null) {
          errors.report(LogMessage.MULTIPLE_MATCHING_USAGE_KIND_FOUND, usage);
        }
        details = entry.getKey();
      }
    }
    return details;
  }

  /**
   * Generates text for each UsageSpec of the language whose element type accepts the element's
   * class, using the spec's label. A null result or an exception is reported and that spec is left
   * out, and the generator is cleaned up once after all specs.
   */
  private List<Map.Entry<UsageSpec, String>> generateUsageKinds(Element element, TargetLanguage language, ErrorReporter errors, IProgressMonitor monitor) {
    List<UsageSpec> descriptions = language.getUsageSpecs();
    AbstractCodeGenerator generationHandler = CodegenPlugin.getDefault().getGenerator();
    List<Map.Entry<UsageSpec, String>> results = new ArrayList<Map.Entry<UsageSpec, String>>();
    for (Iterator<UsageSpec> descIt = descriptions.iterator(); descIt.hasNext();) {
      UsageSpec desc = descIt.next();
      if (!desc.getElementType().isAssignableFrom(element.getClass())) {
        continue;
      }
      String itemName = desc.getLabel();
      try {
        String generate = generationHandler.generateText(element, itemName, language.getName(), monitor, errors);
        if (generate != null) {
          results.add(new ContentEntry(desc, generate));
        } else {
          errors.report(LogMessage.ERROR_GENERATING_CODE, element, itemName);
        }
      } catch (Exception e) {
        errors.report(LogMessage.ERROR_GENERATING_CODE, element, itemName, e);
      }
    }
    generationHandler.cleanup();
    return results;
  }

  /**
   * Builds a command for one changed span and adds it to commands without running it; while it
   * runs, the element is ignored again.
   */
  private void scheduleRewrite(final String newContent, final ParseDetails element, final ErrorReporter errors, final IProgressMonitor progress) {
    RecordingCommand cmd = new RecordingCommand(TransactionUtils.getEditingDomain(), "Updating Usages") {
      @Override
      protected void doExecute() {
        Set<Element> ignored = usageContext.getIgnoredElements();
        ignored.add(UpdateUsagesCommand.this.element);
        try {
          final ReversePlugin plugin = ReversePlugin.getInstance();
          final ReverseFrontendParser parser = plugin.getOperationRunner();
          ResultContainer container = new DefaultResultContainer(true, true);
          char[] chars = newContent.toCharArray();
          int i = newContent.length();
          // Trailing characters up to and including space, such as newlines and tabs, are stripped
          // before parsing; for "x = y;\n\n" the loop stops at length 6, and differ is true.
          while (i > 0 && chars[i - 1] <= ' ') {
            i--;
          }
          String trimmed = newContent.substring(0, i); 
          final boolean differ = i < newContent.length();
          TextSource text = new TextSource(trimmed);
          // The template language provider creates the executor for the span, and its layout
          // decides whether the text can be parsed at all.
          Template template = plugin.getTemplateLanguageProvider().createExecutor(element, errors);
          if (template.getLayout() != null) {
            // A registry that holds only this template, so the parser matches the text against it
            // alone.
            TemplateRegistry cache = new TemplateRegistry(); 
            cache.registerTemplate(template);
            container.setSource(cache);
            parser.parseWithMode(container, text, ScopeKind.ALL, null, errors);
            AssignmentMap map = container.getSource();
            if (map != null) {
              Object nodeType = element.getValue();
              if (nodeType instanceof Element) {
                Element modelElement = (Element)nodeType;
                if ((Object)element instanceof ElementSpan) {
                  Object actualElement = ((ElementSpan)(Object)element).getElementValue();
                  if (actualElement != null) {
                    // Binds the span's element value to the first variable whose kind's class
                    // handler accepts it. That variable is either the receiver of an assigned
                    // variable or the argument of an indent2(getRangeAlias(...)) method target,
                    // and break stops after one binding.
                    for (Assignment assignment : map.unmodifiableAssignments()) {
                      Expressible node = assignment.getTarget();
                      if (node instanceof Variable) {
                        Expressible expr = ((Variable)node).getReceiver();
                        if (expr instanceof Variable) {
                          Variable var = (Variable)expr;
                          ClassHandler cls = var.getKind().getClassHandler();
                          if (cls.isInstance(actualElement)) {
                            SingleAssignment sa = new SingleAssignment();
                            sa.setTarget(var);
                            sa.addAssignment(new ObjectValue(actualElement));
                            map.add(sa);
                            break;
                          }
                        }
                      }
                      if (node instanceof Method) {
                        if ("indent2".equals(((Variable)node).getName())) {
                          Expressible expr = ((Method)node).getFirstParameter();
                          if (expr instanceof Method && "getRangeAlias".equals(((Variable)expr).getName())) {
                            expr = ((Method)expr).getFirstParameter();
                            Variable var = (Variable)expr;
                            ClassHandler cls = var.getKind().getClassHandler();
                            if (cls.isInstance(actualElement)) {
                              SingleAssignment sa = new SingleAssignment();
                              sa.setTarget(var);
                              sa.addAssignment(new ObjectValue(actualElement));
                              map.add(sa);
                              break;
                            }
                          }
                        }
                      }
                    }
                  }
                }
                // String values equal to the trimmed text get the full untrimmed text back, so
                // whitespace removed before parsing is kept in the model.
                if (differ) {
                  for (Assignment assignment : map.unmodifiableAssignments()) {
                    if (assignment instanceof SingleAssignment) {
                      SingleAssignment singleAssignment = (SingleAssignment)assignment;
                      Value values = singleAssignment.firstAssignment();
                      if (values instanceof StringValue) {
                        StringValue value = (StringValue)values;
                        if (trimmed.equals(value.asString())) {
                          singleAssignment.removeAssignment(value);
                          singleAssignment.addAssignment(new StringValue(newContent));
                        }
                      }
                    }
                  }
                }
                //Regenerate the code of the model element from the parsed container.
                List<ResultContainer> work = Collections.singletonList(container);
                // Reached only when the span's value is a model element; otherwise the parse
                // result is dropped without a report.
                plugin.getCodeGenerator().resolveElement(modelElement, work, errors, false, progress);
              }
            } else {
              errors.report(UsageErrorCode.PARSING_FAILED, template);
            }
          } else {
            errors.report(UsageErrorCode.TEMPLATE_NOT_FOUND, template);
          }
        } finally {
          ignored.remove(UpdateUsagesCommand.this.element);
        }
      }
    };
    // Commands accumulate in creation order, one per changed span.
    commands.add(cmd);
  }
}
