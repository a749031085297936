/*
 * Turns a chain of matched result nodes into one tree of assignment maps and installs it as the
 * source of a result container. `arrange` is the entry point. It may prepend wrapper nodes built
 * from fragments bound to an expression variable. It then picks a root and expands that root's
 * propagated assignments recursively through `appendFragmentTree` and `appendAppenders`, which
 * share a `LayoutState` for the whole run. After that it sorts the collected appender items into
 * their lists, shifts line indentation between adjacent literals and links the containers of
 * linked nodes. The deprecated methods build per-chain maps the same way, starting from the
 * container's children.
 */
package com.velmetia.adapters;

import com.velmetia.obf.expression.LocalVariableAccess;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.assignment.AssignmentMap;
import com.velmetia.obf.assignment.CompositeAssignment;
import com.velmetia.obf.assignment.ListAssignment;
import com.velmetia.obf.assignment.Propagator;
import com.velmetia.obf.assignment.SingleAssignment;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.ExpressionVariable;
import com.velmetia.ast.Loop;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.TreeNode;
import com.velmetia.obf.util.ContentEntry;
import com.velmetia.grammar.rule.ParseContext;
import com.velmetia.obf.tree.Element2;
import com.velmetia.obf.tree.LiteralElement;
import com.velmetia.obf.tree.LoopMarkerElement;
import com.velmetia.fragment.Fragment;
import com.velmetia.obf.lattice.CallValue;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.cfg.ParseResult;
import com.velmetia.obf.cfg.Resolver;
import com.velmetia.obf.cfg.WalkContext;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.frontend.ResultContainer;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.frontend.ReverseFrontendParser;
import com.velmetia.obf.frontend.ThreadLocalIndex;
import com.velmetia.expressions.Literal;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.source.TextSource;
import com.velmetia.obf.constraints.TreeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class FragmentLayout
{

  /**
   * Per-run state shared by the recursive layout methods; one instance is built for each chain
   * that is laid out.
   */
  static class LayoutState
  {

    /**
     * The chain being laid out; only nodes in this list count as dependents or call targets.
     */
    final List<ResultNode> nodes;

    /**
     * Maps a node to the nodes that depend on it; nodes with no entry have no dependents.
     */
    final Map<ResultNode, Set<ResultNode>> children;

    /**
     * Maps a dependent back to the chain node that owns it, derived from `children` in the
     * constructor.
     */
    final Map<ResultNode, ResultNode> parents;

    /**
     * Records, for each result node, the assignment map that was built for it; `collapseContainer`
     * reads it to link containers.
     */
    final Map<ResultNode, AssignmentMap> containers = new LinkedHashMap<ResultNode, AssignmentMap>();

    /**
     * Appender items found while expanding calls, grouped by the enclosing list assignment; they
     * are sorted and added to that list only after the whole tree is built.
     */
    final Map<ListAssignment, List<CompositeAssignment>> assignmentsByContainer = new LinkedHashMap<ListAssignment, List<CompositeAssignment>>();

    LayoutState(List<ResultNode> nodes, Map<ResultNode, Set<ResultNode>> children)
    {
      this.nodes = nodes;
      this.children = children;
      // Computed last because it reads both fields set above.
      this.parents = invertDependencies(nodes, children);
    }
  }

  /**
   * Marker list type for appender items created in `appendAppenders`. Its instances are removed
   * again in `appendFragmentTree` and `collapseContainer`, so only their items survive into the
   * final tree.
   */
  private static class AppenderAssignments
    extends ListAssignment
  {
    @Override
    public String toString()
    {
      // Produces text such as "AppenderAssignments #0 - a; #1 - b", numbering the items from zero.
      StringBuilder buffy = new StringBuilder("AppenderAssignments ");
      int index = 0;
      Iterator<CompositeAssignment> t = itemIterator();
      
      while (t.hasNext())
      {
        CompositeAssignment item = t.next();
        buffy.append("#" + (index++) + " - " + item.toString());
        
        if (t.hasNext())
          buffy.append("; ");
      }

      return buffy.toString();
    }

  }

  /**
   * One propagator is shared by every call in this class and is also handed out through
   * `getHelper`.
   */
  private static final Propagator helper = new Propagator();

  public static Propagator getHelper()
  {
    return helper;
  }

  /**
   * Mutates its arguments. `chain` and `children` may gain wrapper nodes, and `source` receives
   * the root node at child index 0 together with the finished assignment map. `chain` must be
   * non-empty, because its first and last elements are read directly.
   */
  public static void arrange(final ResultContainer source, final List<ResultNode> chain, Map<ResultNode, Set<ResultNode>> children, final ErrorReporter reporter)
  {
    // Only when the first node's handler is an expression variable are fragment wrappers built;
    // otherwise the chain is used as it is.
    final TreeNode def = chain.get(0).getMapping().getHandler();
    
    if (def instanceof ExpressionVariable)
    {
      ResultNode start = chain.get(0);
      final List<Fragment> fragments = (List) ((ExpressionVariable) def).getBoundTypes();
      
      if (fragments.size() > 0)
      {
        // The container is built from the language of the first bound fragment only, even when
        // several fragments are bound.
        ResultNode container = createContainer(fragments.get(0).getDefinition().findLanguage(), source, reporter);
        ParseContext parseContext = null;
        // The walk context is activated and the parse context is bound to the container's
        // processor before any fragment runs.
        WalkContext walkContext = new WalkContext(null, false, false, reporter);
        walkContext.setActive(true);
        parseContext = new ParseContext(null);
        parseContext.setState(container.getProcessor());
        
        for (Fragment f : fragments)
          try
          {
            // A fragment that fails to match is skipped silently, and the remaining fragments
            // still run against the same contexts.
            f.execute(parseContext, walkContext);
          }
          catch (MatchException ignored)
          {
          }

        // The include stack left behind by the fragments is turned into real nodes under the
        // container; the parent of the node that `assignStack` returns becomes the innermost
        // wrapper.
        final Stack stack = parseContext.getIncludeStack();
        ReverseFrontendParser parser = ReversePlugin.getInstance().getOperationRunner();
        final ResultNode top = parser.assignStack(container, stack, source.getContext(), source, reporter).getParentNode();
        ResultNode node = top;

        // the new nodes go in front of the chain, outermost first
        while (node != null)
        {
          // Each node is inserted at index 0 while walking outward through the parents, so the
          // outermost ancestor ends up first. New nodes get an empty dependent set so that lookups
          // in `children` find an entry.
          chain.add(0, node);
          children.put(node, Collections.<ResultNode> emptySet());
          node = node.getParentNode();
        }

        // Hangs the original first node under the innermost wrapper in its mapping, in the node
        // itself and in the parser's links.
        start.getMapping().setParentNode(top);
        start.setParentNode(top);
        parser.linkNodes(top, start);
      }
    }

    ResultNode last = chain.get(chain.size() - 1);
    // The root is either the last chain node, when the first and last nodes share a rule, or a new
    // container that joins the two.
    final ResultNode root = resolveCommonAncestor(chain.get(0), last, children, source, reporter);
    LayoutState ls = new LayoutState(chain, children);
    AssignmentMap assignments = new AssignmentMap();
    // Builds the whole assignment tree into `assignments`, filling `ls.containers` and
    // `ls.assignmentsByContainer` along the way.
    appendFragmentTree(assignments, null, root, null, ls);

    for (Map.Entry<ListAssignment, List<CompositeAssignment>> entry : ls.assignmentsByContainer.entrySet())
    {
      List<CompositeAssignment> items = entry.getValue();
      // Orders items by the chain position of their owner. For example, owners at chain indexes 3
      // and 1 put the second item first. An owner that is not in the chain gets index -1 and sorts
      // before all the others.
      Collections.sort(items, new Comparator()
      {
        public int compareByIndex(AssignmentMap left, AssignmentMap right)
        {
          ResultNode leftOwner = left.getOwner();
          ResultNode rightOwner = right.getOwner();
          return chain.indexOf(leftOwner) - chain.indexOf(rightOwner);
        }

        @Override
        public int compare(Object o1, Object o2)
        {
          return compareByIndex((AssignmentMap) o1, (AssignmentMap) o2);
        }
      });
      ListAssignment key = entry.getKey();
      Loop formula = key.getFormula();

      for (CompositeAssignment item : items)
      {
        // The owner is recorded before it is cleared; each item then reads its list's loop
        // variable through a local variable access and is appended to the list in sorted order.
        ls.containers.put(item.getOwner(), item);
        item.setOwner(null);
        LocalVariableAccess access = new LocalVariableAccess();
        access.setDeclaration(formula);
        item.setExpression(access);
        key.addItem(item);
      }
    }

    // Spacing must be normalised before the collapse, because the collapse may detach variables.
    normalizeSpacing(source, ls);
    collapseContainer(assignments, ls.containers, source.isComplete2(), reporter);
    // The root keeps a copy, while the container holds the original map.
    root.setSource(assignments.copy());
    source.setChildAt(0, root);
    source.setSource(assignments);
    
    source.setDetails(root.getMapping().getRule().getTargetLanguage());
  }

  /**
   * Moves each non-list assignment to the map of the outer list item whose loop name its target
   * contains. `parents` and `path` grow together by one entry for each nesting level, so index t
   * in one matches index t in the other. The moved assignments are collected and removed only
   * after iterating, and the pairs are appended to `pullUps`.
   */
  private static void pullUpFragments(AssignmentMap source, List<AssignmentMap> parents, List<Literal> path, List<ContentEntry<Assignment, AssignmentMap>> pullUps)
  {
    List<Assignment> pulled = null;
    
    for (Iterator<Assignment> i = source.assignmentIterator(); i.hasNext();)
    {
      Assignment assignment = i.next();
      if (assignment instanceof ListAssignment)
      {
        ListAssignment list = (ListAssignment) assignment;
        // Pushes the loop head's name for this nesting level; it is popped after all items have
        // been visited.
        path.add(list.getFormula().getHead().getCache());
        
        for (ListIterator<CompositeAssignment> p = list.itemIterator(); p.hasNext();)
        {
          CompositeAssignment item = p.next();
          parents.add(item);
          pullUpFragments(item, parents, path, pullUps);
          parents.remove(parents.size() - 1);
        }
        
        path.remove(path.size() - 1);
      }
      else
      {
        // The search runs from the innermost name outward. With an empty path, active is -1 and
        // nothing is checked.
        int active = path.size() - 1;

        for (int t = active; t >= 0; t--)
        {
          Literal name = path.get(t);
          
          if (TreeUtils.containsKey(assignment.getTarget(), name, true))
          {
            // A match at the innermost level leaves the assignment where it is; only a match at an
            // outer level moves it. In both cases the search stops at the first match.
            if (t != active)
            {
              System.out.println("PULL UP " + assignment);
              AssignmentMap target = parents.get(t);
              pullUps.add(new ContentEntry<Assignment, AssignmentMap>(assignment, target));
              
              if (pulled == null)
                pulled = new ArrayList<Assignment>();
              
              pulled.add(assignment);
            }
            
            break;
          }
        }
      }
    }

    if (pulled != null)
    {
      for (Assignment assignment : pulled)
        source.remove(assignment);
    }
  }

  /**
   * Moves the trailing line break and indentation of a literal into the literal that directly follows it.
   */
  private static void normalizeSpacing(ResultContainer root, LayoutState state)
  {
    // Sorts by start position, with the shorter element first at equal starts.
    Comparator byPosition = new Comparator()
    {
      public int comparePosition(Element2 o1, Element2 o2)
      {
        int diff = o1.getPosition() - o2.getPosition();
        
        if (diff == 0)
        {
          diff = o1.length2() - o2.length2();
          
          if (diff == 0)
            return 0;
        }

        return diff;
      }

      @Override
      public int compare(Object o1, Object o2)
      {
        return comparePosition((Element2) o1, (Element2) o2);
      }
    };
    // A set, so that an element collected for several nodes is handled only once.
    Set<Element2> entries = new HashSet<Element2>();
    
    for (ResultNode node : state.nodes)
    {
      List<ResultNode> processors = sortedDependents(node, state.nodes, state.children);
      entries.addAll(ParseResult.collectEntries(node, processors));
    }

    if (!entries.isEmpty())
    {
      List<Element2> elements = new ArrayList<Element2>(entries);
      Collections.sort(elements, byPosition);
      // Positions and lengths index into this character array of the target text.
      char[] chars = root.getTarget().getChars();
      int length = chars.length;
      LiteralElement last = null;
      
      for (Element2 elem : elements)
      {
        if (elem instanceof LiteralElement)
        {
          LiteralElement current = (LiteralElement) elem;
          
          if (last != null)
          {
            // Scans the earlier literal backward from its last character across trailing
            // whitespace and keeps the index of the earliest newline found. For example, "foo\n  "
            // at position 10 gives end 15, eol 13 and a stop at index 12, so num is 2: the earlier
            // literal shrinks to "foo\n" and the next literal starts two characters sooner and
            // grows by two.
            int pos = last.getPosition();
            int end = pos + last.length2() - 1;
            int eol = 0;
            int i = end;
            
            for (; i >= pos; i--)
            {
              char c = chars[i];
              
              if (!Character.isWhitespace(c))
                break;
              
              if (c == '\n')
                eol = i;
            }

            // Nothing moves when no newline was found (a newline at index 0 also counts as none),
            // when the literal is all whitespace (i fell below pos), or when the next literal
            // starts at or beyond the end of the text.
            if (eol != 0 && i >= pos)
            {
              if (current.getPosition() < length)
              {
                int num = end - eol;
                
                if (num > 0)
                {
                  last.setLength(last.length2() - num);
                  current.setPosition(current.getPosition() - num);
                  current.setLength(current.length2() + num);
                }
              }
            }
          }

          // Loop markers do not break adjacency between literals; any other element does, so
          // spacing moves only between literals that follow each other.
          last = current;
        }
        else if (!(elem instanceof LoopMarkerElement))
        {
          last = null;
        }
      }
    }
  }

  /**
   * Returns `next` when the mappings of `current` and `next` share a rule. Otherwise it returns a
   * new hidden container built with `current`'s rule, with `next` as its predecessor and `current`
   * as its parent. The container is numbered one past `next`, and when a map is given it is
   * registered as having the single dependent `current`.
   */
  public static ResultNode resolveCommonAncestor(ResultNode current, ResultNode next, Map<ResultNode, Set<ResultNode>> children, ResultContainer source, ErrorReporter reporter)
  {
    Template currentRule = next.getMapping().getRule();
    Template nextRule = current.getMapping().getRule();
    
    if (currentRule == nextRule)
    {
      return next;
    }
    else
    {
      ResultNode node = createContainer(nextRule, source, reporter);
      ParseNode breacket = node.getMapping();
      breacket.setPredecessorNode(next);
      breacket.setParentNode(current);
      breacket.setNumber(next.getMapping().getNumber() + 1);
      
      if (children != null)
      {
        Set<ResultNode> dependents = new LinkedHashSet<ResultNode>();
        dependents.add(current);
        children.put(node, dependents);
      }
      
      return node;
    }
  }

  /**
   * Creates a hidden, matched node with a fresh resolver processor and a mapping built by the
   * source's context over the source's text.
   */
  private static ResultNode createContainer(Template rule, ResultContainer source, ErrorReporter reporter)
  {
    TextSource text = source.getTarget();
    ParseNode mapping = source.getContext().createElement(source, rule, text, reporter);
    // A cacheable source gets a thread-local index node; any other source gets a plain result
    // node.
    ResultNode node = source.isCacheable() ? new ThreadLocalIndex() : new ResultNode();
    node.setMatched(true);
    node.setHidden(true);
    node.setProcessor(new Resolver());
    node.setMapping(mapping);
    return node;
  }

  /**
   * Returns the dependents of `parent` that also occur in `targets`, deepest processor first. It
   * returns an empty list when `parent` has no entry.
   */
  private static List<ResultNode> sortedDependents(ResultNode parent, List<ResultNode> targets, Map<ResultNode, Set<ResultNode>> sources)
  {
    Set<ResultNode> children = sources.get(parent);
    
    if (children == null)
    {
      return Collections.emptyList();
    }
    else
    {
      List<ResultNode> list2 = new ArrayList<ResultNode>();
      
      for (ResultNode p: children)
      {
        if (targets.contains(p))
          list2.add(p);
      }

      Collections.sort(list2, new Comparator()
      {
        public int compareDepthDesc(ResultNode o1, ResultNode o2)
        {
          int depth = o1.getProcessor().getDepth();
          return o2.getProcessor().getDepth() - depth;
        }

        @Override
        public int compare(Object o1, Object o2)
        {
          return compareDepthDesc((ResultNode) o1, (ResultNode) o2);
        }
      });
      return list2;
    }
  }

  /**
   * Builds one assignment map for each chain found under `source`, starting from the first child
   * of the container that belongs to the chain. Chains for which no such child exists produce no
   * map.
   */
  @Deprecated
  public static List<AssignmentMap> buildContainers(ResultContainer source)
  {
    Map<ResultNode, Set<ResultNode>> dependencies = new LinkedHashMap<ResultNode, Set<ResultNode>>();
    List<AssignmentMap> assignmentMaps = new ArrayList<AssignmentMap>();
    List<List<ResultNode>> chains = collectChains(source);
    
    for (List<ResultNode> chain : chains)
    {
      // Also removes ancestor nodes from the chain, so that a container child that is an ancestor
      // is mapped to its chain member before the membership test.
      Map<ResultNode, ResultNode> members = mapChainMembers(chain);
      ResultNode start = null;
      
      for (Iterator<ResultNode> i = source.childIterator(); i.hasNext();)
      {
        ResultNode next = i.next();
        ResultNode member = members.get(next);
        
        if (member != null)
          next = member;
        
        if (chain.contains(next))
        {
          start = next;
          break;
        }
      }

      if (start != null)
      {
        // Propagates with no dependents, and the layout state has an empty dependency map, so the
        // parent lookups in `findTargetFragment` find nothing here.
        helper.propagate(start, Collections.<ResultNode> emptyList());
        AssignmentMap assignmentMap = start.getSource().copy();
        appendAppenders(assignmentMap, null, new LayoutState(chain, dependencies));
        assignmentMaps.add(assignmentMap);
      }
    }

    return assignmentMaps;
  }

  /**
   * Walks the nodes from last to first and maps each dependent to the node that lists it. A node
   * already seen as a dependent is skipped, so its own dependents are not mapped. If a dependent
   * is listed under two processed nodes, the one earlier in the list wins because its entry is
   * written last.
   */
  private static Map<ResultNode, ResultNode> invertDependencies(List<ResultNode> nodes, Map<ResultNode, Set<ResultNode>> sources)
  {
    Map<ResultNode, ResultNode> targets = new LinkedHashMap<ResultNode, ResultNode>();
    List<ResultNode> processed = new ArrayList<ResultNode>();
    
    for (int i = nodes.size() - 1; i >= 0; i--)
    {
      ResultNode current = nodes.get(i);
      
      if (!processed.contains(current))
      {
        Set<ResultNode> dependents = sources.get(current);
        
        if (dependents != null)
        {
          for (ResultNode dependent: dependents)
          {
            targets.put(dependent, current);
            processed.add(dependent);
          }
        }
      }
    }

    return targets;
  }

  /**
   * Maps every ancestor of a chain member to that member and removes the ancestors from the chain.
   */
  @Deprecated
  private static Map<ResultNode, ResultNode> mapChainMembers(List<ResultNode> chain)
  {
    // Walking from the end, each node that has not been processed follows its mapping's parent
    // link for as long as the mapping has a predecessor, and maps each ancestor it reaches to that
    // node.
    Map<ResultNode, ResultNode> map = new LinkedHashMap<ResultNode, ResultNode>();
    List<ResultNode> processed = new ArrayList<ResultNode>();
    
    for (int i = chain.size() - 1; i >= 0; i--)
    {
      ResultNode node = chain.get(i);
      
      if (!processed.contains(node))
      {
        ResultNode anc;

        for (ParseNode breacket = node.getMapping(); breacket.getPredecessorNode() != null; breacket = anc.getMapping())
        {
          anc = breacket.getParentNode();
          map.put(anc, node);
          processed.add(anc);
        }
      }
    }

    // Modifies the caller's chain: every ancestor found is removed from it.
    chain.removeAll(processed);
    return map;
  }

  /**
   * Lists every path from a matched child of `r1` down through matched nodes. For example, a node
   * A with a leaf child B and a child C that has a leaf D gives [A, B] and [A, C, D].
   */
  @Deprecated
  public static List<List<ResultNode>> collectChains(ResultContainer r1)
  {
    List<List<ResultNode>> chains = new ArrayList<List<ResultNode>>();
    
    for (Iterator<ResultNode> i = r1.childIterator(); i.hasNext();)
    {
      ResultNode next = i.next();
      
      if (next.isMatched())
      {
        chains.addAll(chainsOf(next));
      }
    }

    return chains;
  }

  private static List<List<ResultNode>> chainsOf(ResultNode current)
  {
    if ((current.getChildCount() > 0) && (current.getDependencyChildCount() > 0))
      new RuntimeException("Komisch");

    List<List<ResultNode>> result = null;
    
    // Regular children take precedence; dependency children are followed only when the node has no
    // regular children.
    if (current.getChildCount() > 0)
      result = prependToChains(current, current.getChildren());
    else if (current.getDependencyChildCount() > 0)
      result = prependToChains(current, current.getDependencyChildren());

    // With no matched children, the node ends its path as a one-element chain.
    if ((result == null) || result.isEmpty())
    {
      result = new ArrayList<List<ResultNode>>();
      List<ResultNode> list = new ArrayList<ResultNode>();
      list.add(current);
      result.add(list);
    }

    return result;
  }

  private static List<List<ResultNode>> prependToChains(ResultNode n, List<ResultNode> children)
  {
    List<List<ResultNode>> list = new ArrayList<List<ResultNode>>();
    
    for (ResultNode current : children)
    {
      if (current.isMatched())
      {
        List<List<ResultNode>> chains = chainsOf(current);
        
        for (List<ResultNode> chain : chains)
        {
          // Each returned chain is freshly built below, so prepending in place alters no other
          // path.
          chain.add(0, n);
          list.add(chain);
        }
      }
    }

    return list;
  }

  /**
   * Links the map of each non-terminal node linked to the owner with `rs` and with the others, in
   * both directions. It then clears the owner, drops appender lists, recurses into list items and,
   * when `polymorph2` is false, detaches the variables of each map.
   */
  private static void collapseContainer(AssignmentMap rs, Map<ResultNode, AssignmentMap> containers, boolean polymorph2, ErrorReporter reporter)
  {
    ResultNode owner = rs.getOwner();
    
    if (owner != null)
    {
      List<AssignmentMap> maps = new ArrayList<AssignmentMap>();

      for (Iterator<ResultNode> i = owner.linkedNodeIterator(); i.hasNext();)
      {
        ResultNode n = i.next();
        if (n.isTerminal())
          continue;
        AssignmentMap assignmentMap = containers.get(n);
        
        if (assignmentMap == null)
        {
          // Reports a linked node that has no recorded container and uses its own source map
          // instead; a node without either is left out of the linking.
          reporter.report(LogMessage.NO_CONTAINER_FOUND_FOR_FRAGMENT, new Object[] { n });
          assignmentMap = n.getSource();
        }

        if (assignmentMap != null)
          maps.add(assignmentMap);
      }

      if (!maps.isEmpty())
      {
        // `rs` joins the group only when at least one linked map was found; each map is then
        // linked to every other map in the group.
        maps.add(rs);

        for (AssignmentMap a1 : maps)
        {
          for (AssignmentMap a2 : maps)
            if (a1 != a2)
              a1.addLink(a2);
        }
      }

      rs.setOwner(null);
    }

    for (Iterator<Assignment> it = rs.assignmentIterator(); it.hasNext();)
    {
      Assignment assignment = it.next();
      if (assignment instanceof ListAssignment)
      {
        // Appender lists have already had their items added to their target lists in `arrange`, so
        // the wrapper itself is removed here rather than descended into.
        if (assignment instanceof AppenderAssignments)
        {
          rs.remove(assignment);
          continue;
        }

        for (Iterator<CompositeAssignment> items = ((ListAssignment) assignment).itemIterator(); items.hasNext();)
          collapseContainer(items.next(), containers, polymorph2, reporter);
      }
    }

    if (!polymorph2)
    {
      List<Element2> vars = rs.getVariables();
      
      if (vars != null)
      {
        for (Element2 e : vars)
          e.detach();
      }
    }
  }

  /**
   * Replaces each call value with the fragment tree of the chain node it calls, found at any
   * nesting depth. `parent` is the innermost list assignment enclosing `source`, or null at the
   * top level.
   */
  private static void appendAppenders(AssignmentMap source, ListAssignment parent, LayoutState ps)
  {
    for (Iterator<Assignment> it = source.assignmentIterator(); it.hasNext();)
    {
      Assignment ax = it.next();
      if (ax instanceof ListAssignment)
      {
        ListAssignment list = (ListAssignment) ax;

        for (Iterator<CompositeAssignment> p = list.itemIterator(); p.hasNext();)
          appendAppenders(p.next(), list, ps);
      }
      else if (ax instanceof SingleAssignment)
      {
        SingleAssignment single = (SingleAssignment) ax;
        
        // Only the first assigned value is examined.
        if (single.assignmentCount() > 0)
        {
          Value v = single.firstAssignment();
          
          if (v instanceof CallValue)
          {
            CallValue call = (CallValue) v;
            // The call's target is the first of its children, or that child's owning chain node,
            // that is in the chain.
            ResultNode target = findTargetFragment(call, ps);
            
            if (target != null)
            {
              // The target's assignments are merged into `source` itself, with their targets
              // resolved through the call's macro invocation.
              MacroInvocation invocation = call.getAttachment().getAssignment();
              appendFragmentTree(source, invocation, target, parent, ps);
              Template rule = target.getMapping().getRule();
              
              for (Iterator<ResultNode> c = target.linkedNodeIterator(); c.hasNext();)
              {
                ResultNode childNode = c.next();
                
                if (childNode.isTerminal())
                  continue;
                Template childRule = childNode.getMapping().getRule();
                
                // A linked child bound to the target's rule and having an empty rule becomes an
                // appender item. That item is also recorded under `parent`, so `arrange` can later
                // add it to that list in chain order.
                if ((rule == childNode.getBinding()) && childRule.isEmpty())
                {
                  CompositeAssignment ca = new CompositeAssignment();
                  LocalVariableAccess access = new LocalVariableAccess();
                  access.setDeclaration(parent.getFormula());
                  ca.setExpression(access);
                  appendFragmentTree(ca, invocation, childNode, parent, ps);
                  ListAssignment appenders = new AppenderAssignments();
                  appenders.addItem(ca);
                  source.add(appenders);
                  List<CompositeAssignment> sub = ps.assignmentsByContainer.get(parent);
                  
                  if (sub == null)
                  {
                    sub = new ArrayList<CompositeAssignment>();
                    ps.assignmentsByContainer.put(parent, sub);
                  }
                  
                  sub.add(ca);
                }
              }
            }

            // The call assignment is dropped even when no target was found.
            source.remove(single);
          }
        }
      }
    }
  }

  private static ResultNode findTargetFragment(CallValue call, LayoutState ps)
  {
    for (Iterator<ResultNode> it = call.getChildren().iterator(); it.hasNext();)
    {
      ResultNode node = it.next();
      // A dependent stands for the chain node that owns it.
      ResultNode castedNode = ps.parents.get(node);
      
      if (castedNode != null)
        node = castedNode;
      
      if (ps.nodes.contains(node))
        return node;
    }

    return null;
  }

  /**
   * Propagates `node` with its chain dependents and copies the result. It expands calls in that
   * copy, then moves the non-appender assignments, with targets resolved through `invocation` when
   * one is given, into `target`. Finally it sets `target`'s owner, level and variables and locks
   * it.
   */
  private static void appendFragmentTree(AssignmentMap target, MacroInvocation invocation, ResultNode node, ListAssignment parent, LayoutState ps)
  {
    List<ResultNode> processors = sortedDependents(node, ps.nodes, ps.children);
    helper.propagate(node, processors);
    AssignmentMap assignmentMap = node.getSource().copy();
    appendAppenders(assignmentMap, parent, ps);
    // Set before the loop; it may be overwritten below when the copied map has another owner.
    target.setOwner(node);

    for (Iterator<Assignment> it = assignmentMap.assignmentIterator(); it.hasNext();)
    {
      Assignment ax = it.next();
      
      if (ax instanceof AppenderAssignments)
      {
        // Each appender list created in `appendAppenders` holds exactly one item. Only that item's
        // targets are rewritten, and the list is not added to `target`, because its item reaches
        // its list through `assignmentsByContainer`.
        AssignmentMap items = (AssignmentMap) ((AppenderAssignments) ax).itemIterator().next();

        for (Iterator<Assignment> b = items.assignmentIterator(); b.hasNext();)
        {
          Assignment bx = b.next();
          Expressible w = bx.getTarget();
          bx.setTarget(invocation == null ? w : invocation.resolve(w, false, false));
        }
      }
      else
      {
        Expressible w = ax.getTarget();
        ax.setTarget(invocation == null ? w : invocation.resolve(w, false, false));
        target.add(ax);
      }
    }

    // A rank of -1 means no container is recorded, so `collapseContainer` will later report that
    // node if it is linked.
    int level = node.getRank();
    ResultNode owner = assignmentMap.getOwner();
    List<Element2> vars = ParseResult.collectEntries(node, processors);

    // When the copy belongs to another node and variables exist, the owner's linked nodes move to
    // `node` and the owner's rank is used; without variables, `target` takes the owner's ownership
    // instead.
    if ((owner != null) && (owner != node))
    {
      vars.addAll(assignmentMap.getVariables());
      
      if (!vars.isEmpty())
      {
        for (Iterator<ResultNode> i = owner.linkedNodeIterator(); i.hasNext();)
          node.addLinkedNode(i.next());
        
        owner.clearLinkedNodes();
        level = owner.getRank();
      }
      else
      {
        target.setOwner(owner);
      }

      if (level != -1)
        ps.containers.put(owner, target);
    }
    else if (level != -1)
    {
      ps.containers.put(node, target);
    }

    // Locked only after all assignments, the level and the variables have been set.
    target.setLocked(true);
    target.setLevel(level);
    target.setVariables(vars);
  }

}
