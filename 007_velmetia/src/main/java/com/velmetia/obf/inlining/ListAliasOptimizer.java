/*
 * Records conditions on a collection's size or isEmpty feature while walking a template layout,
 * then attaches them to loops whose graph has the identical cache literal. Conditions go into
 * PendingAliases frames on the context's blockStack. visit(IfStatement) opens a frame per branch
 * and keeps a nonempty one, with its links advanced by next(), while later branches are visited.
 * After a Loop is visited, every frame is scanned and a matching condition is attached through an
 * ExpressionStatement wrapper. Loops over getListAlias calls and IfStatements testing constant
 * indices get resolvers queued on deferredActions, which run only when that queue is processed.
 */
package com.velmetia.obf.inlining;

import com.velmetia.codegen.oaw.extensions.WhitespacePreservingOutput;
import com.velmetia.codegen.oaw.util.Utility;
import com.velmetia.features.ClassHandler;
import com.velmetia.features.FeatureAccessModule;
import com.velmetia.features.FeatureHandler;
import com.velmetia.features.FieldHandler;
import com.velmetia.features.MethodHandler;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.config.Supplement;
import com.velmetia.obf.mapping.FeatureBinding;
import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.obf.visitor.LayoutVisitor;
import com.velmetia.ast.Comparison;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Method;
import com.velmetia.ast.Not;
import com.velmetia.ast.PairNode;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.BinaryExpression;
import com.velmetia.ast.Loop;
import com.velmetia.ast.LinkedPair;
import com.velmetia.ast.Variable;
import com.velmetia.ast.Conjunction;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.ComparisonOperator;
import com.velmetia.ast.ExpressionStatement;
import com.velmetia.obf.codegen.FragmentCountProvider;
import com.velmetia.obf.codegen.core.CodegenPlugin;
import com.velmetia.obf.optimizer.ScopedAliasAnalyzer;
import com.velmetia.obf.plugin.Activator;
import com.velmetia.obf.jw.TypeSystemPlugin;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.messages.OptimizerMessage;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.upto.AbstractIndexedResolver;
import com.velmetia.obf.loop.LoopSupplement;
import com.velmetia.obf.oawgenerator.OawSingleLineStatement;
import com.velmetia.obf.upto.ListAliasResolver;
import com.velmetia.obf.upto.PartSwitchResolver;
import com.velmetia.obf.upto.UpToRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;

import org.eclipse.emf.ecore.EObject;

public class ListAliasOptimizer extends LayoutVisitor<ListAliasOptimizer.OptimizerContext>
    
{
    /**
     * TreeNode count a getListAlias call must have to be rewritten; calls with any other count are
     * left alone.
     */
    private static final int LIST_ALIAS_ARITY = 4;
    
    /**
     * Maps the handler of the call passed as getListAlias's second argument to the resolver class
     * to instantiate. It stays null until the first assign runs initHelpers.
     */
    private Map<MethodHandler, Class<? extends AbstractIndexedResolver>> helperClasses;
    
    /**
     * Set by the first assign, so helpers and the listener are set up once per optimizer instance.
     */
    private boolean initialized;
    
    /**
     * Resolved lazily by getListAliasMethod and compared by identity in rewriteAlias.
     */
    private MethodHandler listAliasMethod;
    
    /**
     * Per-traversal state: blockStack holds one PendingAliases frame per open condition block with
     * the innermost on top, and the visit methods add new conditions to the top frame.
     */
    public class OptimizerContext extends BaseSetContainer
    {
        final Stack<PendingAliases> blockStack = new Stack<PendingAliases>();
        
        public OptimizerContext(ErrorReporter reporter)
        {
            super(reporter);
            // The bottom frame collects conditions outside any IfStatement. visit(IfStatement)
            // pops exactly as many frames as it pushes, so this frame stays for the whole
            // traversal.
            blockStack.push(new PendingAliases());
        }
    }
    
    /**
     * Conditions recorded within one block, in the order their nodes were visited.
     */
    class PendingAliases
    {
        final List<LoopSupplement> aliases = new ArrayList<LoopSupplement>();
    }
    
    /**
     * Holds resolvers queued during traversal. It is added as a listener in the first assign, and
     * the queued resolvers run only when its process is called.
     */
    private final ActionQueue deferredActions;
    
    public ListAliasOptimizer()
    {
        deferredActions = new ActionQueue();
    }
    
    public BaseSetContainer createContainer(ErrorReporter reporter)
    {
        return new OptimizerContext(reporter);
    }
    
    @Override
    public void assign(Template callSite, OptimizerContext context)
    {
        // Runs once, on the first Template and before its traversal, because rewriteAlias reads
        // helperClasses and the deferred queue has to be registered with the engine before it is
        // flushed.
        if (!initialized)
        {
            initialized = true;
            initHelpers();
            getConfiguration().addListener(deferredActions);
        }
        super.assign(callSite, context);
    }
    
    private void initHelpers()
    {
        helperClasses = new LinkedHashMap();
        // Both upTo and addAll map to UpToRule, so either call as the second getListAlias argument
        // gets an UpToRule helper, which must still accept the call through matches.
        helperClasses.put(getUpToMethod(), UpToRule.class);
        helperClasses.put(getAddAllMethod(), UpToRule.class);
    }
    
    public Class<OptimizerContext> getContextClass()
    {
        return OptimizerContext.class;
    }
    
    /**
     * Records an isEmpty access as an EQUALS 0 condition on its receiver, passing along the number
     * of Not ancestors. Example: a Variable with one Not and no other Expressible above it gives
     * countArgs 1, so create(EQUALS, 0, 1, receiver) is called.
     */
    @Override
    public void visit(Variable node, OptimizerContext context)
    {
        // -1 means a parent other than Conjunction or Not was found, so this access is
        // not recorded.
        int size = countArgs(node);
        if (size == -1)
            return;
        
        FeatureBinding binding = node.getKind();
        if (binding == null)
            return;
        
        FeatureHandler handler = binding.getFeatureHandler();
        if (handler == null)
            return;
        
        FieldHandler isEmptyFld = getIsEmptyField();
        // The name must match first; then the isEmpty field's class must be assignable from the
        // accessed feature's class, as isAssignableFrom decides.
        if (!handler.getName().equals(isEmptyFld.getName()))
            return;
        
        if (isEmptyFld.getClassHandler().isAssignableFrom(handler.getClassHandler()))
        {
            Expressible subject = node.getReceiver();
            LoopSupplement link = LoopSupplement.create(ComparisonOperator.EQUALS, 0, size, subject);
            // create may return null, in which case nothing is recorded; otherwise the condition
            // goes to the innermost open block.
            if (link != null)
                context.blockStack.peek().aliases.add(link);
        }
    }
    
    @Override
    public void visit(BinaryExpression node, OptimizerContext context)
    {
        // Children are visited first, so conditions nested in the operands are recorded before
        // this comparison's own condition.
        super.visit(node, context);
        
        if (!(node instanceof Comparison))
            return;
        
        ComparisonOperator so = ((Comparison) node).getComparisonOperator();
        // Relies on the declaration order of ComparisonOperator: kinds declared before LESS are
        // never treated as comparisons.
        if (so.ordinal() < ComparisonOperator.LESS.ordinal())
            return;
        
        int size = countArgs(node);
        if (size == -1)
            return;
        
        Variable fa;
        NumberLiteral ic;
        Expressible leftArg = node.getLeftOperand();
        Expressible rightArg = node.getRightOperand();
        
        // Normalises the comparison to feature-then-number. When the number is on the left, the
        // operands are swapped and the operator is replaced by so.negate(); any other pair of
        // operand kinds is ignored.
        if (leftArg instanceof Variable && rightArg instanceof NumberLiteral)
        {
            fa = (Variable)leftArg;
            ic = (NumberLiteral)rightArg;
        }
        else
        {
            if (!(rightArg instanceof Variable && leftArg instanceof NumberLiteral))
                return;
            fa = (Variable)rightArg;
            ic = (NumberLiteral)leftArg;
            so = so.negate();
        }
        
        FeatureBinding binding = fa.getKind();
        if (binding == null)
            return;
        
        FeatureHandler handler = binding.getFeatureHandler();
        if (handler == null)
            return;
        
        FieldHandler sizeFld = getSizeField();
        if (!handler.getName().equals(sizeFld.getName()))
            return;
        
        // The size feature is recorded with the literal's int value, the possibly negated operator
        // and the Not count, on the feature's receiver.
        if (sizeFld.getClassHandler().isAssignableFrom(handler.getClassHandler()))
        {
            Expressible subject = fa.getReceiver();
            LoopSupplement link = LoopSupplement.create(so, ic.getNumber().intValue(), size, subject);
            if (link != null)
                context.blockStack.peek().aliases.add(link);
        }
        
    }
    
    /**
     * Counts Not ancestors, passing through Conjunction and stopping at the first
     * non-Expressible parent. Any other Expressible gives -1. Example: Conjunction, Not,
     * Not, then a non-Expressible gives 2.
     */
    private int countArgs(TreeNode initialArg)
    {
        int size = 0;
        TreeNode curEl = initialArg.getParent();
        
        while (curEl != null && curEl instanceof Expressible)
        {
            Expressible op = (Expressible)curEl;
            if (op instanceof Conjunction)
            {/* take next argument */}
            else if (op instanceof Not)
            {
                ++size;
            }
            else
                return -1;
            
            curEl = curEl.getParent();
        }
        return size;
    }
    
    @Override
    public void visit(Loop node, OptimizerContext context)
    {
        // Children are visited first, so conditions recorded inside the loop are already in the
        // frames before the scan below.
        super.visit(node, context);
        
        Literal tk = node.getGraph().getCache();
        /* check for argument aliases */
        for (PendingAliases pa : context.blockStack)
        {
            for (LoopSupplement link : pa.aliases)
            {
                if (tk == link.getNode().getCache())
                {
                    wrapWith(node, link);
                    break;
                }
            }
        }
        
        // Runs after the condition wrappers have been added.
        rewriteAlias(node, context);
    }
    
    private void rewriteAlias(Loop node, OptimizerContext context)
    {
        // Only a loop whose graph is a Method bound to the very handler getListAliasMethod
        // returns, with LIST_ALIAS_ARITY parameters, is rewritten.
        Expressible nameOsq = node.getGraph();
        if (!(nameOsq instanceof Method))
            return;
        
        Method call = (Method)nameOsq;
        FeatureBinding binding = call.getKind();
        if (binding == null)
            return;
        
        MethodHandler listAliasMethod = getListAliasMethod();
        if (binding.getFeatureHandler() != listAliasMethod)
            return;
        
        if (call.getParameterCount() != LIST_ALIAS_ARITY)
            return;
        
        ListAliasResolver rule = null;
        AbstractIndexedResolver helper = null;
        
        // The argument at index 1 must be a Method whose feature handler is a key of
        // helperClasses; otherwise rule stays null and the method returns without changes.
        Expressible secondArg = call.getParameterAt(1);
        if (secondArg instanceof Method)
        {
            Method callArgs = (Method)secondArg;
            binding = callArgs.getKind();
            if (binding == null)
                return;
            
            FeatureHandler method = binding.getFeatureHandler();
            Class helperClass = helperClasses.get(method);
            if (helperClass != null)
            {
                try
                {
                    // A new helper is created reflectively through its no-argument constructor for
                    // each candidate loop, and instantiation failures are rethrown unchecked.
                    // matches decides whether the rule is built.
                    helper = (AbstractIndexedResolver)helperClass.newInstance();
                    if (helper.matches(this, callArgs, method, context.getContext()))
                        rule = new ListAliasResolver(node, helper);
                }
                catch (InstantiationException e)
                {
                    throw new RuntimeException(e);
                }
                catch (IllegalAccessException e)
                {
                    throw new RuntimeException(e);
                }
            }
        }
        
        if (rule == null || helper == null)
            return;
        
        // The helper keeps the wrapper as its context, so the node must be wrapped first.
        ExpressionStatement wrapper = wrapWith(node, rule);
        helper.setContext(wrapper);
        helper.setOwner(node);
        // Queued rather than resolved here; its resolve runs only when deferredActions is
        // processed.
        deferredActions.enqueue(helper);
    }
    
    /** Puts a new wrapper node with the given spec right after arg, which stays in its place. */
    private ExpressionStatement wrapWith(TreeNode arg, Supplement spec)
    {
        ExpressionStatement node = new ExpressionStatement();
        node.setExpression(spec);
        
        // arg must have a parent. Its successor (the sibling link the walk follows) is read first,
        // so the wrapper can take over that link while arg is chained to the wrapper; the walk
        // checks the wrapper's spec once arg's iterations are done.
        TreeNode lhs = arg.getParent();
        TreeNode rhs = arg.getPreviousSibling();
        lhs.addChild(node);
        arg.setPreviousSibling(node);
        node.setPreviousSibling(rhs);
        return node;
    }
    
    @Override
    public void visit(IfStatement node, OptimizerContext context)
    {/* Push onto the stack based on the number of blocks opened */
        // Each branch gets its own frame. A frame is kept and counted in expectPops only when it
        // has conditions and a later branch follows; its links are then replaced by next(), so
        // Loops in later branches see the advanced form. Example: an if, two else-ifs and an else
        // that each record conditions keep three frames, pop the else frame at once and pop the
        // other three at the end.
        int expectPops = 0;
        
        PendingAliases pending = new PendingAliases();
        context.blockStack.push(pending);
        visit(node.getTerm(), context);
        visit(node.getCondition(), context);
        if (node.getElseIfStatementCount() > 0 || node.getElseStatement() != null)
        {
            if (compactAliases(pending))
                ++expectPops;
            else
                context.blockStack.pop();
        }
        else
            context.blockStack.pop();
        
        ListIterator it = node.elseIfStatementIterator();
        while (it.hasNext())
        {
            PairNode arg = (PairNode)it.next();
            
            pending = new PendingAliases();
            context.blockStack.push(pending);
            
            visit(arg.getSecond(), context);
            visit(arg.getFirst(), context);
            
            // The last else-if with no else after it has no later branch to serve, so its frame is
            // dropped at once.
            if (!it.hasNext() && node.getElseStatement() == null)
            {
                context.blockStack.pop();
            }
            else if (compactAliases(pending))
                ++expectPops;
            else
                context.blockStack.pop();
        }
        
        LinkedPair elseBranch = node.getElseStatement();
        if (elseBranch != null)
        {
            pending = new PendingAliases();
            context.blockStack.push(pending);
            visit(elseBranch.getFirst(), context);
            
            // Nothing follows the else, so its frame is always popped right away.
            context.blockStack.pop();
        }
        
        /* Pop the unused stack frames */
        for (int i = 0; i < expectPops; ++i)
            context.blockStack.pop();
        
        // Runs once the stack is back to its state on entry.
        rewriteListAlias(node, context);
    }
    
    private boolean compactAliases(PendingAliases pending)
    {
        List<LoopSupplement> list = pending.aliases;
        int size = list.size();
        // An empty frame returns false so the caller pops it.
        if (size == 0)
            return false;
        
        List<LoopSupplement> newList = new ArrayList(size);
        for (LoopSupplement link : list)
        {
            // Links whose next() is null are dropped. The list is refilled in place, so the frame
            // already on the stack sees the change. Example: two links, one with a null next,
            // leave one link; true is returned even if no links remain.
            LoopSupplement newLink = link.next();
            if (newLink != null)
                newList.add(newLink);
        }
        
        list.clear();
        list.addAll(newList);
        return true;
    }
    
    private void rewriteListAlias(IfStatement node, OptimizerContext context)
    {
        // Only an IfStatement with no else and a constant index in every test is rewritten;
        // setElseIfAllowed is applied before the position check below.
        List<Integer> indices = collectIndices(node);
        if (indices == null)
            return;
        
        node.setElseIfAllowed(true);
        
        // Branch count: the if plus each else-if, e.g. 3 for an if with two else-ifs.
        int arity = 1 + node.getElseIfStatementCount();
        Template callSite = node.findLanguage();
        // The template position is -1 when unset, and it must be unset or equal to this count.
        // Otherwise an error carrying both numbers is reported and the rest is skipped. The check
        // uses the count before nested templates are added.
        int expected = callSite.getPosition();
        if (expected == -1 || expected == arity)
        {
            if (callSite.getChildren().size() > 0)
            {
                int nestedArg = 0;
                // Adds the branch counts of each child template whose layout starts with a
                // qualifying IfStatement. Example: 3 here plus one child with an if and one
                // else-if gives 5, which is stored as the template position.
                for (Template nestedSite : callSite.getChildren())
                {
                    TreeNode arg = nestedSite.getLayout().getFirstChild();
                    if (arg instanceof IfStatement)
                    {
                        IfStatement nested = (IfStatement)arg;
                        List<Integer> indices2 = collectIndices(nested);
                        if (indices2 != null)
                            nestedArg += 1 + nested.getElseIfStatementCount();
                    }
                }
                arity += nestedArg;
            }
            
            callSite.setPosition(arity);
            node.setNegated(true);
            
            // The resolver is queued with the constant indices in branch order, e.g. [0, 1, 2].
            PartSwitchResolver resolver = new PartSwitchResolver(callSite, node, indices);
            deferredActions.enqueue(resolver);
            
            // A recursive single-line statement keeps the queued resolver but registers no
            // fragment count.
            if (callSite instanceof OawSingleLineStatement && ((OawSingleLineStatement) callSite).isRecursive())
                return;
            
            FragmentCountProvider sink = CodegenPlugin.getDefault().getFragmentCountProvider();
            String name = callSite.getName();
            
            ClassHandler advisoryType = callSite.getClassHandler();
            // The count is registered only when the template's first parameter has a binding with
            // a class handler. If any of these is missing, LIST_ALIAS_OPTIMIZER_ERROR_2 is
            // reported instead.
            Variable pcn = callSite.getParameterCount() == 0 ? null : callSite.getParameter(0);
            
            if (pcn != null)
            {
                FeatureBinding methodBinding = pcn.getKind();
                if (methodBinding != null)
                {
                    ClassHandler classHandler = methodBinding.getClassHandler();
                    if (classHandler != null)
                    {
                        sink.setCount(name, advisoryType, classHandler, arity);
                        return;
                    }
                }
            }
            
            context.getContext().report(OptimizerMessage.LIST_ALIAS_OPTIMIZER_ERROR_2, new Object[]{callSite});
        }
        else
            context.getContext().report(OptimizerMessage.LIST_ALIAS_OPTIMIZER_ERROR, new Object[]{expected, arity, callSite});
    }
    
    private List<Integer> collectIndices(IfStatement node)
    {
        // An else branch disqualifies the statement. Indices come from the if term and then from
        // each else-if's second part, in order, and a non-constant index at any point returns
        // null.
        if (node.getElseStatement() != null)
            return null; /* has an LinkedPair */
        
        Integer index = ScopedAliasAnalyzer.getConstantIndex(node.getTerm());
        if (index == null)
            return null; /* not a literal index */
        
        List<Integer> indices = new ArrayList();
        indices.add(index);
        
        ListIterator it = node.elseIfStatementIterator();
        while (it.hasNext())
        {
            PairNode argch = (PairNode)it.next();
            index = ScopedAliasAnalyzer.getConstantIndex(argch.getSecond());
            if (index == null)
                return null; /* not a literal index */
            else
                indices.add(index);
        }
        
        return indices;
    }
    
    private MethodHandler getListAliasMethod()
    {
        // Resolved on first use and then cached. A missing class or a missing three-parameter
        // getListAlias method surfaces as a RuntimeException.
        if (listAliasMethod == null)
        {
            try
            {
                listAliasMethod = Activator.getDefault().getFeatureAccessModule().getClassHandler(Utility.class.getName()).getMethod("getListAlias",
                    new String[]{EObject.class.getName(), Collection.class.getName(), WhitespacePreservingOutput.class.getName()});
            }
            catch (ClassNotFoundException e)
            {
                throw new RuntimeException("Classloader Problems?", e);
            }
            catch (NoSuchMethodException e)
            {
                throw new RuntimeException("Classloader Problems?", e);
            }
        }
        return listAliasMethod;
    }
    
    private MethodHandler upToMethod;
    
    public MethodHandler getUpToMethod()
    {
        if (upToMethod == null)
        {
            FeatureAccessModule fam = Activator.getDefault().getFeatureAccessModule();
            // upTo is looked up on the type system's integer type with one integer parameter and
            // cached after the first call.
            org.eclipse.xtend.typesystem.Type primType = TypeSystemPlugin.getInstance().getTypeSystem().getIntegerType();
            
            try
            {
                ClassHandler primHandler = fam.getClassHandlerForType(primType);
                upToMethod = primHandler.getMethod("upTo", Arrays.asList(primHandler));
            }
            catch (ClassNotFoundException e)
            {
                throw new RuntimeException(e);
            }
            catch (NoSuchMethodException e)
            {
                throw new RuntimeException(e);
            }
        }
        return upToMethod;
    }
    
    private MethodHandler addAllMethod;
    
    public MethodHandler getAddAllMethod()
    {
        if (addAllMethod == null)
        {
            FeatureAccessModule fam = Activator.getDefault().getFeatureAccessModule();
            // addAll is looked up on the list type with one collection-type parameter and cached
            // after the first call.
            org.eclipse.xtend.typesystem.Type listType = TypeSystemPlugin.getInstance().getTypeSystem().getListType(null);
            org.eclipse.xtend.typesystem.Type collectionType = TypeSystemPlugin.getInstance().getTypeSystem().getCollectionType(null);
            
            try
            {
                ClassHandler listHandler = fam.getClassHandlerForType(listType);
                ClassHandler collectionHandler = fam.getClassHandlerForType(collectionType);
                addAllMethod = listHandler.getMethod("addAll", Arrays.asList(collectionHandler));
            }
            catch (ClassNotFoundException e)
            {
                throw new RuntimeException(e);
            }
            catch (NoSuchMethodException e)
            {
                throw new RuntimeException(e);
            }
        }
        return addAllMethod;
    }
    
    private FieldHandler sizeField;
    
    private FieldHandler getSizeField()
    {
        if (sizeField == null)
        {
            FeatureAccessModule fam = Activator.getDefault().getFeatureAccessModule();
            try
            {
                // size is resolved as a field of the collection type, matching how
                // visit(BinaryExpression) compares features by name.
                sizeField = fam.getClassHandlerForType(TypeSystemPlugin.getInstance().getTypeSystem().getCollectionType(null)).getField("size");
            }
            catch (ClassNotFoundException e)
            {
                throw new RuntimeException("ClassLoader Problems?", e);
            }
            catch (NoSuchFieldException e)
            {
                throw new RuntimeException("ClassLoader Problems?", e);
            }
        }
        return sizeField;
    }
    
    private FieldHandler isEmptyField;
    
    private FieldHandler getIsEmptyField()
    {
        if (isEmptyField == null)
        {
            FeatureAccessModule fam = Activator.getDefault().getFeatureAccessModule();
            try
            {
                // Cached after the first lookup; visit(Variable) compares accessed features
                // against this field's name and class.
                isEmptyField = fam.getClassHandlerForType(TypeSystemPlugin.getInstance().getTypeSystem().getCollectionType(null)).getField("isEmpty");
            }
            catch (ClassNotFoundException e)
            {
                throw new RuntimeException("ClassLoader Problems?", e);
            }
            catch (NoSuchFieldException e)
            {
                throw new RuntimeException("ClassLoader Problems?", e);
            }
        }
        return isEmptyField;
    }
    
}
