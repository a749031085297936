/*
 * Rewrites every cached textual usage of one renamed model element, running as a recording command
 * inside the update compound that UsageCache builds before commit. For each file it groups usages
 * by enclosing region and takes each region's text from the cache's snapshots or from the file. It
 * finds the template that produced each usage by rendering the language's templates under the old
 * name and comparing text, then renders that template under the new name, splices it in and shifts
 * later offsets. Each changed region is queued as a parser job that reparses it and applies the
 * results to the model. Both steps add the element to the cache's active set, so their own name
 * changes are not dispatched again.
 */
package com.velmetia.obf.usages;

import com.velmetia.codegen.frontend.matching.DefaultResultGroup;
import com.velmetia.codegen.frontend.matching.GeneratorContext;
import com.velmetia.codegen.frontend.matching.ResultGroup;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.MethodCall;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.constants.Constant;
import com.velmetia.obf.constants.StringConstant;
import com.velmetia.obf.engine.ConnectionGroup;
import com.velmetia.obf.engine.ReverseEngine;
import com.velmetia.obf.evaluation.ExpressionEvaluator;
import com.velmetia.obf.generator.CodeGenerator;
import com.velmetia.obf.generator.ModelRegistry;
import com.velmetia.obf.elements.ParseDetails;
import com.velmetia.obf.elements.ElementSpan;
import com.velmetia.obf.parsing.ParseMode;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.results.CodegenSource;
import com.velmetia.obf.results.OperationResult;
import com.velmetia.obf.results.ReplacementResult;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.layout.Tree;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.obf.targetlanguage.CodeLocation;
import com.velmetia.obf.targetlanguage.TargetLanguage;
import com.velmetia.obf.util.CaseEntry;
import com.velmetia.obf.util.FileUtil;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.matching.ObjectValue;

import java.util.ArrayList;
import java.util.Collections;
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
 * Command that updates all usages of an element
 **/
public class UsageUpdateCommand extends RecordingCommand {
    /**
     * Supplies the usage and snapshot maps and the active-element set that suppresses re-dispatch
     * of this command's own changes.
     */
    private final UsageCache cache;
    /**
     * The parser-job list owned by the caller; queueSourceUpdate appends to it, and UsageCache
     * executes it only after all update commands in the same compound.
     */
    private final List<Command> commands;
    private final NamedElement element;
    /**
     * Name before the rename; templates are rendered under it to recognise which template produced
     * each existing usage text.
     */
    private final String oldName;

    public UsageUpdateCommand(String oldName, NamedElement element, List<Command> commands, UsageCache cache, TransactionalEditingDomain domain) {
        super(domain, "Updating Usages for Element " + element);
        this.cache = cache;
        this.commands = commands;
        this.element = element;
        this.oldName = oldName;
    }

    protected void doExecute() {
        // not interested in changes from this operation
        try {
            // Registering first means any name notification raised during the update is skipped by
            // UsageCache.dispatchNotification; the finally block removes the element even when
            // updating throws.
            cache.getActiveElements().add(element);
            updateUsages();
        } finally {
            cache.getActiveElements().remove(element);
        }
    }

    private void updateUsages() {
        // get usages of the element
        Map<Element, Map<IFile, List<CodeLocation>>> usagesByElement = cache.getUsagesByElement();
        // The map is an unmodifiable view, but the CodeLocation objects in it are changed below
        // through setOffset and setSource, so the cache sees their new state.
        Map<IFile, List<CodeLocation>> usages = usagesByElement.get(element);

        if (usages == null || usages.size() == 0)
            return;

        // One generator serves every usage of this execution and is released in the outer finally
        // block.
        CodeGenerator generator = ModelRegistry.getInstance().createGenerator();
        // Per-language memo of templates paired with their text rendered under the old name,
        // filled lazily by findTemplateKind and discarded when this method returns.
        Map<TargetLanguage, List<Map.Entry<UsageTemplate, String>>> templateKinds = new LinkedHashMap<TargetLanguage, List<Map.Entry<UsageTemplate, String>>>();

        IProgressMonitor progress = new NullProgressMonitor();
        ErrorReporter log = ErrorReporter.getInstance();

        try {
        for (Map.Entry<IFile, List<CodeLocation>> fileEntry : usages.entrySet()) {
            try {
                IFile file = fileEntry.getKey();
                // A file that no longer exists is skipped silently and its locations stay in the
                // cache.
                if (!file.exists()) continue;

                // Read at most once per file, and only when some region has no cached snapshot.
                String fileContent = null;

                // group elements to update
                Map<ParseDetails, List<CodeLocation>> locationsByElement = new LinkedHashMap<>();
                // Starts with the same locations as locationsByElement but also collects other
                // elements' locations in those regions, because every location after an edit point
                // must shift, not only this element's.
                Map<ParseDetails, List<CodeLocation>> allLocationsByElement = new LinkedHashMap<>();

                for (CodeLocation location : fileEntry.getValue()) {
                    ParseDetails element = location.getElement();

                    List<CodeLocation> locations = locationsByElement.get(element);
                    List<CodeLocation> allLocations = allLocationsByElement.get(element);

                    if (locations == null) {
                        locations = new ArrayList<>();
                        locationsByElement.put(element, locations);

                        allLocations = new ArrayList<>();
                        allLocationsByElement.put(element, allLocations);
                    }
                    locations.add(location);
                    allLocations.add(location);
                }

                // merge all locations by elementHolder for correct offset updates
                for (Map.Entry<Element, Map<IFile, List<CodeLocation>>> entry : usagesByElement.entrySet()) {
                    // Only regions already holding a usage of the renamed element receive other
                    // elements' locations; nothing is edited in the other regions, so their
                    // locations are not needed.
                    if (entry.getKey() != element) {
                        Map<IFile, List<CodeLocation>> usages2 = entry.getValue();

                        List<CodeLocation> allLocations = usages2.get(file);

                        if (allLocations != null) {
                            for (CodeLocation location : allLocations) {
                                List<CodeLocation> allLocations2 = allLocationsByElement.get(location.getElement());

                                if (allLocations2 != null) allLocations2.add(location);
                            }
                        }
                    }
                }

                // get the cached sources for snapshot handling
                Map<ParseDetails, String> sourceMap = cache.getSourceSnapshots().get(file);

                // refactor content per elementHolder
                for (Map.Entry<ParseDetails, List<CodeLocation>> locationsEntry : locationsByElement.entrySet()) {
                    // Holder start and end delimit the region in the file; usage offsets are used
                    // as indexes into the region text, not the whole file.
                    ParseDetails elementHolder = locationsEntry.getKey();

                    // this is the latest element content, that we update
                    // it is updated after each individual refactoring
                    String currentContent = null;

                    // check if we have a cached content
                    if (sourceMap != null) {
                        // A snapshot from an earlier rename takes priority, since this command
                        // never writes the file and the disk text would lack earlier edits.
                        currentContent = sourceMap.get(elementHolder);
                    }

                    // if there is NO cached content, then we need to go back to the file
                    if (currentContent == null) {
                        if (fileContent == null)
                            fileContent = FileUtil.readContent(file);

                        // Start is inclusive and end exclusive, as in String.substring.
                        currentContent = fileContent.substring(elementHolder.getStart(), elementHolder.getEnd());
                    }

                    // Kept to decide afterwards whether any usage actually changed the region and
                    // a reparse is needed.
                    String startSource = currentContent;

                    // now perform the refactoring on the content
                    for (CodeLocation usage : locationsEntry.getValue()) {
                        // skip self references
                        if (usage.getSource().equals(oldName) && isSelfReference(elementHolder)) continue;

                        // Length of the text currently at this location, taken before setSource
                        // replaces it; both the splice and the offset shift depend on it.
                        int usageLength = usage.getSource().length();

                        // now find and generate the template
                        UsageTemplate template = findTemplateKind(usage, element, oldName, templateKinds, log, progress);
                        // A null template means no template rendered under the old name equals
                        // this usage text, so the usage is reported and left untouched, with no
                        // offsets shifted.
                        if (template == null) {
                            log.report(LogMessage.USAGE_KIND_NOT_DETECTED, new Object[] { usage, element });
                            continue;
                        }

                        String languageName = template.getLanguage();
                        String templateSource = template.getTemplate();

                        // Rendered again from the same template, but with the element already
                        // carrying its new name.
                        String newCode = generator.generate(element, templateSource, languageName, progress, log);

                        // find length difference: on that, we may need to adjust the offsets (for each elementHolder is different!)
                        int diff = usageLength - newCode.length();

                        int offset = usage.getOffset();

                        // offset corrections of subsequent usages: in each file!
                        if (diff != 0) {
                            // The list includes the renamed element's own later usages in this
                            // region, so later iterations of the loop already use shifted offsets.
                            for (CodeLocation usage2 : allLocationsByElement.get(elementHolder)) {
                                int offset2 = usage2.getOffset();

                                // Example: old text 'foo' (3 chars) at offset 10 becomes 'fooBar'
                                // (6 chars), so diff is -3 and a location at 20 moves to 23; the
                                // edited location and earlier ones keep their offsets because of
                                // the strict comparison.
                                if (offset2 > offset) {
                                    usage2.setOffset(offset2 - diff);
                                }
                            }
                        }

                        // update the actual element
                        usage.setSource(newCode);
                        // Splices the region as the prefix up to offset, then the new code, then
                        // everything after the old usage's end; the builder capacity is only an
                        // initial size and grows as needed.
                        try {
                            // finally update the content !!!
                            currentContent = new StringBuilder(offset + usageLength)
                                    .append(currentContent.substring(0, offset))
                                    .append(newCode)
                                    .append(currentContent.substring(offset + usageLength))
                                    .toString();

                        } catch (StringIndexOutOfBoundsException e) {
                            // The failing splice is reported and the region keeps its previous
                            // text for this usage; the loop continues with the next usage.
                            log.report(UsageMessage.STRING_INDEX, new Object[] { currentContent, e });
                        }
                    }
                    // now updated the cache / source map
                    if (sourceMap == null) {
                        // Registered in the cache at once so the snapshot outlives this command
                        // and later renames of any element in this file read it.
                        sourceMap = new LinkedHashMap<>();
                        cache.getSourceSnapshots().put(file, sourceMap);
                    }

                    // Stored even when unchanged, so the region is read from the snapshot rather
                    // than the file next time.
                    sourceMap.put(elementHolder, currentContent);

                    // queue the source update if nodes changed
                    if (!startSource.equals(currentContent)) {
                        // Only regions whose text differs from startSource are reparsed, and the
                        // parse runs later as a separate command from the shared list.
                        queueSourceUpdate(currentContent, elementHolder, log, progress);
                    }
                }
            } catch (CoreException e) {
                // Wrapping as unchecked aborts the remaining files; the generator is still cleaned
                // up by the outer finally.
                throw new RuntimeException(e);
            }
        }
        } finally {
            generator.cleanup();
        }
    }

    /**
     * Returns true only for an ElementSpan holding an Element whose parsed node is an expression
     * that, evaluated with 'this' bound to that holder element, yields the renamed element's
     * current name.
     */
    private boolean isSelfReference(ParseDetails elementHolder) {
        // check, if we are referencing our self
        if (elementHolder instanceof ElementSpan) {
            Object o = elementHolder.getValue();
            if (o instanceof Element) {
                Element element = (Element) o;
                Tree node = (Tree) ((ElementSpan) elementHolder).getNode();
                ReversePlugin plugin = ReversePlugin.getInstance();

                Node b = plugin.getDataProvider().getNode(node);
                if (b instanceof Expressible) {
                    ExpressionEvaluator resolver = plugin.getResourceFactory().getEvaluator();

                    try {
                        // Any evaluation failure is swallowed and the method falls through to
                        // false, so the usage is then processed as normal.
                        InfoNode info = new InfoNode("this", (Element) element);
                        Object value = resolver.evaluate((Expressible) b, info);

                        if (value instanceof String) {
                            // The name compared is the new one, because the rename has already
                            // been applied to the model when this command runs.
                            if (((String) value).equals(this.element.getName())) return true;
                        }
                    } catch (Exception e) {
                        // don't care
                    }
                }
            }
        }
        return false;
    }

    /**
     * Selects the template whose rendering under the old name equals the usage text exactly;
     * returns null when none matches, and the last match when several do, after reporting the
     * ambiguity.
     */
    private UsageTemplate findTemplateKind(CodeLocation usage, final NamedElement element, final String oldName, final Map<TargetLanguage, List<Map.Entry<UsageTemplate, String>>> templateKinds, final ErrorReporter log, final IProgressMonitor progress) {
        final TargetLanguage language = usage.getLanguage();

        // get cached templates
        List<Map.Entry<UsageTemplate, String>> templates = templateKinds.get(language);

        // Templates for a language are generated once per updateUsages call; later usages in the
        // same language reuse the list.
        if (templates == null) {
            // we need to temporarily set the name of the element to oldName!
            final List<Map.Entry<UsageTemplate, String>> localTemplates = new ArrayList<>();

            try {
                Runnable runnable = new Runnable() {
                    public void run() {
                        // Runs inside a recording command, so the temporary rename is part of an
                        // EMF transaction that can be rolled back.
                        element.setName(oldName);

                        List<Map.Entry<UsageTemplate, String>> newTemplates = generateTemplates(element, language, log, progress);
                        // The rendered strings are copied into a plain Java list, which keeps them
                        // after the model change is undone.
                        localTemplates.addAll(newTemplates);
                    }
                };

                InternalTransactionalEditingDomain domain = TransactionUtils.getEditingDomain();
                RecordingCommand command = TransactionUtils.createRecordingCommand(domain, runnable, "test");
                // The overridden doExecute runs the command and then returns an ERROR status; an
                // EMF workspace operation rolls back its transaction on an error status, restoring
                // the new name while localTemplates keeps its strings.
                EMFCommandOperation operation = new EMFCommandOperation(domain, command) {
                    protected IStatus doExecute(IProgressMonitor myMonitor, IAdaptable info) throws ExecutionException {
                        super.doExecute(myMonitor, info);
                        return new Status(IStatus.ERROR, "com.velmetia.codegen.reverse", "this must be undone!");
                    }
                };
                // An ExecutionException only prints a trace; whatever was collected, possibly
                // nothing, is still cached for the language.
                operation.execute(progress, null);
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            templates = localTemplates;
            templateKinds.put(language, templates);
        }

        // now find the template

        UsageTemplate selectedTemplate = null;

        String content = usage.getSource();
        for (Map.Entry<UsageTemplate, String> template : templates) {
            // Exact string comparison: whitespace or formatting that differs from the rendered
            // template prevents a match.
            if (template.getValue().equals(content)) {
                if (selectedTemplate != null) {
                    log.report(LogMessage.MULTIPLE_MATCHING_USAGE_KIND_FOUND, new Object[] { usage });
                }
                // If two templates both render to the usage text, the later one in the list
                // replaces the earlier as the result.
                selectedTemplate = template.getKey();
            }
        }
        return selectedTemplate;
    }

    /**
     * Renders each of the language's templates that applies to the element, pairing template with
     * output; a null output or an exception is reported and that template is omitted.
     */
    private List<Map.Entry<UsageTemplate, String>> generateTemplates(Element element, TargetLanguage language, ErrorReporter log, IProgressMonitor progress) {
        List<UsageTemplate> usages = language.getUsages();
        CodeGenerator generator = ModelRegistry.getInstance().createGenerator();

        List<Map.Entry<UsageTemplate, String>> templates = new ArrayList<>();

        // A template qualifies when its element class is the element's class or a supertype of it;
        // a template for an unrelated or more specific class is skipped.
        for (UsageTemplate usage : usages) {
            // we must have a matching class in order to generate content
            if (usage.getElementClass().isAssignableFrom(element.getClass()) == false) continue;

            String source = usage.getTemplate();

            try {
                String code = generator.generate(element, source, language.getLanguageName(), progress, log);
                if (code != null) {
                    templates.add(new CaseEntry(usage, code));
                } else {
                    log.report(LogMessage.ERROR_GENERATING_CODE, new Object[] { element, source });
                }
            } catch (Exception e) {
                log.report(LogMessage.ERROR_GENERATING_CODE, new Object[] { element, source, e });
            }
        }
        generator.cleanup();
        return templates;
    }

    /**
     * Builds a command that reparses one region's updated text and applies the parse results to
     * the region's model element, and appends it to the shared parser-job list instead of running
     * it.
     */
    private void queueSourceUpdate(final String currentContent, final ParseDetails elementHolder, final ErrorReporter log, final IProgressMonitor monitor) {
        // queue a command that parses the updated code
        RecordingCommand parserUpdate = new RecordingCommand(TransactionUtils.getEditingDomain(), "Updating Usages") {
            protected void doExecute() {
                // Marks the element active for the parse as well, so name notifications raised
                // while results are applied are not dispatched again for it.
                Set<Element> activeElements = cache.getActiveElements();
                activeElements.add(element);
                try {
                    ReversePlugin plugin = ReversePlugin.getInstance();

                    // get the generator context
                    GeneratorContext context = plugin.getGeneratorContext();

                    // now parse the content:
                    ResultGroup group = new DefaultResultGroup(true, true);

                    // trim the source on the right side
                    int end = currentContent.length();
                    // Trailing characters at or below ' ', including spaces, tabs, newlines and
                    // other control characters, are cut; for 'a;\n  ' end drops from 5 to 2.
                    char[] chars = currentContent.toCharArray();

                    while (end > 0 && chars[end - 1] <= ' ') end--;

                    String trimmed = currentContent.substring(0, end);
                    // Remembered so the stripped whitespace can be restored in replacement values
                    // after parsing.
                    boolean isRightTrim = end < currentContent.length();

                    TextSource ts = new TextSource(trimmed);

                    // The connection group is looked up from the region's parse details; a null
                    // template means no parser is available, reported as TEMPLATE_NOT_FOUND.
                    ConnectionGroup connectionGroup = plugin.getTemplateLanguage().findConnectionGroup(elementHolder, log);
                    if (connectionGroup.getTemplate() != null) {
                        // create a new ReverseEngine to parse the extracted node
                        ReverseEngine engine = new ReverseEngine();

                        // here we create a sub-engine for the isolated node
                        engine.setConnectionGroup(connectionGroup);
                        // A fresh engine bound to only this group parses the isolated region
                        // rather than the whole file.
                        group.addEngine(engine);

                        // and execute the parser
                        context.parse(group, ts, ParseMode.ALL, null, log);

                        // A null result is reported as PARSING_FAILED and nothing is applied.
                        CodegenSource result = group.getResult();
                        // attach already resolved user nodes to the parser results
                        if (result != null) {
                            // Results are applied only when the region's value is a model Element;
                            // otherwise the parse result is dropped.
                            Object contactObject = elementHolder.getValue();
                            if (contactObject instanceof Element) {
                                Element contact = (Element) contactObject;

                                if (elementHolder instanceof ElementSpan) {
                                    Object userNode = ((ElementSpan) elementHolder).getElementValue();

                                    // When the region already has a resolved element value, the
                                    // first matching expression is redirected to it through an
                                    // added ReplacementResult, and the scan stops.
                                    if (userNode != null) {
                                        resultLoop:
                                        for (OperationResult opResult : result.getResults()) {
                                            Expressible expressible = opResult.getExpression();

                                            if (expressible instanceof Variable) {
                                                Variable var = (Variable) expressible;

                                                Expressible parentNode = var.getParentNode();

                                                // Matches a variable whose parent variable's type
                                                // accepts the existing value; the parent, not the
                                                // variable itself, becomes the replacement target.
                                                if (parentNode instanceof Variable) {
                                                    Variable parentVar = (Variable) parentNode;

                                                    // here we found a variable that is connected to a user node
                                                    if (parentVar.getValueType().getClassHandler().isInstance(userNode)) {
                                                        // then lets replace the findings with the user node
                                                        ReplacementResult replacement = new ReplacementResult();
                                                        replacement.setTarget(parentNode);
                                                        replacement.addValue(new ObjectValue(userNode));

                                                        result.addResult(replacement);
                                                        break resultLoop;
                                                    }
                                                }
                                            }
                                            // this is an indent call for user nodes, and then replace with the sub node
                                            if (expressible instanceof MethodCall && "indent2".equals(((Variable) expressible).getName())) {
                                                // Second pattern: a call named indent2 on a call
                                                // named getRangeAlias whose receiver type accepts
                                                // the existing value; that innermost receiver
                                                // becomes the target.
                                                Expressible arg = ((MethodCall) expressible).getReceiver();

                                                if (arg instanceof MethodCall && "getRangeAlias".equals(((Variable) arg).getName())) {
                                                    Expressible result1 = ((MethodCall) arg).getReceiver();

                                                    if (((Variable) result1).getValueType().getClassHandler().isInstance(userNode)) {
                                                        ReplacementResult replacement = new ReplacementResult();
                                                        replacement.setTarget(result1);
                                                        replacement.addValue(new ObjectValue(userNode));
                                                        result.addResult(replacement);
                                                        // This unlabeled break leaves the same loop as break
                                                        // resultLoop above.
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // now fix for right trim
                                if (isRightTrim) {
                                    // check all replacement results for strings
                                    for (OperationResult opResult : result.getResults()) {
                                        // Only string constants equal to the whole trimmed text
                                        // are swapped for the untrimmed content; a constant
                                        // covering part of the region is left as parsed.
                                        if (opResult instanceof ReplacementResult) {
                                            ReplacementResult replacement = (ReplacementResult) opResult;
                                            Constant value = replacement.getValue();
                                            // now check, if the constant can be found, that we extracted!
                                            if (value instanceof StringConstant) {
                                                StringConstant constant = (StringConstant) value;

                                                if (trimmed.equals(constant.getStringValue())) {
                                                    replacement.removeValue(constant);
                                                    replacement.addValue(new StringConstant(currentContent));
                                                }
                                            }
                                        }
                                    }
                                }
                                List<ResultGroup> groups = Collections.singletonList(group);
                                // Applies the parsed and patched results to the region's element
                                // within this command's transaction.
                                plugin.getResourceFactory().applyResults(contact, groups, log, false, monitor);
                            }
                        } else {
                            log.report(UsageMessage.PARSING_FAILED, new Object[] { connectionGroup });
                        }
                    } else {
                        log.report(UsageMessage.TEMPLATE_NOT_FOUND, new Object[] { connectionGroup });
                    }
                } finally {
                    // Removed in finally, so a failure while parsing or applying cannot leave the
                    // element permanently suppressed in the cache.
                    activeElements.remove(element);
                }
            }
        };
        // Appended, not executed: UsageCache wraps this list into a compound command that it runs
        // after every update command of the transaction.
        commands.add(parserUpdate);
    }

}
