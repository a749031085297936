/*
 * Optimizes the text nodes of a template layout by moving text into neighbouring text nodes and by
 * marking where a trailing pattern may skip a comment. For each text node, visit finds the
 * possible successors, tries to move the node's content into each successor text, then into
 * following text; a node moved either way is removed and registered with the template engine.
 * Otherwise the node absorbs a hidden following sibling and joinFragments adjusts its trailing
 * pattern. appendText and rebuildText keep a node's literal, token chain, index and hidden,
 * trimmed and multiline flags consistent, either as one character token or as a merged chain of
 * pattern and character tokens.
 */
package com.velmetia.obf.optimizer;

import com.velmetia.obf.cache2.BaseSetContainer;
import com.velmetia.language.Splitter;
import com.velmetia.language.TargetLanguage;
import com.velmetia.obf.messages.GeneratorMessage;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.grammar.rule.LiteralRule;
import com.velmetia.grammar.rule.PatternRule;
import com.velmetia.obf.successor.SuccessorCollector;
import com.velmetia.fragment.FragmentSequence;
import com.velmetia.obf.ast.NamedItemSet;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.token.CharArrayToken;
import com.velmetia.obf.token.PatternToken;
import com.velmetia.obf.token.Token;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.Loop;
import com.velmetia.ast.DelimiterInstruction;
import com.velmetia.ast.PairNode;
import com.velmetia.ast.LinkedPair;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.Instruction;
import com.velmetia.ast.LoopNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.Variable;
import com.velmetia.layout.LayoutContext;
import com.velmetia.obf.constraints.TemplateUtil;
import com.velmetia.obf.constraints.TreeUtils;
import com.velmetia.obf.visitor.LayoutVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class TextNodeOptimizer
extends LayoutVisitor<BaseSetContainer> {
    private static final char SPACE = ' ';
    /**
     * appendText replaces every non-breaking space with an ordinary space before storing text.
     */
    public static final char NBSP = '\u00a0';
    private static final String CLASS_NAME = TextNodeOptimizer.class.getName();
    /**
     * Option keys are this class's name plus a suffix.
     */
    public static final String OPTION_JOIN_OVER_BORDERS = CLASS_NAME + ".JoinTextNodesOverBorders";
    public static final String OPTION_JOIN_NON_WHITESPACE = CLASS_NAME + ".JoinNonWhitespaceTextNodes";
    /**
     * Fetched on first use by getUpdater and reused afterwards.
     */
    private LayoutContext<?> updater;
    /**
     * One collector serves every successor search this visitor runs.
     */
    private final SuccessorCollector successorSearch = new SuccessorCollector();

    private LayoutContext<?> getUpdater() {
        if (this.updater == null) {
            this.updater = ReversePlugin.getInstance().getTemplateEngine();
        }
        return this.updater;
    }

    @Override
    public void visit(TextNode node, BaseSetContainer context) {
        List<FragmentSequence<?>> successors;
        boolean first = false;
        TreeNode owner = node.getParent();
        // inside a block only text of the composite's tail block is optimized
        if (owner instanceof StringValueNode && !(first = owner.getParent() instanceof Loop && ((Loop)owner.getParent()).getTail() == owner)) {
            return;
        }
        ErrorReporter errno = context.getContext();
        // When the next node is resolvable text it becomes the only successor and no search runs.
        TreeNode next = node.findNextNode(null);
        if (next instanceof TextNode && SuccessorCollector.isResolvable((TextNode)next)) {
            successors = Collections.singletonList(new LiteralRule((TextNode)next, null, null));
        } else {
            successors = this.collectSuccessors(next, errno);
        }
        // A null list means the search failed; the problem is reported with the template name and
        // the node is left unchanged.
        if (successors == null) {
            errno.report(GeneratorMessage.TEXT_NODE_OPTIMIZER_NO_SUCCESSORS, new Object[]{node, TemplateUtil.getTemplateName(node)});
            return;
        }
        // The two joins are tried in this order; merge and joinFragments run only when both fail,
        // so a node whose content has moved is never adjusted further.
        if (!this.tryJoinChildren(node, successors, context)) {
            if (!this.tryJoinSuccessors(node, successors, context)) {
                this.mergeIntoPrevious(node);
                this.joinFragments(node, successors);
                return;
            }
            // The node's content now lives in its successors, so it is removed from the tree and
            // handed to the engine.
            TreeUtils.removeSubtree(node);
            this.getUpdater().registerTextNode(node);
            return;
        }
        TreeUtils.removeSubtree(node);
        this.getUpdater().registerTextNode(node);
    }

    /**
     * Searches forward from node with a fixed set of flags; tryJoinSuccessors runs its own search
     * with different flags and a bound.
     */
    private List<FragmentSequence<?>> collectSuccessors(TreeNode node, ErrorReporter errno) {
        return this.successorSearch.collectSuccessors(node, null, false, true, true, true, false, null, errno);
    }

    private void joinFragments(TextNode node, List<FragmentSequence<?>> successors) {
        PatternToken ws;
        Token end = node.getEndLocation();
        // A trailing non-whitespace pattern may stay empty only if some successor literal starts
        // with a whitespace pattern or is the empty node; otherwise it is told it must match
        // something.
        if (end instanceof PatternToken && !(ws = (PatternToken)end).isAnyWhitespaces()) {
            boolean startsWithWhitespace = false;
            for (FragmentSequence<?> fs : successors) {
                TextNode subnode;
                // Skips every successor except literal rules that start with a space fragment or
                // are the empty node.
                if (!(fs instanceof LiteralRule) || !TextNodeOptimizer.firstFragmentIsSpace(subnode = ((LiteralRule)fs).getDefinition()) && subnode != SuccessorCollector.emptyNode) continue;
                startsWithWhitespace = true;
                break;
            }
            if (!startsWithWhitespace) {
                ws.setMayBeEmpty(false);
            }
        }
        Template tmpl = node.findLanguage();
        TargetLanguage skin = tmpl.getTargetLanguage();
        // Without an available target language no comment handling is done.
        if (skin == null || !skin.isAvailable()) {
            return;
        }
        Token pt = null;
        Token ft = node.getStartLocation();
        // Every token that follows a pattern must be a character token; if its text starts a
        // comment in the target language, the preceding pattern may skip a comment and the node
        // becomes explicit. When the loop ends, pt holds the last token.
        while (ft != null) {
            if (pt instanceof PatternToken) {
                if (!(ft instanceof CharArrayToken)) {
                    throw new IllegalStateException("Fragment should not be of type Chars, not of '" + ft.getClass().getName() + "'!");
                }
                if (skin.startsWithCommentStart(((CharArrayToken)ft).getText())) {
                    ((PatternToken)pt).setSkipCommentOptionally(true);
                    node.setExplicit(true);
                }
            }
            pt = ft;
            ft = ft.getNext();
        }
        // Successors only matter when the chain ends with a pattern.
        if (!(pt instanceof PatternToken)) {
            return;
        }
        PatternToken pft = (PatternToken)pt;
        Set<String> names = this.collectNames(tmpl);
        // The first matching successor decides: a pattern rule whose literal names one of the
        // template's named item sets, the empty node, or a literal whose first character token
        // starts a comment.
        for (FragmentSequence<?> fs : successors) {
            if (fs instanceof PatternRule) {
                if (!names.contains(((PatternRule)fs).getDefinition().getCache().getLiteral())) continue;
                pft.setSkipCommentOptionally(true);
                node.setExplicit(true);
                return;
            }
            if (fs instanceof LiteralRule) {
                TextNode tmp = ((LiteralRule)fs).getDefinition();
                if (tmp == SuccessorCollector.emptyNode) {
                    pft.setSkipCommentOptionally(true);
                    node.setExplicit(true);
                    return;
                }
                Token t = tmp.getStartLocation();
                // Leading pattern tokens are passed over to reach the first character text.
                while (t != null && !(t instanceof CharArrayToken)) {
                    t = t.getNext();
                }
                if (!(t instanceof CharArrayToken) || !skin.startsWithCommentStart(((CharArrayToken)t).getText())) continue;
                pft.setSkipCommentOptionally(true);
                node.setExplicit(true);
                return;
            }
        }
        // If no successor matched, the content before the node is checked backwards from its
        // previous sibling.
        if (this.canReachEndUnconditionally(node.getPreviousSibling(), new LinkedHashSet<MacroInvocation>())) {
            pft.setSkipCommentOptionally(true);
            node.setExplicit(true);
        }
    }

    /**
     * Looks only at the node's next sibling; if it is hidden text, its literal is appended here
     * and that sibling is removed and registered.
     */
    private void mergeIntoPrevious(TextNode node) {
        TreeNode prev = node.getNextSibling();
        if (!(prev instanceof TextNode)) {
            return;
        }
        TextNode textNode = (TextNode)prev;
        if (!textNode.isHidden()) {
            return;
        }
        this.appendText(node, textNode.getLiteral());
        TreeUtils.removeSubtree(textNode);
        this.getUpdater().registerTextNode(textNode);
    }

    /**
     * Follows the chain to its last token rather than reading the end location; the start location
     * must not be null.
     */
    private boolean lastFragmentIsSpace(TextNode node) {
        Token end = node.getStartLocation();
        while (end.getNext() != null) {
            end = end.getNext();
        }
        if (end instanceof PatternToken) {
            return ((PatternToken)end).isAnyWhitespaces();
        }
        return false;
    }

    /**
     * Only the first token is inspected, and the shared empty node never counts as starting with a
     * space.
     */
    public static boolean firstFragmentIsSpace(TextNode node) {
        if (node == SuccessorCollector.emptyNode) {
            return false;
        }
        Token end = node.getStartLocation();
        if (end instanceof PatternToken) {
            return ((PatternToken)end).isAnyWhitespaces();
        }
        return false;
    }

    /**
     * Walks backwards through previous siblings and returns true on reaching the start without
     * meeting visible text or a variable; hidden text and unhandled node types are passed over.
     */
    private boolean canReachEndUnconditionally(TreeNode element, Set<MacroInvocation> tdSet) {
        if (element == null) {
            return true;
        }
        if (element instanceof TextNode) {
            if (!((TextNode)element).isHidden()) {
                return false;
            }
            return this.canReachEndUnconditionally(element.getPreviousSibling(), tdSet);
        }
        if (element instanceof Variable) {
            return false;
        }
        if (element instanceof IfStatement) {
            IfStatement is = (IfStatement)element;
            PairNode ei;
            LinkedPair ee = is.getElseStatement();
            // An if with no else that is not negated is passed over; otherwise a disabled branch
            // falls through to the previous sibling and any enabled branch whose first child
            // passes the check makes the result true.
            if (ee != null || is.isNegated()) {
                if (!is.getCondition().isEnabled()) {
                    return this.canReachEndUnconditionally(element.getPreviousSibling(), tdSet);
                }
                if (this.canReachEndUnconditionally(is.getCondition().getFirstChild(), tdSet)) {
                    return true;
                }
                Iterator mi = is.elseIfStatementIterator();
                while (mi.hasNext()) {
                    ei = (PairNode)mi.next();
                    if (!ei.getFirst().isEnabled()) {
                        return this.canReachEndUnconditionally(element.getPreviousSibling(), tdSet);
                    }
                    if (!this.canReachEndUnconditionally(ei.getFirst().getFirstChild(), tdSet)) continue;
                    return true;
                }
                if (ee == null || !ee.getFirst().isEnabled()) {
                    return this.canReachEndUnconditionally(element.getPreviousSibling(), tdSet);
                }
                return this.canReachEndUnconditionally(ee.getFirst().getFirstChild(), tdSet);
            }
            return this.canReachEndUnconditionally(element.getPreviousSibling(), tdSet);
        }
        if (element instanceof MacroInvocation) {
            MacroInvocation m = (MacroInvocation)element;
            // each included template is followed only once
            if (tdSet.add(m) && !this.canReachEndUnconditionally(m.getExpansion().getLayout(), tdSet)) {
                return false;
            }
            return this.canReachEndUnconditionally(element.getPreviousSibling(), tdSet);
        }
        if (element instanceof LoopNode) {
            return this.canReachEndUnconditionally(element.getFirstChild(), tdSet);
        }
        if (element instanceof LoopNode) {
            return this.canReachEndUnconditionally(element.getFirstChild(), tdSet);
        }
        return this.canReachEndUnconditionally(element.getPreviousSibling(), tdSet);
    }

    /**
     * These names are compared with pattern rule literals in joinFragments.
     */
    private Set<String> collectNames(Template tmpl) {
        HashSet<String> names = new HashSet<String>();
        Iterator mis = tmpl.namedItemSets();
        while (mis.hasNext()) {
            names.add(((NamedItemSet)mis.next()).getName());
        }
        return names;
    }

    /**
     * Rebuilds the token chain and flags from the current literal by resetting the node and
     * appending its old text again. When the template optimization preference is on, the node is
     * swapped with the last of the following siblings before the next boundary; for siblings T, X,
     * Y followed by a boundary, T is swapped with Y.
     */
    public void rebuildText(TextNode text) {
        String oldString = text.getLiteral();
        this.resetTextState(text);
        this.appendText(text, oldString);
        if (!ReversePlugin.getInstance().getPreferences().getBoolean("com.velmetia.codegen.reverse.frontend.templatepreprocessor.OptimizeTemplates", false)) {
            return;
        }
        TreeNode last = text.getNextSibling();
        if (last == null || this.isBoundary(last)) {
            return;
        }
        TreeNode tmp = last;
        // The empty body only advances; afterwards last is the final non-boundary sibling.
        while ((tmp = (last = tmp).getNextSibling()) != null && !this.isBoundary(tmp)) {
        }
        if (last != null) {
            TreeUtils.swapWith(text, last);
        }
    }

    /**
     * Clears the literal and tokens so the next appendText starts from empty text; hidden and
     * trimmed both describe that empty state.
     */
    private void resetTextState(TextNode text) {
        text.setHidden(true);
        text.setMultiline(false);
        text.setLiteral(null);
        text.setIndex(0);
        text.setTrimmed(true);
        text.setStartLocation((Token) null);
        text.setEndLocation((Token) null);
    }

    public void appendText(TextNode text, String extra) {
        // Null and empty input both become the empty string.
        extra = extra == null || extra.length() == 0 ? "" : extra.replace(NBSP, SPACE);
        Template tmpl = text.findLanguage();
        // Without fragments the whole text is one character token. For an old literal "a" and
        // extra " b\n" the literal becomes "a b\n", index 4, not hidden, trimmed because it starts
        // with "a", and multiline because it ends with a newline.
        if (!tmpl.usesFragments()) {
            String oldString = text.getLiteral();
            String str = extra;
            if (oldString != null) {
                str = oldString + extra;
            }
            text.setLiteral(str);
            CharArrayToken cat = new CharArrayToken(str.toCharArray());
            text.setStartLocation(cat);
            text.setEndLocation(cat);
            text.setIndex(str.length());
            text.setHidden(str.trim().length() == 0);
            boolean startsWithWhitespace = false;
            boolean endsWithWhitespace = false;
            if (str.length() > 0) {
                // Comparing with a space treats every control character as whitespace, in line
                // with trim.
                startsWithWhitespace = str.charAt(0) <= ' ';
                endsWithWhitespace = str.charAt(str.length() - 1) <= ' ';
            }
            text.setTrimmed(!startsWithWhitespace);
            text.setMultiline(endsWithWhitespace);
            return;
        }
        // Appending nothing in fragment mode still adds one optional empty pattern to the chain.
        if (extra.length() == 0) {
            boolean keepSeps = tmpl.keepsSeparators();
            ArrayList<Token> joinTokens = new ArrayList<Token>();
            // "#%" marks an empty, optional separator
            joinTokens.add(new PatternToken("#%", keepSeps, true));
            this.replaceFragments(text, "", joinTokens);
        } else {
            this.splitIntoFragments(text, extra);
        }
    }

    /**
     * Loops with child info, ifs with any enabled branch and every node that is not an instruction
     * count as boundaries; an instruction counts only when delimiter information is enabled and it
     * is, or is followed by text and then, a delimiter instruction.
     */
    private boolean isBoundary(TreeNode node) {
        if (node instanceof Loop) {
            Loop container = (Loop)node;
            if (container.getInfo() == null) return false;
            if (container.getInfo().getChildCount() <= 0) return false;
            return true;
        }
        if (node instanceof IfStatement) {
            IfStatement is = (IfStatement)node;
            if (is.getCondition().isEnabled()) {
                return true;
            }
            Iterator mi = is.elseIfStatementIterator();
            while (mi.hasNext()) {
                PairNode ep = (PairNode)mi.next();
                if (!ep.getFirst().isEnabled()) continue;
                return true;
            }
            LinkedPair ee = is.getElseStatement();
            if (ee == null || !ee.getFirst().isEnabled()) return false;
            return true;
        }
        if (node instanceof Instruction) {
            if (services.getBoolean("com.velmetia.codegen.reverse.frontend.UseDelimiterInformation", false)) {
                if (node instanceof DelimiterInstruction) {
                    return true;
                }
                if (node.getNextSibling() instanceof TextNode && node.getNextSibling().getNextSibling() instanceof DelimiterInstruction) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Joins only hidden text into a non-empty list of literal successors, none of them the empty
     * node. At index 0 every successor must start with a whitespace pattern, otherwise with any
     * pattern; a single failing successor stops the join before any content moves.
     */
    private boolean tryJoinChildren(TextNode text, List<FragmentSequence<?>> succ, BaseSetContainer context) {
        if (!text.isHidden()) {
            return false;
        }
        if (succ == null) {
            return false;
        }
        if (succ.size() == 0) {
            return false;
        }
        for (FragmentSequence<?> node : succ) {
            if (!(node instanceof LiteralRule)) {
                return false;
            }
            TextNode subnode = ((LiteralRule)node).getDefinition();
            if (subnode == SuccessorCollector.emptyNode) {
                return false;
            }
            if (text.getIndex() == 0 ? TextNodeOptimizer.firstFragmentIsSpace(subnode) : subnode.getStartLocation() instanceof PatternToken) continue;
            return false;
        }
        for (FragmentSequence<?> fs : succ) {
            this.moveContent(text, (TextNode)fs.getDefinition(), context);
        }
        return true;
    }

    private boolean tryJoinSuccessors(TextNode text, List<FragmentSequence<?>> succ, BaseSetContainer context) {
        List prevNodes;
        // Requires the non-whitespace option or hidden text.
        if (!(services.getBoolean(OPTION_JOIN_NON_WHITESPACE, false) || text.isHidden())) {
            return false;
        }
        prevNodes = null;
        TreeNode next = text.getParent();
        try {
            // With the over-borders option, successors are gathered up to the parent and each is
            // cast to a literal rule; without it only a following text sibling is used.
            if (services.getBoolean(OPTION_JOIN_OVER_BORDERS, false)) {
                TreeNode start = text.findNextNode(next);
                List<FragmentSequence<?>> pr = this.successorSearch.collectSuccessors(start, next, true, false, false, false, false, null, context.getContext());
                prevNodes = this.successorSearch.createList();
                for (FragmentSequence<?> fs : pr) {
                    prevNodes.add((LiteralRule)fs);
                }
            } else {
                TreeNode prev = text.getNextSibling();
                if (prev != null && prev instanceof TextNode) {
                    prevNodes = Collections.singletonList(new LiteralRule((TextNode)prev));
                }
            }
        }
        catch (RuntimeException e) {
            return false;
        }
        if (prevNodes == null) {
            return false;
        }
        if (prevNodes.size() == 0) {
            return false;
        }
        for (LiteralRule child : (List<LiteralRule>)prevNodes) {
            this.moveContent(text, child.getDefinition(), context);
        }
        return true;
    }

    /**
     * Puts the node's text in front of the child's: the child is reset, gets a copy of the node's
     * token chain with every pattern required to match, the node's literal, and then its own old
     * literal appended, which rebuilds its tokens and flags.
     */
    private void moveContent(TextNode node, TextNode child, BaseSetContainer context) {
        String nodeStr = node.getLiteral();
        String tgtStr = child.getLiteral();
        this.resetTextState(child);
        Token cat = node.getStartLocation().copy();
        Token it = cat;
        while (it != null) {
            if (it instanceof PatternToken) {
                ((PatternToken)it).setMayBeEmpty(false);
            }
            it = it.getNext();
        }
        child.setStartLocation(cat);
        child.setLiteral(nodeStr);
        this.appendText(child, tgtStr);
        TreeNode next = child.findNextNode(null);
        // The child's successors are searched again, because its trailing pattern is now decided
        // by what follows the child.
        List<FragmentSequence<?>> succ = this.collectSuccessors(next, context.getContext());
        if (succ == null) {
            context.getContext().report(GeneratorMessage.TEXT_NODE_OPTIMIZER_NO_SUCCESSORS, new Object[]{child, child.findLanguage()});
            return;
        }
        this.joinFragments(child, succ);
    }

    private void splitIntoFragments(TextNode text, String extra) {
        ArrayList<Token> joinTokens;
        Template tmpl = text.findLanguage();
        TargetLanguage skin = tmpl.getTargetLanguage();
        boolean keepSeps = tmpl.keepsSeparators();
        if (extra == null) {
            throw new NullPointerException();
        }
        joinTokens = new ArrayList<Token>();
        // The target language's splitter cuts the text; empty pieces become optional empty
        // patterns and all-whitespace pieces become patterns. Other pieces are split on whitespace
        // with delimiters kept, so "a b" gives character "a", pattern " ", character "b". Without
        // a splitter the whole text is one character token.
        Splitter slt = skin.getWhitespace();
        if (slt != null) {
            for (String frag : slt.split(extra)) {
                if (frag.length() == 0) {
                    joinTokens.add(new PatternToken("#%", keepSeps, true));
                    continue;
                }
                if (frag.trim().length() == 0) {
                    joinTokens.add(new PatternToken(frag, keepSeps, false));
                    continue;
                }
                StringTokenizer st = new StringTokenizer(frag, " \t\n\r\f", true);
                while (st.hasMoreTokens()) {
                    String it = st.nextToken();
                    if (it.trim().length() == 0) {
                        joinTokens.add(new PatternToken(it, keepSeps, false));
                        continue;
                    }
                    CharArrayToken cat = new CharArrayToken(it.toCharArray());
                    joinTokens.add(cat);
                }
            }
        } else {
            joinTokens.add(new CharArrayToken(extra.toCharArray()));
        }
        this.replaceFragments(text, extra, joinTokens);
    }

    /**
     * Appends the tokens to the node's fragment chain, merging adjacent patterns
     * and adjacent character runs, and updates the node's text state.
     */
    private void replaceFragments(TextNode text, String extra, List<Token> joinTokens) {
        ArrayList<Token> allTokens = new ArrayList<Token>();
        for (Token fi = text.getStartLocation(); fi != null; fi = fi.getNext()) {
            allTokens.add(fi);
        }
        allTokens.addAll(joinTokens);
        Token head = null;
        Token tail = null;
        int len = allTokens.size();
        int prevLength = 0;
        boolean incorporate = false;
        // A non-whitespace pattern followed by another pattern is prepended to that pattern and
        // dropped. After a pattern is kept, later consecutive patterns are appended to it until a
        // character token resets incorporate.
        for (int i = 0; i < len; ++i) {
            Token fi = allTokens.get(i);
            if (fi instanceof PatternToken) {
                PatternToken currentPattern = (PatternToken)fi;
                if (incorporate) {
                    ((PatternToken)tail).appendText(currentPattern.getText());
                    continue;
                }
                int nextIndex = i + 1;
                if (!(currentPattern.isAnyWhitespaces() || nextIndex >= len || !(allTokens.get(nextIndex) instanceof PatternToken))) {
                    ((PatternToken)allTokens.get(nextIndex)).prependText(currentPattern.getText());
                    continue;
                }
                incorporate = true;
                if (!currentPattern.isAnyWhitespaces()) {
                    ++prevLength;
                }
            } else {
                CharArrayToken currentChars = (CharArrayToken)fi;
                int nextIndex = i + 1;
                // Only a pair of neighbouring character tokens merges in one step; the extra
                // increment skips the second token.
                if (nextIndex < len && allTokens.get(nextIndex) instanceof CharArrayToken) {
                    CharArrayToken nextChars = (CharArrayToken)allTokens.get(nextIndex);
                    fi = new CharArrayToken((String.valueOf(currentChars.getText()) + String.valueOf(nextChars.getText())).toCharArray());
                    ++i;
                }
                // The index counts the characters of character tokens plus one for each kept
                // non-whitespace pattern; "ab", a whitespace pattern, then "c" gives 3.
                prevLength += ((CharArrayToken)fi).getChars().length;
                incorporate = false;
            }
            if (head == null) {
                head = fi;
                tail = fi;
                continue;
            }
            tail.setNext(fi);
            tail = fi;
        }
        String oldString = text.getLiteral();
        String str = extra;
        if (oldString != null) {
            str = oldString + extra;
        }
        text.setLiteral(str);
        text.setStartLocation(head);
        text.setEndLocation(tail);
        // A trailing non-whitespace pattern may match nothing.
        if (tail instanceof PatternToken) {
            PatternToken tfj = (PatternToken)tail;
            if (!tfj.isAnyWhitespaces()) {
                tfj.setMayBeEmpty(true);
            }
        }
        text.setIndex(prevLength);
        text.setHidden(str.trim().length() == 0);
        boolean startsWithWhitespace = false;
        // Trimmed is false only when the chain starts with a non-whitespace pattern, and multiline
        // is true only when it ends with one.
        if (head instanceof PatternToken) {
            startsWithWhitespace = !((PatternToken)head).isAnyWhitespaces();
        }
        text.setTrimmed(!startsWithWhitespace);
        boolean endsWithWhitespace = false;
        if (tail instanceof PatternToken) {
            endsWithWhitespace = !((PatternToken)tail).isAnyWhitespaces();
        }
        text.setMultiline(endsWithWhitespace);
    }

    public void finish() {
    }

    /**
     * Does nothing for a TermWrapper and does not descend into it.
     */
    @Override
    public void visit(TermWrapper w, BaseSetContainer context) {
    }
}
