/*
 * Reverse-parses a text source against a set of templates as a worklist search. Parse nodes are
 * taken from a ParseQueue and each is walked into tree nodes. Every tree node becomes a result
 * node, which may spawn further parse nodes: macro expansions, resumptions after an expansion
 * ends, and goto leaves. Leaf results gather in the container; when the queue reports done, or at
 * the end, runMatching walks them, finds fragments or roots, takes the first cycle path and hands
 * it to FragmentLayout. parseWithMode seeds the queue from entry templates, while matchTemplate
 * and runSubParse seed a fresh container and ZeroOrder queue and reuse the same parseLoop. The
 * resultNodes set outlives single calls and feeds fragment finding until removeFragments prunes
 * it.
 */
package com.velmetia.obf.frontend;

import com.velmetia.features.ClassHandler;
import com.velmetia.ast.ExpressionVariable;
import com.velmetia.ast.Loop;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.obf.backtrack.FragmentFinder;
import com.velmetia.obf.backtrack.NodeWalker;
import com.velmetia.obf.backtrack.PartIdResolver;
import com.velmetia.obf.expression.Expression;
import com.velmetia.obf.expression.InitialAssignment;
import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.obf.expression.SingleVariableAccess;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.LiteralElement;
import com.velmetia.obf.tree.TerminalElement;
import com.velmetia.obf.exception.LicenseException;
import com.velmetia.obf.lattice.CallValue;
import com.velmetia.obf.match.ForEachHandler;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.order.ZeroOrder;
import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.adapters.FragmentLayout;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.settings.ReversePreferences;
import com.velmetia.obf.queue.ParseQueue;
import com.velmetia.obf.queue.ScopeKind;
import com.velmetia.obf.queue.StrategyFactory;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.ast.ClassHandlerReference;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.cfg.ParseResultView;
import com.velmetia.obf.cfg.Resolver;
import com.velmetia.obf.cfg.WalkContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.runtime.SubMonitor;

/**
 * Besides resultNodes and the queue factory, every parse keeps its state in its own container and
 * queue, with the queue stored in the container.
 */
public class ReverseFrontendParser 
    extends AbstractFrontend
{
    /**
     * Preference value meaning no cap on the number of parsings; parseLoop keeps it as is and
     * never replaces it with the default.
     */
    public static final int UNLIMITED_THRESHOLD = -1;

    /**
     * Fallback when the preference key is absent; parseLoop turns this value, and any negative
     * other than UNLIMITED_THRESHOLD, into DEFAULT_THRESHOLD.
     */
    public static final int THRESHOLD_UNSET = 0;

    /**
     * Builds the ParseQueue for a scope kind; parseWithMode creates one per call, while
     * matchTemplate and runSubParse use a ZeroOrder queue instead.
     */
    private final StrategyFactory accessFactory = new StrategyFactory();

    /** Contains all ResultNodes that represent valid input fragments. */
    private final Set<ThreadLocalIndex> resultNodes = new LinkedHashSet<ThreadLocalIndex>(); 

    /**
     * Preference key read by parseLoop for the maximum number of parse nodes it actually parses
     * before it stops.
     */
    public static final String THRESHOLD_KEY = 
        "com.velmetia.codegen.reverse.frontend.Threshold";

    /**
     * Cap used when the preference is unset, or is not positive and not UNLIMITED_THRESHOLD.
     */
    public static final int DEFAULT_THRESHOLD = 150000;

    /** {@inheritDoc} */
	@Override
	public void process(ResultContainer container, 
                        TextSource source,
                        SubMonitor monitor,
                        ErrorReporter reporter)
    {
		// The default mode; callers that need another scope kind call parseWithMode directly.
		this.parseWithMode(container, source, ScopeKind.ALL_BUT_LEGACY,
                           monitor, reporter);
	}

	/**
	 * Order matters: the container must have both its source and its queue before entry templates
	 * become parse nodes, since createElement receives the container. After parseLoop the queue is
	 * read back from the container for the statistics and cleared, so no parse nodes stay queued
	 * between calls.
	 */
	public void parseWithMode(final ResultContainer container,
                              final TextSource source, 
                              final ScopeKind kind,
                              final SubMonitor monitor,
                              final ErrorReporter reporter)
    {
        reporter.log(LogMessage.FRONTEND_INIT_PARSING, source.getName(), kind);

        // Checked after the log line but before the container is touched, so an unlicensed call
        // leaves the container unchanged and surfaces as an unchecked exception.
        if (!ReversePlugin.getInstance().isRoundtripFeatureEnabled()) {
            throw new IllegalStateException
                (new LicenseException("No license for Reverse Engineering available."));
        }

        container.setTarget(source);
        // The queue is stored in the container as well; parseLoop and the statistics code read it
        // back through getContext instead of taking it as a parameter.
        final ParseQueue orderQueue = this.accessFactory.create(kind);
        container.setTarget(orderQueue);

        Collection<Template> entryTemplates = 
            container.getScope().getEntryTemplates();
        // Each entry template seeds the queue either once per annotation, using the annotation's
        // language template, or once for itself with its layout as handler.
        for (Template tab : entryTemplates) {
            Collection<ExpressionVariable> annotations = 
                tab.getAnnotations();
            if (annotations.size() > 0) {
                for (ExpressionVariable variable : annotations) {
                    final ParseNode parent = 
                        orderQueue.createElement(container, variable.findLanguage(), source, reporter); 
                    parent.setHandler(variable);
                    // Attaching before enqueueing gives the node its token now so it can be
                    // hidden; the later attachFragment call in parseLoop returns early because the
                    // token is already set.
                    attachFragment(parent);
                    Resolver token = parent.getToken();
                    token.setVisible(false);
                    orderQueue.enqueue(parent);
                }
            } else {
                final ParseNode node = 
                    orderQueue.createElement(container, tab, source, reporter); 
                node.setHandler(tab.getLayout());
                orderQueue.enqueue(node);
            }
        }

        // An empty queue is not an error: parseLoop then does no iteration and only the final
        // matching run happens.
        if (orderQueue.size() == 0) {
            reporter.warn(LogMessage.FRONTEND_NO_ENTRY_TEMPLATE_AVAILABLE);
        }
    
        // Maps class handlers to priorities; a value of -1 marks a handler as excluded in
        // isExcluded, and the map is also passed to the fragment finder.
        final Map<ClassHandler, Integer> priorities = 
            ReversePreferences.readPriorities(container.getPreferences());

        parseLoop((DefaultResultContainer) container,
                  priorities, monitor, reporter);

        ParseQueue queue = container.getContext();
        // NewParsings and the Total and Parsing timings come from parseLoop; the other timings are
        // added by the record helpers and runMatching, summed over all matching runs of this
        // parse.
        if (reporter.isEnabled(ErrorCategory.TIMINGS)) {
            final Statistics statistics = container.getStatistics();
            final int templateScopeAccesses = statistics.getInt("parser.caches.TemplateScopeAccesses");
            final int newParsings = statistics.getInt("parser.caches.NewParsings");
            final int newScopeAccesses = statistics.getInt("parser.caches.NewScopeAccesses");
            final int parentScopeAccesses = statistics.getInt("parser.caches.ParentScopeAccesses");

            reporter.log(LogMessage.FRONTEND_TIMINGS_1,
                  statistics.getLong("context.timings.Total"),
                  newParsings, newScopeAccesses, parentScopeAccesses, templateScopeAccesses, queue.size(),
                  container.isComplete() ? " (=> complete)" : ""
                  );
            reporter.log(LogMessage.FRONTEND_TIMINGS_2,
                  statistics.getLong("context.timings.Parsing"));
            reporter.log(LogMessage.FRONTEND_TIMINGS_3,
                  statistics.getLong("context.timings.CollectingResultNodes"));
            reporter.log(LogMessage.FRONTEND_TIMINGS_4,
                  statistics.getLong("context.timings.FragmentMatching"));
            reporter.log(LogMessage.FRONTEND_TIMINGS_5,
                  statistics.getLong("context.timings.GraphPathFinding"));
            reporter.log(LogMessage.FRONTEND_TIMINGS_6,
                  statistics.getLong("context.timings.ConvertingToModelMappingInput"));
        }

        queue.clearQueue();
	}

    /**
     * Drains the queue in its order, numbering every polled node, skipping excluded nodes and
     * those the container absorbs, parsing the rest up to the threshold and enqueuing what
     * expandResults derives. It ends on cancel, threshold, early completion or an empty queue; on
     * cancel it returns before the final matching and before any statistics are written.
     */
    private void parseLoop(final DefaultResultContainer container, 
                           final Map<ClassHandler, Integer> map,
                           final SubMonitor monitor,
                           final ErrorReporter reporter)
    {
        final ParseQueue orderQueue = container.getContext();
        // Remaining work is re-estimated after each step as queue size plus 3, the 3 reserved for
        // a matching run's newChild(3); with a null monitor SubMonitor.convert still gives a
        // usable monitor, which matchTemplate and runSubParse rely on.
        SubMonitor subMonitor = 
            SubMonitor.convert(monitor, "Parsing", 100);

        int threshold = container.getPreferences().getInt(THRESHOLD_KEY, THRESHOLD_UNSET);
        // Worked cases: -1 stays -1 (unlimited); 500 stays 500; 0 (unset) or -7 become 150000.
        threshold = threshold == UNLIMITED_THRESHOLD
            ? UNLIMITED_THRESHOLD : 
                ((threshold > THRESHOLD_UNSET)
                 ? threshold
                 : DEFAULT_THRESHOLD);

        long start = System.currentTimeMillis();
        long parsingTime = 0;
        int parsings = 0;
        int sequenceNumber = 0;
        // flag allows intermediate matching runs; thresholdReached is set only when an
        // intermediate run completes the container, and then it suppresses the final run.
        boolean flag = true;
        boolean thresholdReached = false;
        while (orderQueue.hasMoreElements()) {
            subMonitor.worked(1);

            if (subMonitor.isCanceled()) {
                reporter.warn(LogMessage.FRONTEND_USER_CANCELED_PARSING);
                return;
            }

            // Intermediate matching starts once leaf results exist and the queue reports done. A
            // failed run sets flag to false, leaving only the final run after the loop, while a
            // run that completes the container ends the loop.
            if (flag
                    && container.getNodes().size() > 0 && orderQueue.isDone()) {
                flag =
                    runMatching(container, map, false, subMonitor.newChild(3), reporter);
                if (container.isComplete()) {
                    thresholdReached = true;
                    break;
                }
                subMonitor.setWorkRemaining(orderQueue.size() + 3);
            }

            final ParseNode orderNode = orderQueue.pollElement();

            // Numbers start at 1 and count every polled node, including those skipped by the next
            // two checks.
            sequenceNumber ++;
            orderNode.setNumber(sequenceNumber);
            if (this.isExcluded(orderNode, map)) continue;
            // When addElement returns true the node is not parsed and does not count towards the
            // threshold.
            if (container.addElement(orderNode, orderQueue, this, reporter)) continue;

            // Only nodes reaching this point count: with threshold 150000, the 150001st such node
            // stops the loop without being parsed. thresholdReached stays false, so the final
            // matching still runs over what was collected; elapsed time is logged in whole
            // seconds.
            if (++parsings > threshold && threshold != UNLIMITED_THRESHOLD) {
                long now = System.currentTimeMillis();
                long eleapsedTime = (now - start) / 1000;
                String targetName = container.getTarget().getName();
                reporter.log(LogMessage.FRONTEND_THRESHOLD_REACHED,
                      targetName, threshold, eleapsedTime);
                break;
            }

            // Gives nodes created by expandResults or resumeAfter their resolver on the state's
            // stack before the walk; nodes that already have a token are left alone.
            attachFragment(orderNode);
            final WalkContext context = orderNode.getState();

            long timestamp = System.currentTimeMillis(); 
            // Only this walk is counted as parsing time, not expansion or matching.
            final List<com.velmetia.obf.cfg.TreeNode> list = getTracker().collectSteps(context, subMonitor);
            parsingTime += System.currentTimeMillis() - timestamp;

            final List<ParseNode> results = new LinkedList<ParseNode>();
            expandResults(container, orderQueue, orderNode, context, list, results);

            // Registration depends on read-only results left on the node after expandResults,
            // since createChildNode records only those and expandResults may remove some.
            if (orderNode.resultNodeCount() > 0) {
                container.registerTemplate(orderNode, reporter);
            }

            // New nodes are queued after the whole expansion, in the order expandResults collected
            // them.
            orderQueue.enqueueAll(results);
            subMonitor.setWorkRemaining(orderQueue.size() + 3);
        }

        // final matching run over everything collected so far
        if (!thresholdReached) {
            // Called with partialParsings true, so failures of this last run are logged.
            runMatching
                (container, map, true, subMonitor.newChild(3), reporter);
        }

        // Total spans the whole loop including matching runs; writeStatistics is then passed the
        // container itself.
        final Statistics statistics = container.getStatistics();
        statistics.put("context.timings.Total",
               System.currentTimeMillis() - start);
        statistics.put("context.timings.Parsing", parsingTime);
        statistics.put("parser.caches.NewParsings", parsings);
        container.writeStatistics(container);
    }

    /**
     * Example: own handler A=-1 with referenced B=-1 and C absent gives true. Own A=-1 with only
     * B=-1, or with no referenced handlers, gives false, and so does an own handler that is absent
     * or 5. With the empty maps used by matchTemplate and runSubParse nothing is excluded.
     */
    private boolean isExcluded(final ParseNode orderNode,
                               final Map<ClassHandler, Integer> map)
    {
        Template rule = orderNode.getRule();
        Integer intValue = 
            map.get(rule.getClassHandler());
        if (intValue == null || intValue != -1) {
            return false;
        }

        // the rule's own handler is excluded: skip it if any referenced handler is not
        for (Iterator<ClassHandler> iterator = 
                 rule.getClassHandlers().iterator();
             iterator.hasNext();) 
            {
                ClassHandler ref = iterator.next();
                Integer value = map.get(ref);
                if (value == null || value != -1)
                    return true;
            }
        return false;
    }

    /**
     * Creates the result nodes for <var>nodes</var> below <var>parseNode</var> and
     * collects the parse nodes to be queued next in <var>results</var>.
     */
    private void expandResults(DefaultResultContainer container, 
                               ParseQueue queue,
                               ParseNode parseNode, 
                               WalkContext context,
                               List<com.velmetia.obf.cfg.TreeNode> nodes, 
                               List<ParseNode> results) 
    {
        // Each walked tree node becomes a result node; only read-only ones go on to the scope
        // check and resolution, the others stay as createChildNode linked them.
        for (com.velmetia.obf.cfg.TreeNode node : nodes) {
            final ResultNode resultNode = 
                createChildNode(parseNode, container, node);
    
            boolean flag = true;
            if (resultNode != null && node.isReadOnly()) {
                // For a node without settings, the nearest enclosing macro invocation is found by
                // climbing from this parse node through parent result nodes to their parse nodes;
                // the climb stops at a parse node with no parent result.
                if (node.getSettings() == null) {
                    MacroInvocation invocation = parseNode.getIncludedRootNode();
                    ParseNode current = parseNode;
                    while (invocation == null) {
                        ResultNode prev = current.getParentNode();
                        if (prev == null) break;
                        current = prev.getMapping();
                        invocation = current.getIncludedRootNode();
                    }
                    // When that invocation is expanded, the node must reach a terminal or trimmed
                    // literal before falling below the invocation's start position; otherwise it
                    // is invalidated and its result is taken off the parse node, so nothing
                    // further derives from it.
                    if (invocation != null && invocation.isExpanded()) {
                        int startOffset = current.getPosition();
                        if (!(hasMatchingScope(startOffset, node, context))) {
                            node.invalidate();
                            parseNode.removeResultNode(resultNode);
                            flag = false; 
                        }
                    }
                }
                if (flag) {
                    // The reverse evaluators' rules decide whether the result is resolved at all;
                    // a rejected result stays on the parse node but spawns nothing.
                    if (ReversePlugin.getInstance().getReverseEvaluators().getContext().applyRules(node, context)) {
                        final List<com.velmetia.obf.cfg.TreeNode> children = new ArrayList<com.velmetia.obf.cfg.TreeNode>();
                        ParseNode next =
                            resolveResult(resultNode, children, queue, context, container);
                        if (next != null) {
                            results.add(next);
                        }
                        // Goto leaves returned through children belong to the same parse node and
                        // context, so they are expanded recursively here and their follow-up nodes
                        // join the same results list.
                        if (children.size() > 0) {
                            this.expandResults
                                (container, queue, parseNode, context, children, results);
                        }
                    }
                }
            }
        }
    }

    /**
     * Climbs from node towards its root, succeeding at the first node holding a terminal or a
     * literal whose literal node is trimmed, and failing on null or on a node whose depth is below
     * startOffset. Example: startOffset 10, a node at depth 12 without such elements and a parent
     * at depth 8 gives false at the parent, even if the parent has a terminal.
     */
    private boolean hasMatchingScope(int startOffset,
                                     com.velmetia.obf.cfg.TreeNode node, 
                                     WalkContext context)
    {
        while (true) {
            if (node == null) {
                return false;
            }

            if (startOffset > node.getDepth()) return false;

            for (ListIterator<Element2> iterator = node.listIterator();
                 iterator.hasNext();)
                {
                    Element2 element = iterator.next();
                    if (element instanceof TerminalElement) {
                        return true;
                    } else {
                        if (element instanceof LiteralElement) {
                            LiteralElement literal = (LiteralElement) element;
                            if (literal.getLiteralNode().isTrimmed()) return true;
                        }
                    }
                }
            node = node.getParent();
        }
    }

    /**
     * Idempotent: a node that already has a token is left as is, so a repeated call never pushes a
     * second resolver. Otherwise the resolver takes the node's handler as settings and its
     * position as depth, becomes the token and is pushed onto the node's own walk state.
     */
    private void attachFragment(ParseNode parseNode)
    {   
        if (parseNode.getToken() != null) return;

        Resolver resolver = new Resolver();
        resolver.setSettings(parseNode.getHandler());
        resolver.setDepth(parseNode.getPosition());
        parseNode.setToken(resolver);
        final WalkContext context = parseNode.getState();
        context.push(resolver);
    }

    /**
     * Picks a continuation from the processor's settings, which count as absent when the processor
     * is modified. A macro invocation starts a parse of its expansion, a marked processor replays
     * its pending assignments, and absent settings mean the expansion ended here. A non-null
     * return is queued by the caller, while goto leaves come back through nodes; other settings
     * produce nothing.
     */
    private ParseNode resolveResult(ResultNode resultNode, 
                                    List<com.velmetia.obf.cfg.TreeNode> nodes, 
                                    ParseQueue queue, 
                                    WalkContext context, 
                                    DefaultResultContainer container)
    {
        final com.velmetia.obf.cfg.TreeNode processor = resultNode.getProcessor();
        final TextSource source = resultNode.getMapping().getTemplate();
        // The input length decides a complete parse: a processor whose depth equals it has
        // consumed the whole source.
        final int sourceLength = source.getContent().length();

        final ErrorReporter reporter = 
            context.getReporter();

        TreeNode settings = processor.isModified() ? null : processor.getSettings(); 
        if (settings instanceof MacroInvocation) {
            MacroInvocation macroInvocation = (MacroInvocation) settings;
            Template expandedTemplate = macroInvocation.getExpansion();
            // The expansion is a child of this result, one level deeper and starting at the
            // processor's depth; it carries the invocation so resumeAfter can later continue after
            // it.
            final ParseNode target = 
                queue.createElement(container, expandedTemplate, 
                                    source, reporter);
            target.setIncludedRootNode(macroInvocation);
            target.setPosition(processor.getDepth());
            target.setParentNode(resultNode);
            target.setDepth(resultNode.getMapping().getDepth() + 1);
            target.setHandler(expandedTemplate.getLayout());
            return target;

        } else if (processor.isMarked()) {
            final Stack<InitialAssignment> stack = 
                processor.getPendingStack();
            // assignStack would return null for an empty stack, so this check comes first.
            if (stack.size() == 0) {
                throw new IllegalStateException
                    ("GotoFrontendLoop is set, though there are no TemplateInvocationAssignments!");
            }
            final ParseNode target = 
                assignStack(resultNode, stack, queue, container, reporter);
            // The processor is reset before being pushed, so the new node's walk does not replay
            // the same assignments; it gets back the settings read above, null when it was
            // modified.
            processor.setMarked(false);
            processor.setSettings(settings);
            processor.setPendingStack(null);
            target.getState().push(processor);
            target.setHandler(settings);
            return target;

        } else if (settings == null) {
            final ParseNode node = resultNode.getMapping();
            // The parse goes on after each expansion the node ended, for every caller sharing it;
            // only where the top is reached the result is a leaf or takes its goto leaves.
            if (!this.resolveParentAccess(node, resultNode, queue, reporter)) {
                return null;
            } else if (processor.getDepth() == sourceLength) { 
                this.addLeafResult(container, resultNode);
            } else {
                final Template rule = node.getRule();
                this.collectGotoResults(rule, context, nodes, processor, resultNode);
                // With no goto leaves the depth is checked again after collectGotoResults ran its
                // match; a result that neither reached the end nor yielded leaves is invalidated.
                if (nodes.size() == 0) {
                    if (processor.getDepth() == sourceLength) { 
                        this.addLeafResult(container, resultNode);
                    } else {
                        processor.invalidate();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds one parse node per pending assignment, iterating the stack from bottom to top, and
     * chains them. Each node except the last gets a fresh result node for the assignment's tree
     * node, which becomes the anchor for the next. Returns the last node created, or null for an
     * empty stack.
     */
    public ParseNode assignStack(ResultNode builder,
                                 Stack<InitialAssignment> assignments,
                                 ParseQueue queue,
                                 ResultContainer container,
                                 ErrorReporter reporter)
    {
        final TextSource source = container.getTarget();
        ResultNode current = builder;
        ParseNode target = null;
        for (Iterator<InitialAssignment> iterator = assignments.iterator();
             iterator.hasNext();) 
            {
                final InitialAssignment assignment = iterator.next();
                final MacroInvocation invocation = assignment.getAssignment();
                final Template expansion = invocation.getExpansion();
                target = queue.createElement(container, expansion, source, reporter);
                target.setIncludedRootNode(invocation);
                final boolean flag = assignment.isResolved();

                // A resolved assignment continues beside the original result: its node shares the
                // parent of builder's parse node and takes the current result as predecessor. An
                // unresolved one nests under the current result.
                if (flag) {
                    final ParseNode node = builder.getMapping();
                    target.setParentNode(node.getParentNode());
                    target.setPredecessorNode(current);
                } else {
                    target.setParentNode(current);
                }

                // Depth is one more than the current result's parse node, so a chain of three
                // assignments from a builder at depth d gives depths d+1, d+2 and d+3.
                target.setDepth(current.getMapping().getDepth() + 1);

                final com.velmetia.obf.cfg.TreeNode walkNode = assignment.getNode();
                final Resolver resolver = assignment.getResolver();
                // The resolver is detached and unmarked so it can serve as the new node's token
                // without its old parent or pending assignments.
                resolver.setParent(null);
                resolver.setMarked(false);
                resolver.setPendingStack(null);

                // The current result now points at the assignment's tree node, which carries the
                // assignment as both binding and handler.
                current.setProcessor(walkNode);
                walkNode.addBinding((Expression) assignment);
                walkNode.setHandler(assignment);

                target.setToken(resolver);

                // Intermediate nodes start at the resolver's depth, the last one at the tree
                // node's depth.
                if (iterator.hasNext()) {
                    target.setPosition(resolver.getDepth());
                    current = this.createChildNode(target, container, walkNode);
                } else {
                    target.setPosition(walkNode.getDepth());
                }
            }
        return target;
    }

    /**
     * Parsing resumes after an expansion that ended at the given result: at the node that follows
     * the macro invocation, climbing parent result nodes while none applies, for this node and for
     * the equal nodes that share its results (its children, also those added later); true when
     * the top is reached.
     */
    private boolean resolveParentAccess(ParseNode node, 
                                        ResultNode end, 
                                        ParseQueue queue, 
                                        ErrorReporter reporter)
    {
        // The end is recorded first; the loop uses a non-short-circuit or, so every child is
        // resumed even after one has reached the top.
        node.addEnd(end);
        boolean top = resumeAfter(node, end, queue, reporter);
        for (Iterator<ParseNode> iterator = node.childIterator(); iterator.hasNext();) {
            top |= resumeAfter(iterator.next(), end, queue, reporter);
        }
        return top;
    }

    /**
     * Enqueues the parse node that goes on after the given node's invocation, where its expansion
     * ended at the given result, or climbs to the parent result's node; true when the top is
     * reached.
     */
    public boolean resumeAfter(ParseNode node, ResultNode end, ParseQueue queue, ErrorReporter reporter)
    {
        Template template = node.getRule();
        ResultNode parent = node.getParentNode();
        MacroInvocation invocation = node.getIncludedRootNode();
        TreeNode treeNode = null;
        // Only a node whose rule is exactly the invocation's expansion resumes after that
        // invocation; otherwise, or when the invocation has no last node, the node climbs instead.
        if (invocation != null && invocation.getExpansion() == template) {
            treeNode = invocation.getDeepestLastNode();
        }

        if (treeNode == null) {
            // The top is reached when there is no parent result; otherwise the climb continues
            // from the parent's parse node, which in turn resumes its own children.
            return parent == null || resolveParentAccess(parent.getMapping(), end, queue, reporter);
        }

        // The resumed node parses the parent's rule from the invocation's deepest last node, at
        // the parent's depth rather than one deeper. It starts where the ended result's processor
        // stopped and depends on that result as predecessor.
        ParseNode target = 
            queue.createElement(node.getParseSession(), parent.getMapping().getRule(), node.getTemplate(), reporter);
        target.setHandler(treeNode);
        target.setParentNode(parent);
        target.setDepth(parent.getMapping().getDepth());
        target.setPredecessorNode(end);
        target.setPosition(end.getProcessor().getDepth());
        queue.enqueue(target);
        return false;
    }

    /**
     * Only a terminal not handled by a matcher is matched here, using the default text node
     * factory and the rule's liel setting; the match adds children below node, whose leaves become
     * the goto results.
     */
    private void collectGotoResults(Template rule,
                                    WalkContext context,
                                    List<com.velmetia.obf.cfg.TreeNode> nodes,
                                    com.velmetia.obf.cfg.TreeNode node,
                                    ResultNode resultNode)
    {
        if (node.getResolvedElement(context) instanceof TerminalElement) {
            final TerminalElement terminal = 
                (TerminalElement) node.getResolvedElement(context);
            if (!terminal.isByMatcher()) {
                final boolean allowLiel = rule.isLielAllowed();
                TextNode.getDefaultFactory().match
                    (node, terminal, null, terminal.getPosition(), false,
                     context, allowLiel);
                this.collectLeaves(node, nodes);
                // When goto leaves exist the ended result is disposed, and expandResults processes
                // the leaves in its place.
                if (nodes.size() > 0) {
                    resultNode.dispose();
                }
            }
        }
    }

    /**
     * Depth-first, appending only descendants without children, in iteration order and never node
     * itself. Example: children a (with b and c) and d give b, c, d. Appends to nodes without
     * clearing it.
     */
    private void collectLeaves(com.velmetia.obf.cfg.TreeNode node,
                               List<com.velmetia.obf.cfg.TreeNode> nodes)
    {
        for (Iterator<com.velmetia.obf.cfg.TreeNode> iterator = node.childIterator();
             iterator.hasNext();)
            {
                com.velmetia.obf.cfg.TreeNode child = iterator.next();
                if (child.getChildCount() == 0) {
                    nodes.add(child);
                } else {
                    collectLeaves(child, nodes);
                }
            }
    }

    /**
     * Cacheable containers get ThreadLocalIndex results, others a plain ResultNode, and only
     * read-only processors are recorded on the parse node. Linking prefers the predecessor: with
     * both a predecessor and a parent the child only gets the predecessor as dependency host, and
     * with neither it becomes a top-level child of the container.
     */
    private ResultNode createChildNode(ParseNode parseNode, 
                                       ResultContainer context, 
                                       com.velmetia.obf.cfg.TreeNode processor) 
    {
        final ResultNode child = context.isCacheable()
            ? new ThreadLocalIndex()
            : new ResultNode();
        child.setProcessor(processor);
        child.setMapping(parseNode); 

        if (processor.isReadOnly()) {
            parseNode.addResultNode(child);
        }

        ResultNode parentNode = 
            parseNode.getParentNode();
        ResultNode dependencyParent = 
            parseNode.getPredecessorNode();
        if (parentNode == null && dependencyParent == null) {
            context.addChild(child);
        } else if (dependencyParent != null) {
            child.setDependencyHost(dependencyParent);
        } else if (parentNode != null) {
            child.setParentNode(parentNode);
            this.linkNodes(parentNode, child);
        }
        return child;
    }

    /**
     * Attaches <var>child</var> to the call value of <var>parent</var>.
     * 
     * @param parent The parent node
     * @param child The result to be added to the parent
     */
	public void linkNodes(ResultNode parent, 
                          ResultNode child) 
    {
        // The parent processor's handler must hold a CallValue; any other value makes the cast
        // throw ClassCastException.
        final com.velmetia.obf.cfg.TreeNode processor = parent.getProcessor(); 
        final CallValue value = 
            (CallValue) processor.getHandler().getValue();
        value.addChild(child);
    }

    /**
     * Records a leaf result (result with no children) in <code>container</code>.
     * 
     * @param container The global result container
     * @param leaf The leaf to be recorded
     */
    private void addLeafResult(final DefaultResultContainer container,
                               final ResultNode leaf)
    {
        // The container's nodes list is what parseLoop checks for being non-empty before starting
        // intermediate matching.
        if (leaf.getChildCount() > 0 ||
            leaf.getDependencyChildCount() > 0) {
            throw new IllegalStateException
                ("The given ResultNode must have no children!");
        }
        container.getNodes().add(leaf);
    }

	/**
	 * Walks all results, then picks candidates: for a root container the roots of the collected
	 * parts, otherwise the fragments found against resultNodes and the priorities. The first cycle
	 * over them is rewired, arranged and marked as the match. partialParsings only controls
	 * failure logging. Every failure leaves the container incomplete, and true is returned only
	 * for an arranged path.
	 */
	private boolean runMatching(final DefaultResultContainer resultContainer,
                                final Map<ClassHandler, Integer> map,
                                final boolean partialParsings,
                                final SubMonitor monitor,
                                final ErrorReporter reporter)
    {
        long start = System.currentTimeMillis();
        PartIdResolver collector = new PartIdResolver();
        NodeWalker walker = new NodeWalker(reporter);
        walker.walk(resultContainer, collector, monitor);

        recordCollectTiming(resultContainer, start);

        String targetName = resultContainer.getTarget().getName();
        if (!resultContainer.isComplete()) {
            if (partialParsings && !resultContainer.isRoot()) {
                reporter.log(LogMessage.FRONTEND_PARSER_FOUND_NO_MATCH,
                      targetName);
            }
            return false;
        }
        monitor.worked(1);

        List<ResultNode> nodes = null;
        if (resultContainer.isRoot()) {
            // The key set is copied into an array-backed list, so later changes to the parts map
            // do not alter nodes.
            final Set<ResultNode> roots = collector.getPartsByRoot().keySet();
            nodes = Arrays.asList(roots.toArray(new ResultNode[roots.size()]));
        } else {
            start = System.currentTimeMillis();
            FragmentFinder finder = 
                new FragmentFinder(resultContainer.isRoot(), reporter);
            nodes = finder.find(collector.getPartsByRoot(), 
                            resultNodes, map, resultContainer, 
                            monitor, reporter);
            recordFragmentTiming(resultContainer, start);
            if (nodes == null) {
                if (partialParsings) {
                    reporter.log(LogMessage.FRONTEND_FRAGMENT_FINDER_FOUND_NO_MATCH,
                          targetName);
                }
                resultContainer.setComplete(false);
                return false;
            }
        }
        monitor.worked(1);

        final long graphStart = System.currentTimeMillis();
        final Map map1 = collector.getPartsByRoot();
        final CycleFinder cycleFinder = new CycleFinder();
        final List<List<ResultNode>> cycles = cycleFinder.findCycles(resultContainer, 
                                                           nodes, map1, monitor);
        recordGraphTiming(resultContainer, graphStart);

        if (cycles != null && cycles.size() > 0) {
            final long startConversion = System.currentTimeMillis();

            // Only the first cycle is used, and each node on it is hidden.
            final List<ResultNode> path = cycles.get(0);
            com.velmetia.obf.cfg.TreeNode previousProcessor = null;
            Template previousRule = null;
            for (ResultNode resultNode : path) {
                resultNode.setHidden(true);
                // From the second node on, elements on its processor and ancestors are moved to
                // the previous processor, linked after its last element, when their symbol's
                // language is the previous node's rule but not this node's rule. An element
                // following a moved one has its next link cleared.
                if (previousProcessor != null) {
                    Template rule = resultNode.getMapping().getRule();
                    com.velmetia.obf.cfg.TreeNode parent = resultNode.getProcessor();
                    while (parent != null) {
                        boolean gotChild = false;
                        for (ListIterator<Element2> iterator = parent.listIterator();
                             iterator.hasNext();)
                            {
                                Element2 element = iterator.next();
                                if (gotChild) element.setNext(null);
                                Template symbolRule = element.getSymbol().findLanguage();
                                if (symbolRule != null &&  
                                    symbolRule != rule &&
                                    symbolRule == previousRule) 
                                    {
                                        element.setNext(previousProcessor.getLast());
                                        previousProcessor.add(element); 
                                        gotChild = true;
                                    } else {
                                        gotChild = false;
                                    }
                            }
                        // A copy, since the loop removes what it hands on.
                        List<Expression> held = new ArrayList<Expression>();
                        for (Iterator<Expression> all = parent.bindingIterator(); all.hasNext();) held.add(all.next());
                        Iterator<Expression> bindings = held.iterator();
                        // Bindings with an evaluator view are moved to that view; those without
                        // one stay on the tree node.
                        while (bindings.hasNext()) {
                            Expression binding = bindings.next();
                            final ParseResultView view = binding.getEvaluator();
                            if (view == null) continue;
                            view.addBinding(binding);
                            parent.removeBinding(binding);
                        }
                        parent = parent.getParent();
                    }
                }
                previousProcessor = resultNode.getProcessor();
                previousRule = resultNode.getMapping().getRule();
            }

            // arrange receives the same parts map the cycle finder used.
            FragmentLayout.arrange(resultContainer, path, map1, reporter);

            long timeConversion = System.currentTimeMillis() - startConversion;
            resultContainer.getStatistics().put("context.timings.ConvertingToModelMappingInput",
                                                timeConversion);
            // the arranged path is the container's match, which its callers read
            resultContainer.setMatch(true);
            monitor.worked(1);
            return true;
        } else {
            if (partialParsings)
                reporter.log(LogMessage.FRONTEND_GRAPH_PATH_FINDER_FOUND_NO_MATCH,
                      targetName);

            resultContainer.setComplete(false);
            return false;
        }
    }

    /**
     * The timing helpers add to the stored value instead of overwriting it, so intermediate and
     * final matching runs are summed: 40 ms stored plus a 25 ms run gives 65 ms.
     */
    private void recordCollectTiming(DefaultResultContainer dc, 
                                     long start) 
    {
        long elapsed = System.currentTimeMillis();
        final Statistics statistics = dc.getStatistics();
        statistics.put("context.timings.CollectingResultNodes", 
               statistics.getLong("context.timings.CollectingResultNodes") + 
               (elapsed - start));
    }

    /**
     * Same accumulation as recordCollectTiming, for fragment finding.
     */
    private void recordFragmentTiming(DefaultResultContainer dc, 
                                      long start) 
    {
        final long elapsed = System.currentTimeMillis();
        final Statistics statistics = dc.getStatistics();
        statistics.put("context.timings.FragmentMatching", 
               statistics.getLong("context.timings.FragmentMatching") + 
               (elapsed - start));
    }

    /**
     * Same accumulation as recordCollectTiming, for cycle finding.
     */
    private void recordGraphTiming(DefaultResultContainer dc, 
                                   long start) 
    {
        final long elapsed = System.currentTimeMillis();
        final Statistics statistics = dc.getStatistics();
        statistics.put("context.timings.GraphPathFinding", 
               statistics.getLong("context.timings.GraphPathFinding") + 
               (elapsed - start));
    }

    /**
     * Matches <var>template</var> against the input described by <var>parent</var>
     * without taking any input code context into consideration.
     *  
     * @param template The template to be matched
     * @param parent The root node of the template to be matched
     * @param guardNode A node flagged for the duration of the matching, or null
     * @param variables The variables that are to be matched, by key
     * @param reporter The error reporter
     * 
     * @return The matched results per variable key
     */
    public Map<Integer, List<ThreadLocalIndex>> matchTemplate(final Template template,
                                                              final TreeNode parent,
                                                              final TreeNode guardNode,
                                                              final List<Map.Entry<Integer, SingleVariableAccess>> variables,
                                                              final ErrorReporter reporter)
    {
        // Keys whose parse did not complete get no entry, so the map can hold fewer keys than
        // there are variables; entries keep the variables' order.
        Map<Integer, List<ThreadLocalIndex>> results = new LinkedHashMap<Integer, List<ThreadLocalIndex>>();

        final TextSource source =
            new TextSource("");

        // The guard stays marked across all variable parses and is unmarked only after the loop
        // finishes normally.
        if (guardNode != null) {
            guardNode.setMarked(true);
        }

        final ReversePreferences preferences = 
            ReversePlugin.getInstance().getPreferences();

        for (Iterator<Map.Entry<Integer, SingleVariableAccess>> iterator = 
                 variables.iterator();
             iterator.hasNext();)
            {   
                final Map.Entry<Integer, SingleVariableAccess> next = iterator.next();
                final SingleVariableAccess variable = next.getValue();
    
                // Each variable gets its own container and ZeroOrder queue, so one variable's
                // results never mix with another's; only the empty source is shared.
                final DefaultResultContainer container =
                    new DefaultResultContainer
                    (true, false, true, preferences);
                container.setTarget(source);

                final ZeroOrder queue = new ZeroOrder();
                container.setTarget(queue);

                ParseNode parseNode =
                    queue.createElement(container, template, source, reporter);
                parseNode.setHandler(parent);
                queue.enqueue(parseNode);

                attachFragment(parseNode);
                Resolver resolver = parseNode.getToken();
                final WalkContext context = parseNode.getState();
                // clearStack removes the resolver that attachFragment just pushed, so the stack
                // then holds only the chain pushed below, which wraps that same resolver.
                context.setActive(true);
                context.clearStack();

                final com.velmetia.obf.cfg.TreeNode chain = buildAspectChain(parent, resolver, context);

                TreeNode settings = parent;
                // For a loop parent the variable is tied to the loop's declaration found through
                // the chain, and the loop's info, not the loop, becomes the chain's settings.
                if (parent instanceof Loop) {
                    Loop loop = (Loop) parent;
                    variable.setLocalVariable(chain.findDeclarationFor(loop, context));
                    settings = loop.getInfo();
                }
                
                chain.addBinding(variable);
                chain.setSettings(settings);
                context.push(chain);

                // Empty priorities exclude nothing, and parseLoop passes the null monitor through
                // SubMonitor.convert.
                this.parseLoop(container, Collections.<ClassHandler, Integer>emptyMap(),
                               null/*monitor*/, reporter);

                final ResultNode firstChild = container.getFirstChild();
                if (container.isComplete()) {
                    final List<ThreadLocalIndex> indexedResult = new ArrayList<ThreadLocalIndex>();
                    for (ResultNode result : container.getNodes()) {
                        // Each matched leaf is merged with the container's first child into their
                        // common ancestor, and that ancestor is stored.
                        if (result.isMatched()) {
                            ResultNode merged = FragmentLayout.resolveCommonAncestor
                                (firstChild, result, null, container, reporter);
                            indexedResult.add((ThreadLocalIndex) merged);
                        }
                    }
                    results.put(next.getKey(), indexedResult);
                }
            }

        if (guardNode != null) {
            guardNode.setMarked(false);
        }

        return results;
    }

    /**
     * Wraps <var>resolver</var> in an iteration context for each loop enclosing
     * <var>parent</var> (including <var>parent</var> itself).
     */
    private com.velmetia.obf.cfg.TreeNode buildAspectChain(final TreeNode parent, 
                                      final Resolver resolver, 
                                      final WalkContext context)
    {
        // Loops are gathered innermost first, then wrapped from the outermost inward, so the
        // returned node is the innermost loop's context. Example: parent L1 inside L2 gives [L1,
        // L2], wrapping the resolver in L2 and then in L1. With no loop the resolver itself is
        // returned.
        TreeNode current = parent;
        final List<Loop> aspects = new ArrayList<Loop>();
        while (current != null) {
            if (current instanceof Loop) {
                aspects.add((Loop) current);
            } 
            current = current.getParent();
        }
        com.velmetia.obf.cfg.TreeNode wrapper = resolver;
        for (int i = aspects.size() - 1; i >= 0; i--) {
            final Loop loop = aspects.get(i);
            wrapper = ForEachHandler.createIterationContext
                (wrapper, 
                 loop, 
                 context, 
                 true,
                 true);
        }
        return wrapper;
    }

    /**
     * Executes a sub parsing of the children of <var>variable</var>, with the local
     * variables bound along <var>walkNode</var> and its parents.
     * 
     * @param walkNode The node whose bindings are made available
     * @param variable The macro variable of the sub parsing
     * @param context The context of <var>walkNode</var>
     * 
     * @return The parsing result
     */
    public DefaultResultContainer runSubParse(final com.velmetia.obf.cfg.TreeNode walkNode, ExpressionVariable variable, final WalkContext context)
    {
        // A fresh container and ZeroOrder queue keep the sub parse apart from the caller's; only
        // the caller's source name is reused.
        final ErrorReporter reporter = context.getReporter();
        TextSource source =
            new TextSource(context.getSource().getName());

        final DefaultResultContainer container = 
            new DefaultResultContainer(true, context.isVerbose());
        container.setTarget(source);

        final ZeroOrder queue = new ZeroOrder();
        container.setTarget(queue);

        Template childrenHolder = variable.getChildrenHolder();
        ParseNode parseNode = queue.createElement(container, childrenHolder, source, reporter);
        parseNode.setHandler(childrenHolder.getLayout());
        queue.enqueue(parseNode);
    
        this.attachFragment(parseNode);
        Resolver resolver = parseNode.getToken();

        // Local variable bindings are copied from walkNode and every ancestor, innermost first,
        // onto the resolver that attachFragment pushed, so the sub parse sees them; other binding
        // kinds are ignored.
        com.velmetia.obf.cfg.TreeNode current = walkNode;
        while (current != null) {
            for (Iterator<Expression> bindings = current.bindingIterator();
                 bindings.hasNext();)
                {
                    Expression binding = bindings.next();
                    if (binding instanceof LocalVariableAccess) {
                        LocalVariableAccess access = (LocalVariableAccess) binding;
                        resolver.addBinding(access);
                    }
                }
            current = current.getParent();
        }
        
        this.parseLoop(container, Collections.<ClassHandler, Integer>emptyMap(),
                       null/*monitor*/, reporter);
    
        // The caller reads completeness and leaf nodes from the returned container.
        return container;
    }

    /**
     * Removes all fragments for the given template.
     * 
     * @param template The template for which the fragments shall be removed
     */
    public void removeFragments(Template template)
    {
        // Rules are compared by identity; removed fragments are no longer offered to
        // FragmentFinder in later matching runs.
        Iterator<ThreadLocalIndex> iterator = resultNodes.iterator();
        while (iterator.hasNext()) {
            ThreadLocalIndex fragment = iterator.next();
            if (fragment.getMapping().getRule() == template) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns the live set, so changes made by the caller affect later matching in this parser.
     */
    public Set<ThreadLocalIndex> getResultNodes()
    {
        return resultNodes;
    }
}
