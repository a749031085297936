/*
 * Renders a compartment's template parse tree as HTML for the result viewer, with one visit
 * overload per node type, each appending markup into a shared StringBuilder. The constructor
 * precomputes the highlighted state: visited nodes from the compartment's elements and groups, the
 * failed node, and, when the expensive-marking preference is set, a depth list per text node
 * gathered from the root compartment downward. Each visit wraps its node in spans whose class
 * reflects selected, failure or visited state, and the generic visit override then inserts warning
 * markers before the last '<' written. Macro calls, extensions and #parse directives become
 * collapsed links registered in the viewer context; renderExpansion later renders such an entry's
 * node by temporarily swapping the output builder. The fields inReference, inArgument and
 * inStringLiteral carry context from an outer visit to the inner ones.
 */
package com.velmetia.obf.render;

import com.velmetia.ast.Assignment;
import com.velmetia.ast.Binding;
import com.velmetia.ast.Block2;
import com.velmetia.ast.Composite;
import com.velmetia.ast.BooleanLiteral;
import com.velmetia.ast.Conjunction;
import com.velmetia.ast.DefaultNode;
import com.velmetia.ast.EqualsOperator;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.ExpressionStatement;
import com.velmetia.ast.ExpressionVariable;
import com.velmetia.ast.ExtensionVariable;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.LessCondition;
import com.velmetia.ast.LessEqualsCondition;
import com.velmetia.ast.LinkedPair;
import com.velmetia.ast.Loop;
import com.velmetia.ast.MacroInvocation;
import com.velmetia.ast.Method;
import com.velmetia.ast.Modulo;
import com.velmetia.ast.MoreEqualsOperator;
import com.velmetia.ast.MoreOperator;
import com.velmetia.ast.Multiply;
import com.velmetia.ast.Not;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.ast.Or;
import com.velmetia.ast.PairNode;
import com.velmetia.ast.PathSeparator;
import com.velmetia.ast.Plus;
import com.velmetia.ast.SeparatorNode;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.TextLiteral;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.TypeOfNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.app.AppRegistry;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.compartment.Compartment;
import com.velmetia.obf.compartment.NodeIndex;
import com.velmetia.obf.display.TabView;
import com.velmetia.obf.display.ViewEntry;
import com.velmetia.obf.expression.ConditionExpression;
import com.velmetia.obf.expression.ExpressionList;
import com.velmetia.obf.matching.TemplateInfo;
import com.velmetia.obf.token.Token;
import com.velmetia.obf.tree.LiteralElement;
import com.velmetia.obf.viewer.ResultViewer;
import com.velmetia.obf.visitor.DispatchingVisitor;
import com.velmetia.obf.visitor.Visitable;
import com.velmetia.obf.warning.Warning;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.prefs.Preferences;
import java.util.Set;

/**
 * This visitor renders the template parse tree of a compartment as HTML with
 * markup for the result viewer.
 */
public class HtmlParseTreeVisitor extends DispatchingVisitor<Visitable> {

  /**
   * Preference key read once per visitor in the constructor, with false as default, so changing it
   * only affects visitors created afterwards.
   */
  public static final String MARK_EXPENSIVE_KEY =
      "com.velmetia.codegen.reverse.util.resultviewer.MarkExpensiveTextNodes";

  private final Preferences settings = AppRegistry.getDefault().getPreferences();
  private final TabView viewerContext;
  /**
   * Not final because renderExpansion and the Binding visit swap it for a scratch builder and
   * restore it afterwards.
   */
  private StringBuilder out;
  /**
   * Nodes drawn with visited-* classes; seeded in the constructor and grown during rendering,
   * where markVisited, the Assignment visit and the PairNode visit pass a visited parent's state
   * on to its children.
   */
  private final Set<TreeNode> visited;
  /**
   * Compared by identity, so only the exact node instance reported by the failed info is drawn
   * with failure-* classes.
   */
  private TreeNode failureNode;
  /**
   * Compared with node.hashCode() in openSelected, so any node whose hash matches is drawn as
   * selected.
   */
  private final int selectedId;
  /**
   * Set by the StringValueNode visit around its children; it adds the string- class prefix and
   * makes TextNode take its literal rather than its token range.
   */
  private boolean inStringLiteral;

  /**
   * Next id handed out by addExpandable, counting up from 0 per visitor; it keys the viewer's
   * entry map and forms the A_ and PARSE_ element ids.
   */
  private int expandCount = 0;

  /**
   * Nodes that get an extra marker with the message "is different" after they are rendered.
   */
  private final Set<TreeNode> warnings;

  private boolean markExpensive;

  /**
   * Creates a visitor, which basically will construct a HTML version of a
   * compartment.
   * 
   * @param viewerContext            The context of the result viewer.
   * @param out                      The builder to be used in the construction.
   * @param compartment              The compartment to be visualized in HTML.
   * @param selectedId               The hash code of the selected compartment
   *                                 parse tree node.
   */
  public HtmlParseTreeVisitor(TabView viewerContext, StringBuilder out,
      Compartment compartment, int selectedId) {
    // Passes an empty set, so this form never adds "is different" markers.
    this(viewerContext, out, compartment, selectedId, new LinkedHashSet<TreeNode>());
  }

  public HtmlParseTreeVisitor(TabView viewerContext, StringBuilder out,
      Compartment compartment, int selectedId, Set<TreeNode> warnings) {
    this.viewerContext = viewerContext;
    this.out = out;
    this.selectedId = selectedId;
    this.warnings = warnings;
    this.visited = new LinkedHashSet<TreeNode>();
    this.failureNode = null;

    // When true, text nodes are coloured by depth instead of by failure or visited state, and the
    // depth map is filled below.
    this.markExpensive =
        settings.getBoolean(MARK_EXPENSIVE_KEY, false);

    // With a null compartment nothing is marked visited, no failure node is set and the depth map
    // stays empty.
    if (compartment != null) {
      NodeIndex index = new NodeIndex(compartment);

      TemplateInfo tinfo = index.getFailedInfo();
      if (null != tinfo && tinfo.getNode() != null) {
        this.failureNode = tinfo.getNode();
      }

      // Every element's symbol counts as visited, so its text renders with visited styling.
      for (int i = 0; i < index.getElementCount(); i++) {
        visited.add(index.getElement(i).getSymbol());
      }

      // Each group adds its directive statement and the variable of each of its condition
      // expressions whose variable is non-null.
      for (int i = 0; i < index.getGroupCount(); i++) {
        ExpressionList group = index.getGroup(i);
        Assignment directive = group.getStatement();
        visited.add(directive);
        Iterator<?> it = group.conditionExpressionIterator();
        while (it.hasNext()) {
          ConditionExpression assignment = (ConditionExpression) it.next();
          if (assignment.getVariable() != null) {
            TreeNode node = (TreeNode) assignment.getVariable();
            if (node != null) {
              visited.add(node);
            }
          }
        }
      }

      // Climbs to the root first so depths are assigned to the whole compartment tree, not just
      // the part below the compartment being shown.
      if (this.markExpensive) {
        Compartment current = compartment;
        Compartment parent = current.getParent();
        while (parent != null) {
          current = parent;
          parent = current.getParent();
        }

        assignDepths(current, 1);
      }
    }
  }

  /**
   * Initialised before the constructor body runs, as Java runs field initialisers first, so
   * assignDepths can fill it. A text node can be reached from several compartments, so each keeps
   * a list and the TextNode visit uses its largest entry.
   */
  private Map<TextNode, List<Integer>> depthMap = new LinkedHashMap<TextNode, List<Integer>>();

  public Map<TextNode, List<Integer>> getDepthMap() {
    return depthMap;
  }

  /**
   * Casts to TextNode, so a literal node of any other type ends here with a ClassCastException.
   */
  private void recordDepth(TreeNode node, int depth) {
    TextNode textNode = (TextNode) node;
    List<Integer> list = depthMap.get(textNode);
    if (list == null) {
      list = new ArrayList<Integer>();
      depthMap.put(textNode, list);
    }
    list.add(Integer.valueOf(depth));
  }

  /**
   * Example: the root is called with depth 1. If it has three child compartments, each child is
   * called with 3, so its first literal element records 3 and any later ones record 1. A child
   * with two children of its own passes 2 further down. A node's recorded depth is therefore the
   * child count of the compartment that holds it.
   */
  private void assignDepths(Compartment compartment, int depth) {
    /*
     * first, the reference elements; only the first one gets the given depth
     */
    for (Iterator<?> it = compartment.elementIterator(); it.hasNext();) {
      Object element = it.next();
      if (element instanceof LiteralElement) {
        TreeNode node = ((LiteralElement) element).getLiteralNode();
        recordDepth(node, depth);
        // After the first literal element, the rest of this compartment's literal elements record
        // 1.
        depth = 1;
      }
    }

    /*
     * the child compartments get the number of children as depth
     */
    int ndepth = compartment.getChildCount();

    Iterator<Compartment> it = compartment.children();
    while (it.hasNext()) {
      Compartment child = it.next();
      assignDepths(child, ndepth);
    }
  }

  /**
   * The type-specific visit runs first, so the markers below can be inserted into the markup it
   * has just written.
   */
  @Override
  public void visit(TreeNode node, Visitable renderVisitor) {
    // execute the correct visit method
    super.visit(node, renderVisitor);

    /*
     * post-notifications
     */
    if (node.annotationCount() > 0) {
      // Every annotation is inserted at the same index, so each one pushes the earlier ones to the
      // right, and the last annotation ends up first.
      int where = findTagStart();
      for (Iterator<?> it = node.annotationIterator(); it.hasNext();) {
        String warning = warningMarker((Warning) it.next());
        out.insert(where, warning);
      }
    }

    // Checked after the annotations and inserted at a freshly found position, so this marker sits
    // before them.
    if (warnings.contains(node)) {
      int where = findTagStart();
      String warning = warningMarker(new Warning() {
        @Override
        public String getMessage() {
          return "is different";
        }
      });
      out.insert(where, warning);
    }
  }

  /**
   * Prefixes for element ids: PARSE_ marks the inline body written by addExpandable, TEMPL_ the
   * div built by renderExpansion. Both are followed by the same expandCount id.
   */
  public static final String PARSE_PREFIX = "PARSE_";
  public static final String TEMPL_PREFIX = "TEMPL_";

  /**
   * A_ prefixes the anchor target of an expandable link; TN_ prefixes the id of a node's anchor
   * and is followed by the node's hash code.
   */
  public static final String A_PREFIX = "A_";
  public static final String TN_PREFIX = "TN_";

  /**
   * Writes a link whose text is the name and whose body is the given text inside a div or span
   * with a PARSE_ id. It records the same body, the node and the id in a ViewEntry stored in the
   * viewer context's map, so renderExpansion can later render the node under that id.
   */
  private ViewEntry addExpandable(String name, String text, TreeNode node,
      boolean isBlock) {
    int id = expandCount;
    expandCount++;
    String link = A_PREFIX + id;
    out.append("<a class=\"expandableParse\" href=\"#").append(link)
        .append("\">").append(name).append("\n");
    String parseId = PARSE_PREFIX + id;
    StringBuilder preBody = new StringBuilder();
    preBody.append("<")
        .append(isBlock ? "div" : "span")
        .append(" class=\"expanded\" id=\"").append(parseId).append("\">\n");
    preBody.append(text);
    preBody.append("</").append(isBlock ? "div" : "span").append(">\n");
    out.append(preBody);
    out.append("</a>\n");

    // Passing this lets the entry reach back to this visitor, whose renderExpansion can render the
    // node.
    ViewEntry viewEntry = new ViewEntry(this);
    viewEntry.setId(id);
    viewEntry.setContent(preBody.toString());
    viewEntry.setNode(node);
    viewerContext.getViewsByHash().put(id, viewEntry);

    return viewEntry;
  }

  /**
   * Renders the entry's node into a separate builder, wrapped in a div with the TEMPL_ id of the
   * same number. Nested macro calls met on the way call addExpandable, which registers further
   * entries and writes their links into this expansion. A null node yields just the empty div.
   */
  public String renderExpansion(ViewEntry vn) {
    StringBuilder tmp = out;
    StringBuilder expanded = new StringBuilder();
    out = expanded;
    String templId = TEMPL_PREFIX + vn.getId();
    out.append("<div class=\"expanded\" id=\"").append(templId).append("\">\n");

    TreeNode root = vn.getNode();
    if (root != null) {
        visit(root, null);
    }

    out.append("</div>\n");

    // Restoring the caller's builder keeps later visits writing to the main output, not into the
    // expansion just returned.
    out = tmp;

    return expanded.toString();
  }

  /**
   * Scans back from the end to the last '<'. Since most visits end with a closing tag, the marker
   * lands before that tag. For a text node ending in "</span></a>", it lands before "</a>", still
   * inside the link.
   */
  private int findTagStart() {
    int where = out.length() - 1;
    while (where > 0 && out.charAt(where) != '<') {
      where--;
    }
    return where;
  }

  /**
   * Builds an icon linking to '#' plus the warning's hash code, with the warning message placed in
   * the image's alt attribute as it is.
   */
  private String warningMarker(Warning match) {
    StringBuilder warning = new StringBuilder();
    warning.append("<span class=\"warningMarker\">");
    warning.append("<a href='#").append(match.hashCode()).append("'>");
    warning.append("<img src=\"");

    // add the warning image
    warning.append(ResultViewer.getWarningIconUrl());
    warning.append("\" alt=\"");
    warning.append(match.getMessage());
    warning.append("\" border=\"0\">");
    warning.append("</a>");
    warning.append("</span>");
    return warning.toString();
  }

  /**
   * This helper and the two below append an opening span and return true when their state applies,
   * so the caller can skip the other styles. In every case the caller closes the span.
   */
  private boolean openVisited(TreeNode node, String type) {
    if (visited.contains(node)) {
      out.append("<span class=\"visited-").append(type).append("\">");
      return true;
    }
    return false;
  }

  private boolean openFailure(TreeNode node, String type) {
    if ((failureNode != null) && (failureNode == node)) {
      out.append("<span class=\"failure-").append(type).append("\">");
      return true;
    }
    return false;
  }
  
  private boolean openSelected(TreeNode node, String type) {
    if (selectedId == node.hashCode()) {
      out.append("<span class=\"selected-").append(type).append("\">");
      return true;
    }
    return false;
  }

  /**
   * True while inside a top-level Variable. Nested text nodes, strings and variables then skip
   * their own links and spans, so the whole reference is one link.
   */
  private boolean inReference;
  /*
   * whether the reference being visited is a method call argument, which gets
   * its own ${...} markup.
   */
  private boolean inArgument;

  @Override
  public void visit(TextNode textNode, Visitable renderVisitor) {

    // Inside a reference, the text is written without link or span, as part of the enclosing
    // ${...}.
    if (!inReference) {
      out.append("<a href='#").append(textNode.hashCode()).append("' id=\"")
          .append(TN_PREFIX).append(textNode.hashCode()).append("\">");
      
      String type = "terminal";
      if (inStringLiteral) {
        type = "string-" + type;
      }
      
      // Styling priority: selected first, then the depth colour if enabled, then failure, then
      // visited, then plain. Exactly one span is opened, which the close at the end matches.
      if (!openSelected(textNode, type)) {
      
	      if (markExpensive) {
	        int depth = 1;      
	        String hex;
	
	        // Example: a list [3, 1] gives depth 3, so value 90 and hex "5A", which makes the
	        // colour #5A0000. Depth 9 gives 270, which is capped to FF. A node with no list stays
	        // 00, black.
	        List<Integer> list = depthMap.get(textNode);
	        if (list != null) {
	          for (Integer i : list) {
	            depth = Math.max(depth, i.intValue());
	          }
	          int value = depth * 30;
	          if (value >= 255) {
	            hex = "FF";
	          } else {
	            hex = Integer.toHexString(value).toUpperCase();
	            if (hex.length() == 1) {
	              hex = "0" + hex;
	            }
	          }
	        } else {
	          hex = "00";
	        }
	
	        out.append("<span style=\"color:#").append(hex).append("0000\">");
	      } else {
	        // all 'normal' markup
	        if (!openFailure(textNode, type)) {
	          if (!openVisited(textNode, type)) {
	            out.append("<span class=\"").append(type).append("\">");
	          }
	        }
	      }
      }
    }
    
    StringBuilder code = new StringBuilder();

    // Outside a string literal the text is rebuilt from the node's tokens, start to end. Inside
    // one, the node's single literal is used as is.
    if (!inStringLiteral) {
      // Walks the token chain from the start token and stops after the end token. If the end token
      // is never met, it runs to the end of the chain.
      for (Token current = textNode.getStartLocation(); current != null; current = current.getNext()) {
        code.append(current.getText());
        if (current == textNode.getEndLocation()) {
          break;
        }
      }
    } else {
      code.append(textNode.getLiteral());
    }
    
    /*
     * Escape the collected text for HTML.
     */
    String contents = ResultViewer.escapeHtml(code.toString());

    // Visited wins over failure for line-break styling; the selected state is not considered here.
    String brClass = "br";
    if (visited.contains(textNode)) {
      brClass = "visited-" + brClass;
    } else if ((failureNode != null) && (failureNode == textNode)) {
      brClass = "failure-" + brClass;
    } 
    
    // wrap <br> macros in special spans
    contents = contents.replaceAll("<br>",
        "<span class=\"" + brClass + "\">&lt;br&gt;<br></span>\n\n");
    out.append(contents);
    // Closes the span and link only in the case where they were opened above.
    if (!inReference) {
      out.append("</span>");
      out.append("</a>");
    }
  }

  @Override
  public void visit(ExtensionVariable node, Visitable renderVisitor) {
    // The extension's content is not rendered inline; it is only reachable through the expandable
    // entry, whose link shows "[Extension]" and whose body is toText().
    String contents = node.toText();
    addExpandable("[Extension]", contents, node.getContent(), false);
  }

  /**
   * Example: $a.b($c) renders as ${a.b(${c})}. The outer call is top-level and writes the link,
   * span and "${". The receiver a is visited with inReference set and inArgument false, so it
   * writes only its name. The argument c is visited with inArgument true, so it gets its own
   * ${...}.
   */
  @Override
  public void visit(Variable referenceNode,
      Visitable renderVisitor) {

    boolean isTopLevel = !inReference;
    boolean outputMarkup = isTopLevel || inArgument;
    inReference = true;

    if (isTopLevel) {
      String type = "reference";
      if (this.inStringLiteral) {
        type = "string-" + type;
      }

      out.append("<a href='#").append(referenceNode.hashCode()).append("' id=\"")
      .append(TN_PREFIX).append(referenceNode.hashCode()).append("\">");
      if (openSelected(referenceNode, type)) {
        ;
      } else if (openFailure(referenceNode, type)) {
        ;
      } else if (openVisited(referenceNode, type)) {
        ;
      } else {
        out.append("<span class=\"").append(type).append("\">");
      }
    }

    if (outputMarkup) {
      out.append("${");
      // Cleared so that a receiver or nested name inside an argument does not get its own ${ as
      // well; only the argument's own reference does.
      this.inArgument = false;
    }

    if (referenceNode.getReceiver() != null) {
      TreeNode target = (TreeNode) referenceNode.getReceiver();
      visit(target, renderVisitor);
      out.append('.');
    }
    out.append(ResultViewer.escapeHtml(referenceNode.getName()));

    // method call
    if (referenceNode instanceof Method) {
      Method methodCall = (Method) referenceNode;
      out.append('(');
      for (Iterator<Expressible> it = methodCall.parameterIterator(); it.hasNext();) {
        Expressible argument = it.next();
        this.inArgument = true;
        visit((TreeNode) argument, renderVisitor);
        if (it.hasNext()) {
          out.append(',');
        }
      }
      out.append(')');
    }

    if (outputMarkup) {
      out.append("}");
    }
    if (isTopLevel) {
      out.append("</span>\n");
      out.append("</a>");
      
      // Only the top-level reference clears the flag, so nested references keep suppressing markup
      // until the outer one is done.
      inReference = false;
    }
  }

  /**
   * Flagged comments are written as a #* ... *# block; others as a ## line ending in a visible
   * line break.
   */
  @Override
  public void visit(TextLiteral comment, Visitable renderVisitor) {
    out.append("<span class=\"comment\">");
    if (comment.isFlag()) {
      out.append("#*");
    } else {
      out.append("##");
    }
    out.append(ResultViewer.escapeHtml(comment.getText()));
    if (comment.isFlag()) {
      out.append("*#");
    } else {
      out.append("<br>");
    }
    out.append("</span>\n");
  }

  @Override
  public void visit(IfStatement ifNode, Visitable renderVisitor) {
    out.append("<div class=\"if\">\n");

    // first line
    out.append("<span class=\"statement\">");
    out.append("#if");
    // Only statements with a location get the extra link anchored on their hash code.
    if (ifNode.getLocation() != null) {
      out.append("<a href='#").append(ifNode.hashCode()).append("' id=\"")
      .append(TN_PREFIX).append(ifNode.hashCode()).append("\">");
      out.append("<b>-with-matcher</b>");
      out.append("</a>");
    }
    out.append("</span>\n");

    // The condition is written inside "( )", and the body follows in an ifblock div.
    out.append("( ");
    // the condition is the first child, the block the second
    visit(ifNode.getChildAt(0), renderVisitor);
    out.append(" )");
    // the engine keeps the skip-empty-else flag as the statement's negation
    if (ifNode.isNegated()) {
      out.append(" [skip empty else]");
    }
    out.append("<div class=\"ifblock\">");
    visit(ifNode.getChildAt(1), renderVisitor);
    out.append("</div>\n");

    // elseif
    for (Iterator<PairNode> it = ifNode.elseIfStatementIterator(); it.hasNext();) {
      out.append("<div class=\"else-of-if\">");
      PairNode elseif = it.next();
      visit((TreeNode) elseif, renderVisitor);
      out.append("</div>\n");
    }

    // else
    if (ifNode.getElseStatement() != null) {
      out.append("<div class=\"else-of-if\">");
      visit((TreeNode) ifNode.getElseStatement(), renderVisitor);
      out.append("</div>\n");
    }

    out.append("<span class=\"statement\">");
    out.append("#end");
    out.append("</span>\n");
    out.append("</div>\n");

  }

  /**
   * The pair holds the condition as its second part and the block as its first. A visited else-if
   * passes its state only to its condition.
   */
  @Override
  public void visit(PairNode elseIfNode, Visitable renderVisitor) {
    if (visited.contains(elseIfNode)) {
      visited.add(elseIfNode.getSecond());
    }

    out.append("<div class=\"elseif\"><span class=\"statement\">");
    out.append("#elseif");
    out.append("</span>\n");

    out.append("( ");
    visit((TreeNode) elseIfNode.getSecond(), renderVisitor);
    out.append(" )");
    out.append("<div class=\"ifblock\">");
    visit((TreeNode) elseIfNode.getFirst(), renderVisitor);
    out.append("</div>\n");
    out.append("</div>\n");
  }

  /**
   * The else block is the pair's first part.
   */
  @Override
  public void visit(LinkedPair elseNode, Visitable renderVisitor) {
    out.append("<div class=\"else\"><span class=\"statement\">");
    out.append("#else");
    out.append("</span>\n");
    out.append("<div class=\"elseblock\">");
    visit((TreeNode) elseNode.getFirst(), renderVisitor);
    out.append("</div>\n");
    out.append("</div>\n");
  }

  /**
   * Inside a reference, the string is written without its own span, so it stays part of the
   * reference's markup.
   */
  @Override
  public void visit(StringValueNode string, Visitable renderVisitor) {
    if (! inReference) {
      out.append("<span class=\"string\">");
    }
    out.append("\"");
    this.inStringLiteral = true;
    visitChildren(string, renderVisitor);
    // Reset to false rather than to the earlier value.
    this.inStringLiteral = false;
    out.append("\"");
    if (!inReference) {
      out.append("</span>\n");
    }
  }

  @Override
  public void visit(Assignment set, Visitable renderVisitor) {
    out.append("<div class=\"set\"><span class=\"statement\">");
    out.append("#set");
    out.append("</span>\n");

    out.append("( ");
    // A visited #set passes its state to both sides and draws its '=' with visited styling.
    if (visited.contains(set)) {
      visited.add(set.getChildAt(0));
      visited.add(set.getChildAt(1));
    }
    visit(set.getChildAt(0), renderVisitor);
    if (visited.contains(set)) {
      out.append("<span class=\"visited-operator\"> = </span>\n");
    } else {
      out.append(" = ");
    }
    visit(set.getChildAt(1), renderVisitor);
    out.append(" )");

    Block2 block = set.getBlock();
    // The body and #end appear only when the block has children; otherwise only the assignment
    // itself is written.
    if (block != null && block.getChildCount() > 0) {
      out.append("<div class=\"ifblock\">");
      visit((TreeNode) block, renderVisitor);
      out.append("</div>\n");
      out.append("<span class=\"statement\">");
      out.append("#end");
      out.append("</span>\n");
    }
    out.append("</div>\n");

  }

  @Override
  public void visit(Block2 block, Visitable renderVisitor) {
    visitChildren(block, renderVisitor);
  }

  /**
   * The call is shown collapsed. The link text pairs formal names with actual arguments, and the
   * body is a header with the macro's hash code and callee name. The macro's layout is kept as the
   * entry's node for renderExpansion. Example: formals (x, y) with actuals ($a, $b) give
   * "[IncludedRootNode] x = a, y = b".
   */
  @Override
  public void visit(MacroInvocation node, Visitable renderVisitor) {
    // the macro is the template the call expands, named by its callee
    Template macro = node.getExpansion();
    String macroName = node.getCallee().getName();

    //
    // first line
    //
    StringBuilder mark = new StringBuilder();
    mark.append("<div class=\"directive\">\n<span class=\"statement\">");
    mark.append(macro.hashCode());
    mark.append(" [");
    mark.append(macroName);
    mark.append("]");
    // the engine keeps the not-empty mark as the call's expanded flag
    if (node.isExpanded()) {
      mark.append("<b>not empty</b>");
    }
    mark.append("</span></div>\n\n");

    StringBuilder name = new StringBuilder();
    name.append("[IncludedRootNode] ");

    ListIterator<Expressible> actualParams = node.actualParameterIterator();
    ListIterator<Variable> formalParams = macro.parameterIterator();

    // Pairs stop at the shorter list, and the separator is written only while both lists have
    // more, so no trailing comma appears.
    while (formalParams.hasNext() && actualParams.hasNext()) {
      Variable formal = formalParams.next();
      Expressible actual = actualParams.next();

      name.append(formal.getName());
      name.append(" = ");
      // Non-variable arguments are shown through their toString text.
      name.append(actual instanceof Variable ? ((Variable) actual).getName() : String.valueOf(actual));

      if (formalParams.hasNext() && actualParams.hasNext()) {
        name.append(", ");
      }
    }

    // A count mismatch is only reported to standard error; rendering continues with the pairs
    // already built.
    if (node.getActualParameterCount() != macro.getParameterCount()) {
      String msg =
          String
              .format(
                  "Different size of actual and formal parameters in template '%s' at '%s'.",
                  macro.getName(), macroName);
      System.err.println(msg);
    }

    TreeNode block = macro.getLayout();

    // add to viewer
    addExpandable(name.toString(), mark.toString(), block, true);

  }

  public void visit(TermWrapper node, Visitable renderVisitor) {
    // Must run before the children are visited so they pick up this node's visited state.
    markVisited(node);

    out.append("<span class=\"expression\">");
    visitChildren(node, renderVisitor);
    out.append("</span>\n");
  }

  /**
   * Passes visited state one level down, to direct children only; deeper nodes get it as rendering
   * reaches their parents.
   */
  private void markVisited(TreeNode node) {
    if (visited.contains(node)) {
      for (int i = 0; i < node.getChildCount(); i++) {
        TreeNode child = node.getChildAt(i);
        visited.add(child);
      }
      return;
    }
  }

  @Override
  public void visit(Or node, Visitable renderVisitor) {
    visitBinary(node, "||", renderVisitor);
  }

  /**
   * Example: a binary node a == b writes "( ", a, " == ", b and ") ", with the visited-operator
   * class if the node is visited. A single child is written alone, without brackets or operator.
   * With more than two children, the first two are written before the exception is thrown.
   */
  private void visitBinary(TreeNode node, String operator,
      Visitable renderVisitor) {

    markVisited(node);

    String style = "operator";
    if (visited.contains(node)) {
      style = "visited-" + style;
    }

    boolean unary = (node.getChildCount() == 1);

    if (!unary) {
      out.append("<span class=\"").append(style).append("\">( </span>\n");
    }
    visit(node.getChildAt(0), renderVisitor);
    if (!unary) {
      out.append("<span class=\"").append(style).append("\"> ");
      out.append(operator);
      out.append(" </span>\n");
      visit(node.getChildAt(1), renderVisitor);
    }
    if (node.getChildCount() > 2) {
      throw new UnsupportedOperationException(
          "binary operator with more than two children");
    }
    if (!unary) {
      out.append("<span class=\"").append(style).append("\">) </span>\n");
    }

  }

  /**
   * Writes nothing at all unless the node has exactly one child; otherwise it writes the operator
   * followed by that child.
   */
  private void visitUnary(TreeNode node, String operator,
      Visitable renderVisitor) {
    if (node.getChildCount() != 1) {
      return;
    }

    markVisited(node);

    String style = "operator";
    if (visited.contains(node)) {
      style = "visited-" + style;
    }

    out.append("<span class=\"").append(style).append("\"> ");
    out.append(operator);
    out.append(" </span>\n");
    visit(node.getChildAt(0), renderVisitor);
  }

  @Override
  public void visit(Conjunction node, Visitable renderVisitor) {
    visitBinary(node, "&&", renderVisitor);
  }

  @Override
  public void visit(EqualsOperator node, Visitable renderVisitor) {
    visitBinary(node, "==", renderVisitor);
  }

  @Override
  public void visit(LessCondition node, Visitable renderVisitor) {
    // Comparison operators are written as HTML entities because they go into the markup as they
    // are.
    visitBinary(node, "&lt;", renderVisitor);
  }

  @Override
  public void visit(MoreOperator node, Visitable renderVisitor) {
    visitBinary(node, "&gt;", renderVisitor);
  }

  @Override
  public void visit(LessEqualsCondition node, Visitable renderVisitor) {
    visitBinary(node, "&lt;=", renderVisitor);
  }

  @Override
  public void visit(MoreEqualsOperator node, Visitable renderVisitor) {
    visitBinary(node, "&gt;=", renderVisitor);
  }

  @Override
  public void visit(Plus node, Visitable renderVisitor) {
    visitBinary(node, "+", renderVisitor);
  }

  @Override
  public void visit(SeparatorNode node, Visitable renderVisitor) {
    visitBinary(node, "-", renderVisitor);
  }

  @Override
  public void visit(Multiply node, Visitable renderVisitor) {
    visitBinary(node, "*", renderVisitor);
  }

  @Override
  public void visit(PathSeparator node, Visitable renderVisitor) {
    visitBinary(node, "/", renderVisitor);
  }

  @Override
  public void visit(Modulo node, Visitable renderVisitor) {
    visitBinary(node, "%", renderVisitor);
  }

  @Override
  public void visit(Not node, Visitable renderVisitor) {
    visitUnary(node, "!", renderVisitor);
  }

  @Override
  public void visit(BooleanLiteral boolNode, Visitable renderVisitor) {
    out.append("<span class=\"boolean\">");
    out.append(ResultViewer.escapeHtml(String.valueOf(boolNode.isValue())));
    out.append("</span>\n");
  }

  @Override
  public void visit(TypeOfNode node, Visitable renderVisitor) {
    // The cast selects the TextLiteral overload, so the node is rendered as a comment.
    visit((TextLiteral) node, renderVisitor);
  }

  /**
   * Writes #foreach (head in collection), with SEPARATOR and ITERATOR parts only when present,
   * then the body in a directive-block div and the closing #end.
   */
  @Override
  public void visit(Loop foreach, Visitable v) {
    out.append("<div class=\"directive\">\n");
    out.append("<span class=\"statement\">");
    out.append("#foreach");
    out.append("</span>\n");

    out.append("( ");
    visit((TreeNode) foreach.getHead(), v);
    out.append(" in ");
    visit((TreeNode) foreach.getGraph(), v);
    StringValueNode separator = foreach.getTail();
    if (separator != null) {
      out.append(", SEPARATOR=");
      visit((TreeNode) separator, v);
    }
    Variable iterator = foreach.getBack();
    if (iterator != null) {
      out.append(", ITERATOR=");
      visit((TreeNode) iterator, v);
    }
    out.append(" )");

    out.append("<div class=\"directive-block\">");
    visit((TreeNode) foreach.getInfo(), v);
    out.append("</div>\n");

    out.append("<span class=\"statement\">");
    out.append("#end");
    out.append("</span>\n");
    out.append("</div>\n\n");

  }

  @Override
  public void visit(NumberLiteral node, Visitable renderVisitor) {
    String style = "number";
    if (visited.contains(node)) {
      style = "visited-" + style;
    }

    out.append("<span class=\"").append(style).append("\">");
    // The number is taken from the node's cache literal and escaped.
    out.append(ResultViewer.escapeHtml(String.valueOf(node.getCache().getLiteral())));
    out.append("</span>\n");
  }

  /**
   * The directive is rendered into a scratch buffer and shown only as the body of an expandable
   * entry whose node is the pair's second part. When that part is null, a message goes to standard
   * error and a later expansion of the entry is an empty div.
   */
  @Override
  public void visit(Binding node, Visitable renderVisitor) {
    if (node.getSecond() == null) {
      System.err.println("FIXME invoke ParseDirectiveExecutor!");
    }

    StringBuilder tmp = out;
    StringBuilder buf = new StringBuilder();
    out = buf;

    out.append("<div class=\"directive\">\n");
    out.append("<span class=\"statement\">");
    out.append("#parse");
    out.append("</span>\n");

    out.append("( ");
    visit((TreeNode) node.getFirst(), renderVisitor);
    out.append(" )");

    out.append("</div>\n\n");

    // Restored before addExpandable, which must write the link into the caller's output.
    out = tmp;

    addExpandable("[ParseDirective]", buf.toString(), node.getSecond(), true);
  }


  /** A list: 002's composite. */
  @Override
  public void visit(Composite list, Visitable renderVisitor) {
    // Children are written comma-separated inside brackets, all within one terminal span.
    out.append("<span class=\"terminal\">");
    out.append("[");
    for (Iterator<? extends TreeNode> it = list.childIterator(); it.hasNext();) {
      visit(it.next(), renderVisitor);
      if (it.hasNext()) {
        out.append(", ");
      }
    }
    out.append("]");
    out.append("</span>\n");
  }

  /** A #stop: 002's stop node. */
  @Override
  public void visit(DefaultNode stop, Visitable v) {
    out.append("<div class=\"directive\">\n");
    out.append("<span class=\"statement\">");
    out.append("#stop");
    out.append("</span>\n");
    out.append("</div>\n\n");
  }

  /** A #file: 002's file statement, its argument the name's layout, its body the target block. */
  @Override
  public void visit(ExpressionVariable file, Visitable v) {
    // The metadata goes inside "( )" and the target class in the block, as with #if.
    out.append("<div class=\"directive\">\n");
    out.append("<span class=\"statement\">");
    out.append("#file");
    out.append("</span>\n");
    out.append("( ");
    visit((TreeNode) file.getMetaData(), v);
    out.append(" )");
    out.append("<div class=\"ifblock\">");
    visit((TreeNode) file.getTargetClass(), v);
    out.append("</div>\n");
    out.append("<span class=\"statement\">");
    out.append("#end");
    out.append("</span>\n");
    out.append("</div>\n");
  }

  /** An inspector: 002's statement holding the inspector expression. */
  @Override
  public void visit(ExpressionStatement inspector, Visitable v) {
    out.append("<div class=\"directive\"><span class=\"statement\">");
    out.append("#Inspector: ");
    // The expression is not visited as a tree; its toString text is escaped and written as a
    // single statement line.
    out.append(ResultViewer.escapeHtml(inspector.getExpression().toString()));
    out.append("</span></div>");
  }

}
