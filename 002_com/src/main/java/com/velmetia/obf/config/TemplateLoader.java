/*
 * Loads the templates of a registry and sets up the rule handlers used to walk parse trees.
 * initialize registers one handler object with each AST node class, links a new ProcessingStage
 * back to this loader, and may attach a StateMachine validator. collectSteps then drives that
 * stage over a WalkContext and gathers the leaves of the resulting tree. loadAllTemplates runs
 * each template in its own transaction, expands it through the OptimizingGenerator store, runs the
 * store's optimizers on any non-empty result, and finally restores the layout of the packages
 * gathered by a PackageCollector. The validator, store and chain links point both ways, and their
 * setters keep both sides in step.
 */
package com.velmetia.obf.config;

import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.ast.TemplateRegistry;
import com.velmetia.obf.automaton.StateMachine;
import com.velmetia.obf.cfg.Resolver;
import com.velmetia.obf.cfg.TreeNode;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.constraints.ConstraintResolver;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.editing.TransactionUtils;
import com.velmetia.obf.exceptions.LoadException;
import com.velmetia.obf.frontend.AbstractFrontend;
import com.velmetia.obf.match.ArrayHandler2;
import com.velmetia.obf.match.AssignmentParser;
import com.velmetia.obf.match.CallResolver;
import com.velmetia.obf.match.ChainPropagator;
import com.velmetia.obf.match.ConstantMatcher;
import com.velmetia.obf.match.ContentMatcher;
import com.velmetia.obf.match.ForEachHandler;
import com.velmetia.obf.match.GraphDisabler;
import com.velmetia.obf.match.LinkRemover;
import com.velmetia.obf.match.MacroHandler;
import com.velmetia.obf.match.NodeMatcher;
import com.velmetia.obf.match.NodeRule;
import com.velmetia.obf.match.PredicateRule;
import com.velmetia.obf.match.SelectorHandler;
import com.velmetia.obf.match.ReferenceRule;
import com.velmetia.obf.match.UnsupportedForEachHandler;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.optimizer.StateMachineOptimizer;
import com.velmetia.ast.Assignment;
import com.velmetia.ast.Binding;
import com.velmetia.ast.Block2;
import com.velmetia.ast.ConstantTerm;
import com.velmetia.ast.DefaultNode;
import com.velmetia.ast.ExpressionStatement;
import com.velmetia.ast.ExpressionVariable;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.Loop;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.Reference;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.Variable;
import com.velmetia.ast.VariableTerm;
import com.velmetia.obf.templates.OptimizingGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.transaction.RunnableWithResult;

public class TemplateLoader {

    public static final int MODE_UNSET = -1;
    public static final int MODE_ENABLED = 1;
    public static final int MODE_DISABLED = 0;
    /**
     * Starts as MODE_ENABLED; only the deprecated setDepth changes it, and nothing here checks it
     * against the three MODE constants.
     */
    private int depth = MODE_ENABLED;
    private final AbstractFrontend frontend;
    private StateMachine validator;
    private OptimizingGenerator store;
    /**
     * Progress ticks set aside for loading one template, before the store's optimizer ticks are
     * added.
     */
    public static final int PROGRESS_WEIGHT = 40;
    private ProcessingStage chain;

    public TemplateLoader(AbstractFrontend factory) {
        this.frontend = factory;
    }

    public int getDepth() {
        return this.depth;
    }

    /**
     * Marking is delegated to the store, so the store must already be set.
     */
    public void setTemplateFlag(Template template, boolean v) {
        this.store.clearEntity(template, v);
    }

    public AbstractFrontend getFactory() {
        return this.frontend;
    }

    /**
     * Handlers are registered through calls on the AST classes themselves, not on any instance.
     * Any exception raised while building or registering the first set is rethrown wrapped in a
     * RuntimeException.
     */
    public void initialize() {
        ProcessingStage chain = null;
        ConstraintResolver handler = null;
        boolean raw = true;

        try {
            chain = new ProcessingStage();
            SelectorHandler selectorHandler = new SelectorHandler();
            CallResolver resolver = new CallResolver();
            NodeMatcher nodeMatcher = new NodeMatcher();
            NodeRule decisionHandler = new NodeRule();
            ReferenceRule lookupHandler = new ReferenceRule();
            AssignmentParser parser = new AssignmentParser();
            ForEachHandler forEachHandler = new ForEachHandler();
            ContentMatcher sourceHandler = new ContentMatcher();
            LinkRemover removalHandler = new LinkRemover();
            MacroHandler callHandler = new MacroHandler();
            ArrayHandler2 paramHandler = new ArrayHandler2();
            PredicateRule predicateRule = new PredicateRule();
            GraphDisabler callerHandler = new GraphDisabler();
            handler = new ConstraintResolver();
            ConstantMatcher nestedHandler = new ConstantMatcher();

            // ProcessingStage.setLoader calls setChain back on this loader, so after this line the
            // chain field points to the new stage.
            chain.setLoader(this);
            IfStatement.setStatementDescriptor(selectorHandler);
            Variable.setFactory(resolver);
            TextNode.setDefaultFactory(nodeMatcher);
            Block2.setRule(decisionHandler);
            Reference.setFactory(lookupHandler);
            Assignment.setMatchFactory(parser);
            Loop.setLoopFactory(forEachHandler);
            VariableTerm.setFactory(sourceHandler);
            ConstantTerm.setFactory(nestedHandler);
            Binding.setFactory(removalHandler);
            MacroInvocation.setStatementDescriptor(callHandler);
            ExpressionStatement.setStatementDescriptor(paramHandler);
            ExpressionVariable.setMetaFactory(predicateRule);
            DefaultNode.setFactory(callerHandler);

            ConstantTerm.setFactory(nestedHandler);

            parser.setHandler(handler);

            // Both references were just assigned new objects, so the second group of handlers
            // below is registered unless an exception ended the method first.
            raw = handler == null || chain == null;
        } catch (Exception ex) {
            RuntimeException exception = new RuntimeException(ex);
            throw exception;
        }

        if (!raw) {
            ChainPropagator preHandler = new ChainPropagator();
            AssignmentParser assignParser = new AssignmentParser();
            UnsupportedForEachHandler unsupportedForEachHandler = new UnsupportedForEachHandler();

            boolean store = true;

            // This second AssignmentParser is enabled and shares the same ConstraintResolver as
            // the first.
            assignParser.setEnabled(store);
            assignParser.setHandler(handler);

            IfStatement.setAlternateDescriptor(preHandler);
            Assignment.setReplaceFactory(assignParser);

            Loop.setLoopMapper(unsupportedForEachHandler);
        }

        boolean createValidator = true;

        // The validator is created only when the preference is true, and it defaults to false.
        // When the preference is false, any validator already set stays in place.
        if (!ReversePlugin.getInstance().getPreferences()
                .getBoolean(StateMachineOptimizer.CREATE_STATE_MACHINE_OPTION, false))
            createValidator = false;

        if (createValidator) {
            this.setValidator(new StateMachine());
        }
    }

    /**
     * Requires initialize to have run so that chain is set. Processing stops early if the monitor
     * is cancelled, and the tree is still read afterwards.
     */
    public final List<TreeNode> collectSteps(WalkContext context, SubMonitor monitor) {
        this.chain.processAll(context, monitor);
        Resolver treeRoot = context.getOwner().getToken();
        // A root that is not read-only in non-verbose mode is discarded: it is detached from the
        // owner, reset, and an empty list is returned.
        if (treeRoot.isReadOnly() == false && !context.isVerbose()) {
            context.getOwner().setToken((Resolver) null);
            treeRoot.reset();
            return java.util.Collections.emptyList();
        }

        // In verbose mode the root is walked even when it is not read-only.
        ArrayList leaves = new ArrayList();
        this.collectLeaves(treeRoot, context.isVerbose(), leaves);
        return leaves;
    }

    /**
     * Depth-first walk that adds nodes with no children to leaves in child order. For a root with
     * a read-only leaf A and a non-read-only child B, non-verbose mode yields [A] and resets B.
     * Verbose mode descends into every child and resets none. A root with no children is itself
     * the only leaf.
     */
    private void collectLeaves(TreeNode node, boolean verboseFlag, List<TreeNode> leaves) {
        if (node.getChildCount() > 0) {
            Iterator children = node.childIterator();

            while (children.hasNext()) {
                TreeNode child = (TreeNode) children.next();
                if (child.isReadOnly() || verboseFlag) {
                    this.collectLeaves(child, verboseFlag, leaves);
                } else {
                    child.reset();
                }
            }
        } else {
            leaves.add(node);
        }

    }

    /**
     * Returns false when v is already the validator. The field is cleared before the old validator
     * is told, so a call back into setValidator(null) from it stops at the equality check.
     */
    public boolean setValidator(StateMachine v) {
        if (this.validator == v)
            return false;

        final StateMachine oldValue = this.validator;
        if (this.validator != null) {
            this.validator = null;
            oldValue.setOwner((TemplateLoader) null);
        }

        this.validator = v;
        if (v != null)
            v.setOwner(this);

        return true;
    }

    public StateMachine getValidator() {
        return this.validator;
    }

    /**
     * The decision is left to the store's shouldProcess, so the store must be set.
     */
    private boolean canLoad(Template template, ErrorReporter reporter) {
        final Object node = null;
        final OptimizingGenerator generator = getStore();
        return generator.shouldProcess(template, reporter);
    }

    /**
     * Works like setValidator: the old store has its host cleared, the new one gets this loader as
     * host, and false means nothing changed.
     */
    public boolean setStore(OptimizingGenerator generator) {
        if (this.store == generator)
            return false;

        final OptimizingGenerator oldValue = this.store;
        if (this.store != null) {
            this.store = null;
            oldValue.setHost((TemplateLoader) null);
        }

        this.store = generator;
        if (generator != null) {
            generator.setHost(this);
        }

        return true;
    }

    public OptimizingGenerator getStore() {
        return this.store;
    }

    /**
     * Loads all templates of the registry.
     *
     * @param store the registry.
     */
    public void loadAllTemplates(TemplateRegistry store, final List<IFile> packages, ErrorReporter reporter,
            IProgressMonitor loadMonitor) {
        // A null registry returns before the store is touched or any monitor work is reported.
        if (store == null) {
            return;
        }

        // Each template gets PROGRESS_WEIGHT ticks plus one per optimizer. For example, 3
        // templates and 2 optimizers give 3 * (40 + 2) = 126 ticks.
        SubMonitor monitor = SubMonitor.convert(loadMonitor,
                store.getTemplates().size() * (PROGRESS_WEIGHT + this.store.getOptimizerCount()));

        getStore().onReset();

        // The collector is built from the registry's state before setActive(true), so it only
        // gathers packages if the registry was already active. On the first load it is inert.
        final PackageCollector collector = new PackageCollector(store.isActive(), packages);
        store.setActive(true);

        for (Template template : store.getTemplates())
            loadTemplate(template, collector, reporter, monitor);

        // This runs once, after every template has been loaded, and gets the caller's monitor
        // rather than the SubMonitor.
        collector.loadPackages(reporter, loadMonitor);
    }

    /**
     * The result is null only if run never set one. run always sets a list, empty when loading
     * produced nothing, and the optimizers are skipped in both cases.
     */
    private void loadTemplate(Template template, PackageCollector collector, ErrorReporter reporter, SubMonitor monitor) {
        LoadTask loadTask = this.new LoadTask(template, collector, reporter, monitor);
        // Runs inside TransactionUtils.executeWithResult. The result is read only after execute returns.
        TransactionUtils.executeWithResult(loadTask, "Loading Templates");

        if (loadTask.getResult() != null && loadTask.getResult().size() > 0) {
            // Uses the optimizer share of this template's ticks; the PROGRESS_WEIGHT share was
            // used inside LoadTask.
            SubMonitor progress = monitor.newChild(this.store.getOptimizerCount());
            this.store.runOptimizers(template, loadTask.getResult(), reporter, progress);
        }
    }

    /**
     * Returns null when the template is already in loaded or the store declines it, and also when
     * expand throws a LoadException. Otherwise it returns whatever expand returned.
     */
    private List<Template> loadWithDependencies(final Template template, final Set<Template> loaded, ErrorReporter reporter,
            final SubMonitor monitor, final PackageCollector collector) {
        if (loaded.contains(template))
            return null;

        if (!canLoad(template, reporter))
            return null;

        // The first template that gets past the checks makes the collector gather packages; later
        // calls return at once.
        collector.collectPackages();
        this.setTemplateFlag(template, true);

        List<Template> list = null;
        // The entity data is saved before expand and restored in finally, so it is back to its
        // earlier value whether expand returns, fails with a LoadException, or throws anything
        // else.
        Object traceData2 = this.store.getEntityData(template);

        try {
            list = this.store.expand(template, reporter, monitor);
        } catch (LoadException ex) {
            // A failed template has its flag cleared again and is reported, and null is returned
            // instead of a list.
            this.setTemplateFlag(template, false);
            reporter.report(LogMessage.ERROR_LOADING_TEMPLATES, template, ex.getMessage(), ex);
        } finally {
            this.store.setEntityData(template, traceData2);
        }

        return list;
    }

    /**
     * Carries one template's load into the transaction and turns the outcome into the task's
     * result.
     */
    private final class LoadTask extends RunnableWithResult.Impl<List<Template>> {

        private final Template template;
        private final PackageCollector collector;
        private final SubMonitor monitor;
        private final ErrorReporter resolver;

        private LoadTask(Template template, PackageCollector collector, ErrorReporter resolver, SubMonitor monitor) {
            this.template = template;
            this.collector = collector;
            this.resolver = resolver;
            this.monitor = monitor;
        }

        @Override
        public void run() {
            // Uses the PROGRESS_WEIGHT share of the template's ticks, and each run starts with a
            // new, empty loaded set.
            SubMonitor progress = this.monitor.newChild(TemplateLoader.PROGRESS_WEIGHT);
            List<Template> results = loadWithDependencies(this.template, new HashSet<Template>(), this.resolver, progress, this.collector);

            // Null and empty outcomes both become an empty list, so loadTemplate can test the size
            // of the result.
            if (results != null && results.size() > 0)
                setResult(results);
            else
                setResult(Collections.<Template> emptyList());
        }
    }

    /**
     * Mirrors ProcessingStage.setLoader: the old stage has its loader cleared and the new stage is
     * pointed at this loader. That stage's call back here finds the same value and returns false,
     * which ends the back-and-forth.
     */
    public boolean setChain(ProcessingStage v) {
        if (this.chain == v)
            return false;

        ProcessingStage oldVal = this.chain;
        if (this.chain != null) {
            this.chain = null;
            oldVal.setLoader((TemplateLoader) null);
        }

        this.chain = v;
        if (v != null)
            v.setLoader(this);

        return true;
    }

    public ProcessingStage getChain() {
        return this.chain;
    }

    /**
     * Detaches the validator, store and chain, and each setter also clears the link on the other
     * side.
     */
    public void reset() {
        this.setValidator((StateMachine) null);
        this.setStore((OptimizingGenerator) null);
        this.setChain((ProcessingStage) null);
    }

    @Deprecated
    public void setDepth(final int depth) {
        this.depth = depth;
    }
}
