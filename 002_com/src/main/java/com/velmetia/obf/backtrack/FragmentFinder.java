/*
 * Searches for a set of chosen result nodes that covers every partition of the sorted nodes, using
 * depth-first search with backtracking. find builds per-node partition and conflict tables in a
 * fresh SearchState. It then repeatedly picks a Choice, either from the CompositePartitioner or
 * from nextChoice, and applies it by raising skip counters on conflicting nodes. It then checks
 * that every uncovered partition still has an unskipped candidate. A failure throws the shared
 * BacktrackException; popChoice reverses the latest choices and the search resumes just past them.
 * isAncestor answers whether one node lies above another through parent, dependency-host and
 * child-parse-node links, and caches its answers in the state.
 */
package com.velmetia.obf.backtrack;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.analysis.ParseNode;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.constraints.TemplateUtil;
import com.velmetia.obf.frontend.DefaultResultContainer;
import com.velmetia.obf.frontend.ResultContainer;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.frontend.ThreadLocalIndex;
import com.velmetia.language.TargetLanguage;
import com.velmetia.obf.messages.LogMessage;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;

import gnu.trove.TIntArrayList;
import gnu.trove.TIntByteHashMap;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntIterator;
import gnu.trove.TIntObjectHashMap;
import gnu.trove.TIntProcedure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Keeps only configuration and the reused backtrack signal between calls; each find call builds
 * its own SearchState, and choiceSelector is prepared again for every call.
 */
public class FragmentFinder {

  /**
   * Statistics key under which storeSkipped puts the permanently skipped node indices.
   */
  public static final String PERMANENTLY_SKIPPED_KEY = "frontend.fragmentfinder.data.PermanentlySkippedNodes";

  /**
   * Iteration count above which the final outcome of find is logged.
   */
  private static final int REPORT_THRESHOLD = 10000;

  /**
   * find gives up and returns null once more than this many backtracks have happened.
   */
  private static final int MAX_ITERATIONS = 50000;

  private static final boolean DEFAULT_FLAG = false;

  static final boolean DISABLED_FLAG = false;

  private final FragmentFinder2 preprocessor;

  private final ErrorReporter reporter;

  private final boolean tracing;

  /**
   * A single instance is thrown for every backtrack, so all throws share its popCount and stack
   * trace; find pops popCount choices each time it catches it.
   */
  private final BacktrackException backtrackSignal;

  private final CompositePartitioner choiceSelector;

  /**
   * Returned by findSingleCandidate when a partition still has two or more candidates.
   */
  private final int NONE = -1;

  /**
   * Returned by findSingleCandidate when a partition has no candidate left, which forces a
   * backtrack.
   */
  private final int NO_INDEX = Integer.MIN_VALUE;

  public FragmentFinder(boolean disableSegmentGeneration, ErrorReporter reporter) {
    this.reporter = reporter;
    // The tracing flag is read once here, so all trace output in this class depends on the
    // constructor's reporter, not on the reporter passed to find.
    this.tracing = this.reporter.isEnabled(ErrorCategory.FRAGMENT_FINDER_TRACE);
    this.backtrackSignal = new BacktrackException("");
    this.choiceSelector = new CompositePartitioner(this, disableSegmentGeneration, reporter);
    preprocessor = new FragmentFinder2(reporter, this.tracing);
  }

  /**
   * Returns the chosen nodes with their dependencies, or null on cancel, on giving up or when no
   * matching exists. Its own logging goes to the reporter argument, which shadows the field.
   */
  public List<ResultNode> find(Map<ResultNode, Set<ResultNode>> dependencies, Set<ThreadLocalIndex> indices,
      Map<ClassHandler, Integer> typeMap, DefaultResultContainer resultContainer, IProgressMonitor monitor,
      ErrorReporter reporter) {
    // Sorted result nodes take indices 0 to nodeCount-1 of s.nodes and the index nodes follow
    // them, so nodeCount separates the two ranges everywhere below.
    ResultNode[] sorted = preprocessor.sortNodes(dependencies, typeMap);
    SearchState s = new SearchState(sorted.length, indices.size());
    s.dependencies = dependencies;
    ResultNode[] nodes = s.nodes;
    System.arraycopy(sorted, 0, nodes, 0, sorted.length);
    // Index nodes are placed in the iteration order of the given set.
    System.arraycopy(indices.toArray(), 0, nodes, sorted.length, indices.size());
    preprocessor.groupNodes(s);
    Partitioner elementPartitioner = new Partitioner();
    s.partitions = elementPartitioner.partition(sorted, dependencies, reporter);
    List<Partition> partitions = s.partitions;
    TIntArrayList[] partitionsByNode = s.partitionsByNode;
    // p tracks the position in s.partitions, so each list holds partition indices; for partitions
    // [[0,2],[2,3]], partitionsByNode[2] becomes [0,1].
    int p = 0;
    for (Partition partition : partitions) {
      TIntArrayList elements = partition.getElements();
      for (int i = 0; i < elements.size(); i++) {
        int node = elements.getQuick(i);
        TIntArrayList pp = partitionsByNode[node];
        if (pp == null) {
          pp = new TIntArrayList();
          partitionsByNode[node] = pp;
        }
        pp.add(p);
      }
      p++;
    }
    TIntArrayList[] conflictsByNode = s.conflictsByNode;
    // A node's conflicts are every other node sharing at least one partition with it, each listed
    // once; with the partitions above, node 2 gets [0,3] and node 0 gets [2].
    for (Partition partition : partitions) {
      TIntArrayList elements = partition.getElements();
      for (int i = 0; i < elements.size(); i++) {
        int node = elements.getQuick(i);
        TIntArrayList ll = conflictsByNode[node];
        if (ll == null) {
          ll = new TIntArrayList();
          conflictsByNode[node] = ll;
        }
        int size = elements.size();
        for (int j = 0; j < size; j++) {
          int node2 = elements.getQuick(j);
          if (node != node2 && !ll.contains(node2)) {
            ll.add(node2);
          }
        }
      }
    }
    // Sort the neighbors arrays
    for (TIntArrayList c : conflictsByNode) {
      c.sort();
    }
    preprocessor.computeSkippablePredecessors(s);
    choiceSelector.prepare(s);
    // One flag per partition, set while some chosen node on the stack lies in that partition.
    s.covered = new boolean[partitions.size()];
    Stack<Choice> choiceStack = s.choiceStack;
    boolean[] covered = s.covered;
    int iterations = 0;
    Choice newChoice = null;
    // Each pass either finishes a full matching and returns, or catches a backtrack and retries
    // with the last popped choice as newChoice.
    while (true) {
      if (monitor.isCanceled()) {
        reporter.log(LogMessage.FRAGMENT_FINDER_USER_CANCELED_OPERATION, new Object[] { iterations });
        storeSkipped(resultContainer, s);
        return null;
      }
      if (iterations > MAX_ITERATIONS) {
        reporter.log(LogMessage.FRAGMENT_FINDER_GIVING_UP, new Object[] { iterations });
        storeSkipped(resultContainer, s);
        return null;
      }
      try {
        // Construct matching
        boolean allCovered = false;
        do {
          // A popped choice is first offered to the selector for extension; otherwise nextChoice
          // resumes after it, and a null newChoice starts from the first partition.
          boolean usedAdvancedChoice = newChoice == null ? false : choiceSelector.tryExtend(newChoice, s);
          Choice choice;
          if (usedAdvancedChoice) {
            choice = newChoice;
            if (choiceStack.size() == 0) {
              // The first choice on an empty stack fixes the target language: nodes of every other
              // language stay skipped until popChoice empties the stack again.
              skipOthers(nodes[choice.node].getMapping().getRule().getTargetLanguage(), s, true);
            }
          } else {
            choice = nextChoice(newChoice, s);
            if (choiceStack.size() == 0) {
              skipOthers(nodes[choice.node].getMapping().getRule().getTargetLanguage(), s, true);
            }
            choiceSelector.loadCandidates(choice, s);
          }
          newChoice = null;
          choiceStack.push(choice);
          applyChoice(choice, s);
          // The choice is already pushed, so if ensureCoverable throws, the catch pops it along
          // with its effects.
          ensureCoverable(choice.node, s);
          if (!usedAdvancedChoice) {
            choiceSelector.onFinish(s);
          }
          choiceSelector.verify(s);
          allCovered = true;
          // An uncovered partition that still has an unskipped candidate only keeps the loop
          // going; one with no candidate at all ends this attempt.
          for (int i = 0; i < partitions.size(); i++) {
            if (!covered[i]) {
              allCovered = false;
              Partition partition = partitions.get(i);
              if (findSingleCandidate(null, partition, false, s) == NO_INDEX) {
                if (tracing) {
                  reporter.log(LogMessage.FRAGMENT_FINDER_BACKTRACKING_IN_ONE_ELEMENTS_2, new Object[] { partition });
                }
                throw backtrackSignal;
              }
            }
          }
        } while (!allCovered);
        choiceSelector.begin(s);
        // Chosen nodes in stack order, each followed by its dependency set; nothing is
        // deduplicated, so a node shared by two dependency sets appears twice.
        List<ResultNode> matchedHints = new ArrayList<ResultNode>();
        int size = choiceStack.size();
        for (int i = 0; i < size; i++) {
          Choice cc = choiceStack.get(i);
          ResultNode node = nodes[cc.node];
          matchedHints.add(node);
          Set<ResultNode> deps = dependencies.get(node);
          if (deps != null) {
            for (ResultNode n : deps) {
              matchedHints.add(n);
            }
          }
        }
        choiceSelector.cleanup(s);
        if (iterations > REPORT_THRESHOLD) {
          reporter.log(LogMessage.FRAGMENT_FINDER_FOUND_ONE_MATCH, new Object[] { iterations });
        }
        storeSkipped(resultContainer, s);
        return matchedHints;
      } catch (BacktrackException ex) {
        iterations++;
        // Each pop undoes one choice; the last popped one becomes newChoice, and null means the
        // stack ran empty and the whole search space is used up.
        for (int i = 0; i < ex.popCount; i++) {
          newChoice = popChoice(choiceStack, s);
        }
        if (newChoice == null) {
          if (iterations > REPORT_THRESHOLD) {
            reporter.logMessage(LogMessage.FRAGMENT_FINDER_FOUND_NO_MATCH);
          }
          storeSkipped(resultContainer, s);
          return null;
        }
      }
    }
  }

  /**
   * Backtracks when the newly chosen node makes some uncovered partition impossible to cover, and
   * marks that node as permanently skipped. Results are remembered in pendingNodes until the next
   * permanent skip.
   */
  private void ensureCoverable(int chosenNode, SearchState s) throws BacktrackException {
    // Index nodes beyond the node count are not checked.
    if (chosenNode >= s.nodeCount) {
      return;
    }
    // A node already checked since the last permanent skip gives the same verdict, so it is not
    // rechecked; skipNode clears this set whenever a permanent skip could change the answer.
    if (!s.pendingNodes.add(chosenNode)) {
      return;
    }
    TIntArrayList conflicts = s.conflictsByNode[chosenNode];
    if (conflicts.size() == 0) {
      return;
    }

    // Now do partition level checks in detail
    int partitions = s.partitions.size();
    for (int i = 0; i < partitions; i++) {
      // have we already matched this partition?
      if (s.covered[i]) {
        continue;
      }
      TIntArrayList total = s.partitions.get(i).getElements();
      int size0 = total.size();
      boolean found = false;
      for (int j = 0; j < size0; j++) {
        int n = total.getQuick(j);
        if (s.isPermanentlySkipped(n)) {
          continue;
        }
        // Applying the choice skips all of its conflicts, so a partition whose only remaining
        // elements are conflicts cannot be covered while this node is chosen. Transient skips are
        // ignored, so the verdict depends on this node alone.
        if (!conflicts.contains(n)) {
          found = true;
          break;
        }
      }
      if (!found) {
        if (tracing) {
          reporter.log(LogMessage.FRAGMENT_FINDER_NOT_COVERABLE_PARTITION, new Object[] { chosenNode, i });
        }
        // The permanent increment is never undone by popChoice, which removes only the increment
        // added in applyChoice, so the node stays out of later attempts.
        s.skipNode(chosenNode, true);
        throw backtrackSignal;
      }
    }
  }

  /**
   * Called on every exit, including cancel, giving up and no match; a container that is not cacheable
   * keeps nothing.
   */
  private void storeSkipped(ResultContainer container, SearchState s) {
    if (!container.isCacheable()) {
      return;
    }
    container.getStatistics().put(PERMANENTLY_SKIPPED_KEY, s.permanentlySkipped);
  }

  /**
   * Writes each partition's hash code, start-end range and its elements that are not permanently
   * skipped to standard output.
   */
  private void printPartitions(SearchState s) {
    StringBuilder builder = new StringBuilder();
    for (Partition p : s.partitions) {
      builder.append("Partition #");
      builder.append(p.hashCode());
      builder.append(": ");
      builder.append(p.getStart());
      builder.append("-");
      builder.append(p.getEnd());
      builder.append(" [");
      TIntArrayList c = p.getElements();
      boolean added = false;
      for (int i = 0; i < c.size(); i++) {
        int node = c.getQuick(i);
        if (s.isPermanentlySkipped(node)) {
          continue;
        }
        if (added) {
          builder.append(", ");
        }
        builder.append(node);
        added = true;
      }
      builder.append("]\r\n");
    }
    System.out.println(builder.toString());
  }

  /**
   * Undoes applyChoice for the top choice step by step: own skip, partition coverage, conflict
   * skips and dependent skips. The counters stay balanced only if dependentSkips for the node has
   * not changed since the choice was applied. Returns null on an empty stack.
   */
  private Choice popChoice(Stack<Choice> choiceStack, SearchState s) {
    if (tracing) {
      StringBuilder sb = new StringBuilder();
      for (Choice c : choiceStack) {
        sb.append(c.node);
        sb.append(", ");
      }
      if (tracing) {
        reporter.log(LogMessage.FRAGMENT_FINDER_STACK_BEFORE_POP, new Object[] { sb });
      }
    }
    if (choiceStack.size() == 0) {
      return null;
    }
    Choice choice = choiceStack.pop();
    int node = choice.node;
    if (!s.nodes[node].isTerminal()) {
      s.unskip(node);
    }
    if (choiceStack.size() == 0) {
      // Popping the last choice releases the language restriction set when the first choice was
      // pushed.
      skipOthers(s.nodes[node].getMapping().getRule().getTargetLanguage(), s, false);
    }

    // unmark partitions covered by this node
    if (s.nodeCount > node) {
      TIntArrayList partitions = s.partitionsByNode[node];
      int size = partitions.size();
      for (int i = 0; i < size; i++) {
        int partition = partitions.getQuick(i);
        s.covered[partition] = false;
      }
    }
    if (s.nodeCount > node) {
      TIntArrayList conflicts = s.conflictsByNode[node];
      int size = conflicts.size();
      for (int i = 0; i < size; i++) {
        int node2 = conflicts.getQuick(i);
        s.unskip(node2);
      }
    }
    TIntHashSet skipped = s.dependentSkips.get(node);
    if (skipped != null) {
      TIntIterator iterator = skipped.iterator();
      while (iterator.hasNext()) {
        int skippedNode = iterator.next();
        s.unskip(skippedNode);
      }
    }
    // Tells the selector the node left the stack; the selector's own bookkeeping is not visible
    // here.
    choiceSelector.onConflict(node, s);

    return choice;
  }

  /**
   * Compares languages by identity, and covers index nodes too. For example, with languages A, B,
   * A and a first choice in A, node 1 gets one more skip, and the same call with skip false
   * removes it.
   */
  private void skipOthers(TargetLanguage language, SearchState s, boolean skip) {
    ResultNode[] nodes = s.nodes;
    for (int i = 0; i < nodes.length; i++) {
      ResultNode node = nodes[i];
      if (language != node.getMapping().getRule().getTargetLanguage()) {
        if (skip) {
          s.skip(i);
        } else {
          s.unskip(i);
        }
      }
    }
  }

  /**
   * Only result nodes below nodeCount have partition and conflict lists; index nodes only skip
   * themselves, their dependent skips and whatever the selector does.
   */
  private void applyChoice(Choice choice, SearchState s) {
    int node = choice.node;
    if (!s.nodes[node].isTerminal()) {
      s.skip(node);
    }

    // mark partitions covered by this node
    if (s.nodeCount > node) {
      TIntArrayList partitions = s.partitionsByNode[node];
      int size = partitions.size();
      for (int i = 0; i < size; i++) {
        int partition = partitions.getQuick(i);
        s.covered[partition] = true;
      }
    }
    if (s.nodeCount > node) {
      TIntArrayList conflicts = s.conflictsByNode[node];
      int size = conflicts.size();
      for (int i = 0; i < size; i++) {
        int node2 = conflicts.getQuick(i);
        s.skip(node2);
      }
    }
    // Also skip the nodes registered as dependent skips of the added node
    TIntHashSet dependentSkips = s.dependentSkips.get(node);
    if (dependentSkips != null) {
      TIntIterator iterator = dependentSkips.iterator();
      while (iterator.hasNext()) {
        int n = iterator.next();
        s.skip(n);
      }
    }
    choiceSelector.undo(choice, s);
  }

  /**
   * Starts in the case matching the old choice's type and falls through the later cases: forced
   * single candidates, then the selector's advance, then a plain scan of unskipped nodes. Throws
   * the backtrack signal when nothing is left.
   */
  private Choice nextChoice(Choice oldChoice, SearchState s) throws BacktrackException {
    ChoiceType nextState = oldChoice != null ? oldChoice.type : ChoiceType.ONE_ELEMENTS;
    ResultNode[] nodes = s.nodes;
    boolean[] covered = s.covered;

    switch (nextState) {
    case ONE_ELEMENTS:
      int startFrom = oldChoice != null ? oldChoice.index : 0;

      List<Partition> partitions = s.partitions;
      int psize = partitions.size();
      for (int i = startFrom; i < psize; i++) {
        if (covered[i]) {
          continue;
        }
        Partition p = partitions.get(i);
        // Excludes the old choice's node, so resuming in the same partition cannot pick it again.
        int node = findSingleCandidate(oldChoice, p, true, s);
        if (node == NO_INDEX) {
          if (tracing) {
            reporter.log(LogMessage.FRAGMENT_FINDER_BACKTRACKING_IN_ONE_ELEMENTS_2, new Object[] { p });
          }
          throw backtrackSignal;
        }
        // NONE means the partition still has several candidates and forces nothing, so the scan
        // moves on to the next uncovered partition.
        if (node != NONE) {
          if (tracing) {
            StringBuilder description = TemplateUtil.describeSegment(nodes[node], false, false);
            reporter.log(LogMessage.FRAGMENT_FINDER_CHOOSING_FROM_ONE_ELEMENTS, new Object[] { node, description });
          }
          if (!isAllowed(node, s)) {
            if (tracing) {
              reporter.logMessage(LogMessage.FRAGMENT_FINDER_BACKTRACKING_IN_ONE_ELEMENTS);
            }
            throw backtrackSignal;
          }
          Choice choice = new Choice();
          choice.type = ChoiceType.ONE_ELEMENTS;
          choice.node = node;
          choice.index = i;
          return choice;
        }
      }
    case FRAGMENT_DEPENDENCY:
    case CONTINUING_THIS_DEPENDENCY:
      Choice bestChoice = choiceSelector.advance(oldChoice, s);
      if (bestChoice != null) {
        return bestChoice;
      }
    case LOWEST_PRIORITY:

      // Scans result nodes only, never index nodes. The index is stored as candidate+1, so after
      // choosing node 4 and backtracking the scan resumes at 5. An old choice of another type
      // restarts at 0.
      for (int candidate = lowestPriorityStart(oldChoice); candidate < s.nodeCount; candidate++) {
        if (s.isSkipped(candidate) || !isAllowed(candidate, s)) {
          continue;
        }
        if (tracing) {
          StringBuilder description = TemplateUtil.describeSegment(nodes[candidate], false, false);
          reporter.log(LogMessage.FRAGMENT_FINDER_CHOOSING_FROM_LOWEST_PRIORITY,
              new Object[] { candidate, description });
        }
        Choice nextChoice = new Choice();
        nextChoice.node = candidate;
        nextChoice.type = ChoiceType.LOWEST_PRIORITY;
        nextChoice.index = candidate + 1;
        return nextChoice;
      }
      break;
    }
    if (tracing) {
      reporter.logMessage(LogMessage.FRAGMENT_FINDER_NO_NODE_TO_CONTINUE_FOUND);
    }
    throw backtrackSignal;
  }

  private int lowestPriorityStart(Choice oldChoice) {
    if (oldChoice != null && oldChoice.type == ChoiceType.LOWEST_PRIORITY) {
      return oldChoice.index;
    }
    return 0;
  }

  /**
   * Always permits the node; nextChoice asks it before accepting a forced or scanned candidate.
   */
  boolean isAllowed(int node, SearchState s) {
    return true;
  }

  /**
   * Orders the pair so that the node with the smaller mapping position is tested as the ancestor.
   * A terminal on either side counts as related without any search. Failures are printed to
   * standard error.
   */
  boolean isAncestor(int parentNode, int childNode, SearchState s) {
    int parentIndex = parentNode;
    int childIndex = childNode;
    ResultNode node = s.nodes[parentNode];
    ResultNode child = s.nodes[childNode];
    if (node.getMapping().getPosition() > child.getMapping().getPosition()) {
      parentIndex = childNode;
      childIndex = parentNode;
    }
    node = s.nodes[parentIndex];
    child = s.nodes[childIndex];
    if (node.isTerminal() || child.isTerminal()) {
      return true;
    }
    // The earlier node's binding position becomes the pruning bound for the walk; deepDeps true
    // lets this top-level answer be cached.
    boolean check = isAncestorOf(node, parentIndex, node.getBinding().getPosition(), child,
        s.dependencies.get(child), true, new HashSet<ResultNode>(), s);
    if (!check) {
      System.err.println("not parent: " + TemplateUtil.describeSegment(s.nodes[parentNode], false, false) + " vs "
          + TemplateUtil.describeSegment(s.nodes[childNode], false, false));
    }
    return check;
  }

  /**
   * Walks up from child through its syntactic parent, or its dependency host when there is no
   * parent. It then walks through the predecessor or parent of each child parse node, recursing
   * via isAncestorOfAny until it meets targetParent or runs out of nodes.
   */
  private boolean isAncestorOf(ResultNode targetParent, int targetParentPos, int targetDepPos, ResultNode child,
      Set<ResultNode> dependencies, boolean deepDeps, Set<ResultNode> visitedNodes, SearchState s) {
    // Guards against cycles: a node reached twice on this walk counts as not leading to the
    // target.
    if (visitedNodes.contains(child)) {
      return false;
    }
    visitedNodes.add(child);
    TIntByteHashMap ancestorResults = null;
    // Caches only when the answer does not depend on a dependency set supplied by the caller. The
    // cache is keyed per child by targetParentPos, which is the target's node index.
    if (deepDeps || dependencies == null || dependencies.isEmpty()) {
      ancestorResults = s.ancestorCache.get(child);
      if (ancestorResults != null) {
        byte expression = ancestorResults.get(targetParentPos);
        // A stored 0 means no entry yet; 127 records true and Byte.MIN_VALUE records false.
        if (expression != 0) {
          return expression == 127;
        }
      } else {
        ancestorResults = new TIntByteHashMap();
        s.ancestorCache.put(child, ancestorResults);
      }
    }
    if (dependencies == null || dependencies.isEmpty()) {
      Set<ResultNode> childDependencies = s.dependencies.get(child);
      if (childDependencies != null) {
        dependencies = childDependencies;
      }
    }

    // First check syntactic parents
    boolean deps = false;
    ResultNode parentNode = child.getParentNode();
    ResultNode dependentNode = child.getDependencyHost();
    parentNode = parentNode != null ? parentNode : dependentNode;
    if (dependencies != null && dependencies.contains(parentNode)) {
      deps = true;
    }
    if (isAncestorOfAny(targetParent, targetDepPos, targetParentPos, parentNode, dependencies, visitedNodes, s)) {
      if (ancestorResults != null) {
        ancestorResults.put(targetParentPos, (byte) 127);
      }
      return true;
    }

    // Check syntactic successors
    Set<ResultNode> successors = new LinkedHashSet<ResultNode>();
    Set<ResultNode> secondaryCheck = new LinkedHashSet<ResultNode>();
    Iterator<ParseNode> it = child.getMapping().childIterator();
    while (it.hasNext()) {
      ParseNode t = it.next();
      ResultNode persistentNode = t.getPredecessorNode();
      ResultNode person = t.getParentNode();
      // Uses the predecessor when it exists, else the parent; null entries are tolerated by
      // isAncestorOfAny.
      parentNode = persistentNode != null ? persistentNode : person;
      successors.add(parentNode);
      if (dependencies != null && dependencies.contains(parentNode)) {
        deps = true;
        secondaryCheck.add(parentNode);
      }
    }
    // When some successors are dependencies, only those are followed; successors {a,b,c} with b a
    // dependency check only b. If deps was set by the syntactic parent alone, secondaryCheck may
    // be empty and no successor is followed.
    if (deps) {
      successors = secondaryCheck;
    }
    for (ResultNode parent : successors) {
      if (isAncestorOfAny(targetParent, targetDepPos, targetParentPos, parent, dependencies, visitedNodes, s)) {
        if (ancestorResults != null) {
          ancestorResults.put(targetParentPos, (byte) 127);
        }
        return true;
      }
    }
    if (ancestorResults != null) {
      ancestorResults.put(targetParentPos, Byte.MIN_VALUE);
    }
    return false;
  }

  /**
   * Compares by identity, then stops at nodes whose mapping position lies before the dependency
   * position, before recursing with deepDeps false.
   */
  private boolean isAncestorOfAny(ResultNode targetParent, int targetDepPos, int targetParentPos, ResultNode parentNode,
      Set<ResultNode> dependencies, Set<ResultNode> visitedNodes, SearchState s) {
    if (parentNode != null) {
      if (targetParent == parentNode) {
        // Found the parent
        return true;
      }
      // Give up on nodes positioned before the dependency position
      if (targetDepPos > parentNode.getMapping().getPosition()) {
        return false;
      }
      if (isAncestorOf(targetParent, targetParentPos, targetDepPos, parentNode, dependencies, false, visitedNodes,
          s)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Counts unskipped elements other than the old choice's node. For elements [3,5,8] with 3
   * skipped and old node 5 it returns 8; with nothing skipped and no old choice it returns NONE on
   * reaching 5; with all excluded it returns NO_INDEX.
   */
  private int findSingleCandidate(Choice old, Partition p, boolean b, SearchState s) {
    TIntArrayList all = p.getElements();
    int size0 = all.size();
    int result = NO_INDEX;
    for (int i = 0; i < size0; i++) {
      int node = all.getQuick(i);
      if (s.isSkipped(node)) {
        continue;
      }
      if (old != null && old.node == node) {
        continue;
      }
      if (result != NO_INDEX) {
        return NONE;
      }
      result = node;
    }
    return result;
  }

  public CompositePartitioner getChoiceSelector() {
    return choiceSelector;
  }

  /**
   * Visits a partition's elements, counting those found in the candidate list and collecting the
   * rest; it lets skipNode test whether a partition contains all of a node's conflicts.
   */
  final class NodeCollector implements TIntProcedure {

    private final TIntArrayList skippedNodes;

    private TIntArrayList candidates;

    private int matchCount;

    public NodeCollector() {
      skippedNodes = new TIntArrayList();
      matchCount = 0;
    }

    void reset(TIntArrayList candidates) {
      this.candidates = candidates;
      skippedNodes.clear();
      matchCount = 0;
    }

    TIntArrayList getUnmatched() {
      // The count matches only if every candidate appeared, assuming a partition's elements are
      // distinct. For candidates [2,4] and elements [2,4,7,9] it returns [7,9]; for elements
      // [2,7,9] it returns null.
      if (matchCount == candidates.size()) {
        return skippedNodes;
      }
      return null;
    }

    @Override
    public boolean execute(int value) {
      // Always returns true so forEach visits every element.
      if (candidates.contains(value)) {
        matchCount++;
        return true;
      }
      skippedNodes.add(value);
      return true;
    }

  }

  /**
   * Checked exception used purely as a control signal for backtracking out of the choice loop in
   * find.
   */
  static final class BacktrackException extends Exception {

    final boolean fatal;

    BacktrackException(String message, boolean fatal) {
      super(message);
      this.fatal = fatal;
    }

    BacktrackException(String message) {
      this(message, false);
    }

    /**
     * Number of choices find pops per catch; 1 unless changed.
     */
    int popCount = 1;

  }

  /**
   * All mutable state of one find call, shared by this class, its preprocessor and the selector.
   */
  final class SearchState {

    final Stack<Choice> choiceStack;

    final NodeCollector collector;

    final int nodeCount;

    /**
     * A node is skipped while its count is above zero, so overlapping reasons (language, conflict,
     * own choice, dependent skip, permanent) nest and each unskip removes one reason.
     */
    private final int[] skipCounts;

    /**
     * Nodes whose extra skip increment is never undone; storeSkipped hands this set to the result
     * container.
     */
    private final TIntHashSet permanentlySkipped;

    final ResultNode[] nodes;

    Map<ResultNode, Set<ResultNode>> dependencies;

    boolean[] covered;

    List<Partition> partitions;

    /**
     * Sized to nodeCount, so index nodes have no entry here or in conflictsByNode; applyChoice and
     * popChoice check the bound before reading either array.
     */
    final TIntArrayList[] partitionsByNode;

    final TIntArrayList[] conflictsByNode;

    /**
     * Per node, the further nodes skipped whenever it is applied and unskipped when it is popped.
     */
    final TIntObjectHashMap<TIntHashSet> dependentSkips;

    final Map<Template, TIntObjectHashMap<TIntArrayList>> fragmentsByOrigin;

    /**
     * Per child node, the cached isAncestorOf answers keyed by target node index.
     */
    final Map<ResultNode, TIntByteHashMap> ancestorCache;

    final TIntObjectHashMap<TIntByteHashMap> ancestorCacheByNode;

    boolean[] coveredScratch;

    final Map<Template, TIntArrayList> indexLists;

    /**
     * Nodes already checked by ensureCoverable since the last permanent skip.
     */
    final TIntHashSet pendingNodes;

    @SuppressWarnings("unchecked")
    SearchState(int nodeCount, int indexCount) {
      choiceStack = new Stack<Choice>();
      collector = new NodeCollector();
      dependentSkips = new TIntObjectHashMap<TIntHashSet>();
      fragmentsByOrigin = new LinkedHashMap<Template, TIntObjectHashMap<TIntArrayList>>();
      ancestorCache = new LinkedHashMap<ResultNode, TIntByteHashMap>();
      ancestorCacheByNode = new TIntObjectHashMap<TIntByteHashMap>();
      indexLists = new LinkedHashMap<Template, TIntArrayList>();
      pendingNodes = new TIntHashSet();
      this.nodeCount = nodeCount;
      int nodeTotal = nodeCount + indexCount;
      this.nodes = new ResultNode[nodeTotal];
      this.partitionsByNode = new TIntArrayList[this.nodeCount];
      this.conflictsByNode = new TIntArrayList[this.nodeCount];
      this.skipCounts = new int[nodeTotal];
      permanentlySkipped = new TIntHashSet();
    }

    boolean isSkipped(int node) {
      if (skipCounts[node] > 0) {
        return true;
      }
      return false;
    }

    void skip(int node) {
      skipNode(node, false);
    }

    /**
     * A permanent skip of a non-terminal node spreads to other partitions: in any partition that
     * lacks the node but holds all of its conflicts and more, the extra elements are permanently
     * skipped too. partitions must already be set, and the node must be below nodeCount.
     */
    void skipNode(int node, boolean permanent) {
      if (permanent && !nodes[node].isTerminal()) {
        // For each partition without this node that contains all of its conflicts,
        // permanently skip the partition's remaining elements
        TIntArrayList conflicts = conflictsByNode[node];
        for (int i = 0; i < partitions.size(); i++) {
          TIntArrayList candidates = partitions.get(i).getElements();
          // For node 3 with conflicts [2,4], partition [2,4,7] qualifies (size 3 > 2, no 3, both
          // conflicts present), so 7 is permanently skipped.
          if (candidates.size() > conflicts.size() && !candidates.contains(node)) {
            collector.reset(conflicts);
            candidates.forEach(collector);
            TIntArrayList leftOvers = collector.getUnmatched();
            if (leftOvers != null) {
              for (int j = 0; j < leftOvers.size(); j++) {
                int neighbor = leftOvers.getQuick(j);
                if (tracing) {
                  reporter.log(LogMessage.FRAGMENT_FINDER_SKIP_PERMANENTLY, new Object[] { neighbor });
                }
                skipCounts[neighbor]++;
                permanentlySkipped.add(neighbor);
              }
            }
          }
        }
      }
      skipCounts[node]++;
      if (permanent) {
        permanentlySkipped.add(node);
        // A new permanent skip can change ensureCoverable's verdict for nodes already checked, so
        // their cached results are dropped.
        pendingNodes.clear();
        if (tracing) {
          reporter.log(LogMessage.FRAGMENT_FINDER_SKIP_PERMANENTLY, new Object[] { node });
        }
      }
    }

    void unskip(int node) {
      skipCounts[node]--;
    }

    boolean isPermanentlySkipped(int node) {
      return permanentlySkipped.contains(node);
    }

  }

  static class Choice {

    int node;

    ChoiceType type;

    /**
     * Resume point for nextChoice: the partition index for ONE_ELEMENTS, or the next node index to
     * scan for LOWEST_PRIORITY.
     */
    int index;

    SearchNode context;

    TIntArrayList candidates;

    int depth;

    ChoicePoint dependencies;

    TIntArrayList partitionIndices;

    int level;

  }

  /**
   * nextChoice enters its switch at the old choice's type and falls through the cases listed after
   * it.
   */
  static enum ChoiceType {

    ONE_ELEMENTS,

    FRAGMENT_DEPENDENCY,

    CONTINUING_THIS_DEPENDENCY,

    LOWEST_PRIORITY;

  }

}
