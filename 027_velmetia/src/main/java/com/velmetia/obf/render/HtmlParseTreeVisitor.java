package com.velmetia.obf.render;

import java.util.prefs.Preferences;
import com.velmetia.obf.app.AppRegistry;
import com.velmetia.obf.choice.ChoiceSet;
import com.velmetia.obf.compartment.Compartment;
import com.velmetia.obf.compartment.NodeIndex;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.assignment.ElementGroup;
import com.velmetia.obf.info.TemplateInfo;
import com.velmetia.obf.element.CodegenElement;
import com.velmetia.obf.element.ReferenceMarker;
import com.velmetia.obf.match.Match;
import com.velmetia.obf.ast.AddOp;
import com.velmetia.obf.ast.AndOp;
import com.velmetia.obf.ast.ArgumentNode;
import com.velmetia.obf.ast.BlockCommentNode;
import com.velmetia.obf.ast.BlockNode;
import com.velmetia.obf.ast.BooleanLiteralNode;
import com.velmetia.obf.ast.CommentNode;
import com.velmetia.obf.ast.DivideOp;
import com.velmetia.obf.ast.ElseIfNode;
import com.velmetia.obf.ast.ElseNode;
import com.velmetia.obf.ast.EqualsOp;
import com.velmetia.obf.ast.ExpressionNode;
import com.velmetia.obf.ast.ExtensionNode;
import com.velmetia.obf.ast.FileDirective;
import com.velmetia.obf.ast.ForEachDirective;
import com.velmetia.obf.ast.GreaterEqualOp;
import com.velmetia.obf.ast.GreaterThanOp;
import com.velmetia.obf.ast.IdentifierRef;
import com.velmetia.obf.ast.IfDirective;
import com.velmetia.obf.ast.InspectorNode;
import com.velmetia.obf.ast.LessEqualOp;
import com.velmetia.obf.ast.LessThanOp;
import com.velmetia.obf.ast.LineCommentNode;
import com.velmetia.obf.ast.ListNode;
import com.velmetia.obf.ast.MacroCallDirective;
import com.velmetia.obf.ast.MethodCallNode;
import com.velmetia.obf.ast.ModuloOp;
import com.velmetia.obf.ast.MultiplyOp;
import com.velmetia.obf.ast.NotOp;
import com.velmetia.obf.ast.NumberLiteralNode;
import com.velmetia.obf.ast.NumberNode;
import com.velmetia.obf.ast.OrOp;
import com.velmetia.obf.ast.ParseDirective;
import com.velmetia.obf.ast.RawCommentNode;
import com.velmetia.obf.ast.ReferenceNode;
import com.velmetia.obf.ast.SetDirective;
import com.velmetia.obf.ast.StopDirective;
import com.velmetia.obf.ast.StringLiteralNode;
import com.velmetia.obf.ast.SubtractOp;
import com.velmetia.obf.ast.TemplateNode;
import com.velmetia.obf.ast.TextNode;
import com.velmetia.obf.ast.UnaryNode;
import com.velmetia.obf.ast.UnsupportedNode;
import com.velmetia.obf.ast.VariableRef;
import com.velmetia.obf.literal.Literal;
import com.velmetia.obf.display.NodeTab;
import com.velmetia.obf.display.ViewEntry;
import com.velmetia.obf.visitor.BaseVisitor;
import com.velmetia.obf.visitor.RenderVisitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * This visitor renders the template parse tree of a compartment as HTML with
 * markup for the result viewer.
 */
public class HtmlParseTreeVisitor extends BaseVisitor<RenderVisitor> {

  public static final String MARK_EXPENSIVE_KEY =
      "com.velmetia.codegen.reverse.util.resultviewer.MarkExpensiveTextNodes";

  private final Preferences settings = AppRegistry.getDefault().getPreferences();
  private final NodeTab viewerContext;
  private StringBuilder out;
  private final Set<TemplateNode> visited;
  private TemplateNode failureNode;
  private final int selectedId;
  private boolean inStringLiteral;

  private int expandCount = 0;

  private final Set<TemplateNode> warnings;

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
  public HtmlParseTreeVisitor(NodeTab viewerContext, StringBuilder out,
      Compartment compartment, int selectedId) {
    this(viewerContext, out, compartment, selectedId, new LinkedHashSet<TemplateNode>());
  }

  /**
   * The warnings set is kept by reference, not copied. Nodes in it get an "is different" marker
   * after they are rendered.
   */
  public HtmlParseTreeVisitor(NodeTab viewerContext, StringBuilder out,
      Compartment compartment, int selectedId, Set<TemplateNode> warnings) {
    this.viewerContext = viewerContext;
    this.out = out;
    this.selectedId = selectedId;
    this.warnings = warnings;
    this.visited = new LinkedHashSet<TemplateNode>();
    this.failureNode = null;

    this.markExpensive =
        settings.getBoolean(MARK_EXPENSIVE_KEY, false);

    // Without a compartment, nothing is marked visited or failed and no depths are recorded.
    if (compartment != null) {
      TemplateInfo tinfo = compartment.getTemplateInfo();
      if (null != tinfo && tinfo.getFailureNode() != null) {
        this.failureNode = tinfo.getFailureNode();
      }

      NodeIndex index = new NodeIndex(compartment);

      // Seeds the visited set with the nodes of all elements, every set directive of a group and
      // each assigned value. Later visits extend the marks to their children.
      for (CodegenElement element : index.getElements()) {
        visited.add(element.getNode());
      }

      for (ElementGroup group : index.getGroups()) {
        SetDirective directive = group.getSetDirective();
        visited.add(directive);
        Iterator<Assignment> it = group.assignments();
        while (it.hasNext()) {
          Assignment assignment = it.next();
          if (assignment.hasValue()) {
            TemplateNode node = (TemplateNode) assignment.getValue();
            if (node != null) {
              visited.add(node);
            }
          }
        }
      }

      // Depths are assigned from the root compartment down, so the colours reflect the whole tree
      // and not only the compartment shown.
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
   * Field initializers run before any constructor body, so this map already exists when the
   * constructor calls assignDepths, even though it is declared below it. Each text node maps to
   * every depth recorded for it, and the renderer uses the largest of them.
   */
  private Map<TextNode, List<Integer>> depthMap = new LinkedHashMap<TextNode, List<Integer>>();

  /**
   * Returns the live map, not a copy.
   */
  public Map<TextNode, List<Integer>> getDepthMap() {
    return depthMap;
  }

  /**
   * The node must be a TextNode, or the cast fails.
   */
  private void recordDepth(TemplateNode node, int depth) {
    TextNode textNode = (TextNode) node;
    List<Integer> list = depthMap.get(textNode);
    if (list == null) {
      list = new ArrayList<Integer>();
      depthMap.put(textNode, list);
    }
    list.add(Integer.valueOf(depth));
  }

  /**
   * The first ReferenceMarker of a compartment gets the passed depth and every later marker gets
   * depth 1. Each child is then handled with its parent's child count as depth. For example, a
   * root with three children records 1 for its own first marker and 3 for each child's first
   * marker.
   */
  private void assignDepths(Compartment compartment, int depth) {
    /*
     * first, the reference elements; only the first one gets the given depth
     */
    for (ListIterator<CodegenElement> it = compartment.elementIterator(); it.hasNext();) {
      CodegenElement element = it.next();
      if (element instanceof ReferenceMarker) {
        TemplateNode node = ((ReferenceMarker) element).getNode();
        recordDepth(node, depth);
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

  @Override
  public void visitNode(TemplateNode node, RenderVisitor renderVisitor) {
    // execute the correct visit method
    super.visitNode(node, renderVisitor);

    /*
     * post-notifications
     */
    if (node.getMatchCount() > 0) {
      // Markers go in just before the last tag the node itself wrote, usually its closing tag, so
      // they stay inside the node's markup. All of them use the same position, so they appear in
      // reverse iteration order.
      int where = findTagStart();
      for (Iterator<Match> it = node.getMatches(); it.hasNext();) {
        String warning = warningMarker(it.next());
        out.insert(where, warning);
      }
    }

    // The position is searched again after the match markers, so this marker lands after them,
    // directly before the closing tag.
    if (warnings.contains(node)) {
      int where = findTagStart();
      String warning = warningMarker(new Match() {
        @Override
        public String getMessage() {
          return "is different";
        }
      });
      out.insert(where, warning);
    }
  }

  public static final String PARSE_PREFIX = "PARSE_";
  public static final String TEMPL_PREFIX = "TEMPL_";

  public static final String A_PREFIX = "A_";
  public static final String TN_PREFIX = "TN_";

  /**
   * Each call takes the next id from expandCount, which starts at 0 for every visitor. That id
   * ties together the link (A_), the inline body (PARSE_), the later expansion (TEMPL_) and the
   * ViewEntry registered under it in the viewer context.
   */
  private ViewEntry addExpandable(String name, String text, TemplateNode node,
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

    ViewEntry viewEntry = new ViewEntry(this);
    viewEntry.setId(id);
    viewEntry.setContent(preBody.toString());
    viewEntry.setNode(node);
    viewerContext.getMatchesByHash().put(id, viewEntry);

    return viewEntry;
  }

  /**
   * Renders the node of an expandable entry into a fresh builder and then puts the original
   * builder back, so the main output is not touched. Expandables found inside still take new ids
   * from the shared counter. The render visitor passed on is null.
   */
  public String renderExpansion(ViewEntry vn) {
    StringBuilder tmp = out;
    StringBuilder expanded = new StringBuilder();
    out = expanded;
    String templId = TEMPL_PREFIX + vn.getId();
    out.append("<div class=\"expanded\" id=\"").append(templId).append("\">\n");

    TemplateNode root = vn.getNode();
    if (root != null) {
        visitNode(root, null);
    }

    out.append("</div>\n");

    out = tmp;

    return expanded.toString();
  }

  /**
   * Returns the index of the last '<' in the builder, or 0 when none occurs after the first
   * character. Callers depend on the visited node having written at least one tag.
   */
  private int findTagStart() {
    int where = out.length() - 1;
    while (where > 0 && out.charAt(where) != '<') {
      where--;
    }
    return where;
  }

  private String warningMarker(Match match) {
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

  private boolean openVisited(TemplateNode node, String type) {
    if (visited.contains(node)) {
      out.append("<span class=\"visited-").append(type).append("\">");
      return true;
    }
    return false;
  }

  private boolean openFailure(TemplateNode node, String type) {
    // Compared by identity, not by equals.
    if ((failureNode != null) && (failureNode == node)) {
      out.append("<span class=\"failure-").append(type).append("\">");
      return true;
    }
    return false;
  }
  
  /**
   * Selection is by hash code, the same value used in the anchors, so any node whose hashCode
   * equals selectedId is highlighted.
   */
  private boolean openSelected(TemplateNode node, String type) {
    if (selectedId == node.hashCode()) {
      out.append("<span class=\"selected-").append(type).append("\">");
      return true;
    }
    return false;
  }

  private boolean inReference;
  /*
   * whether the reference being visited is a method call argument, which gets
   * its own ${...} markup.
   */
  private boolean inArgument;

  @Override
  public void visitTerminal(TextNode textNode, RenderVisitor renderVisitor) {

    // Inside a reference, the enclosing reference has already written the link and span, so a
    // terminal adds neither. The closing tags below are skipped under the same condition and must
    // stay in step with this.
    if (!inReference) {
      out.append("<a href='#").append(textNode.hashCode()).append("' id=\"")
          .append(TN_PREFIX).append(textNode.hashCode()).append("\">");
      
      String type = "terminal";
      if (inStringLiteral) {
        type = "string-" + type;
      }
      
      if (!openSelected(textNode, type)) {
      
	      // In this mode the colour span takes the place of the failure and visited classes, and
	      // only the selection highlight still wins. Either branch opens exactly one span, which
	      // is closed further down.
	      if (markExpensive) {
	        int depth = 1;      
	        String hex;
	
	        List<Integer> list = depthMap.get(textNode);
	        if (list != null) {
	          for (Integer i : list) {
	            depth = Math.max(depth, i.intValue());
	          }
	          // Red intensity grows by 30 per depth level and is capped at FF. Depth 1 gives 1E,
	          // depth 4 gives 78, and depth 9 or more gives FF. Text nodes that never got a depth
	          // stay black.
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

    // Outside a string literal the text is rebuilt from the literal chain. Inside one, the node's
    // single literal is used as is.
    if (!inStringLiteral) {
      for (Literal current = textNode.getFirstLiteral(); current != null; current = current.getNext()) {
        code.append(current.getStringRepresentation());
      }
    } else {
      code.append(textNode.getLiteral());
    }
    
    /*
     * Escape the collected text for HTML.
     */
    String contents = ResultViewer.escapeHtml(code.toString());

    String brClass = "br";
    // Here visited wins over failure, the reverse of the order used for the opening span.
    if (visited.contains(textNode)) {
      brClass = "visited-" + brClass;
    } else if ((failureNode != null) && (failureNode == textNode)) {
      brClass = "failure-" + brClass;
    } 
    
    // wrap <br> macros in special spans
    contents = contents.replaceAll("<br>",
        "<span class=\"" + brClass + "\">&lt;br&gt;<br></span>\n\n");
    out.append(contents);
    if (!inReference) {
      out.append("</span>");
      out.append("</a>");
    }
  }

  @Override
  public void visitExtension(ExtensionNode node, RenderVisitor renderVisitor) {
    String contents = node.getToken().getLiteral();
    addExpandable("[Extension]", contents, node.getContentNode(), false);
  }

  @Override
  public void visitReference(ReferenceNode referenceNode,
      RenderVisitor renderVisitor) {

    // Only the outermost reference writes the link, the span and the closing tags, and only it
    // clears inReference at the end. Receivers nested inside render without markup, while method
    // call arguments set inArgument to get their own ${...}.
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
      // Exactly one opening span is written, chosen in this order: selected, failure, visited,
      // then the plain style. The empty branches only stop the chain.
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
      // Cleared right after use, so the argument's own receivers do not open another ${.
      this.inArgument = false;
    }

    if (referenceNode.getReceiver() != null) {
      TemplateNode target = (TemplateNode) referenceNode.getReceiver();
      // The receiver is rendered first and joined with a dot, giving a.b for receiver a and name
      // b.
      visitNode(target, renderVisitor);
      out.append('.');
    }
    out.append(ResultViewer.escapeHtml(referenceNode.getName()));

    // method call
    if (referenceNode instanceof MethodCallNode) {
      MethodCallNode methodCall = (MethodCallNode) referenceNode;
      out.append('(');
      for (Iterator it = methodCall.getArguments(); it.hasNext();) {
        ArgumentNode argument = (ArgumentNode) it.next();
        // Set again before each argument, because rendering a previous argument may have cleared
        // it.
        this.inArgument = true;
        visitNode((TemplateNode) argument, renderVisitor);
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
      
      inReference = false;
    }
  }

  @Override
  public void visitComment(CommentNode comment, RenderVisitor renderVisitor) {
    out.append("<span class=\"comment\">");
    if (comment.isBlockComment()) {
      out.append("#*");
    } else {
      out.append("##");
    }
    out.append(ResultViewer.escapeHtml(comment.getText()));
    if (comment.isBlockComment()) {
      out.append("*#");
    } else {
      // A line comment ends with a markup line break in place of its newline.
      out.append("<br>");
    }
    out.append("</span>\n");
  }

  @Override
  public void visitIf(IfDirective ifNode, RenderVisitor renderVisitor) {
    out.append("<div class=\"if\">\n");

    // first line
    out.append("<span class=\"statement\">");
    out.append("#if");
    if (ifNode.getMatcher() != null) {
      out.append("<a href='#").append(ifNode.hashCode()).append("' id=\"")
      .append(TN_PREFIX).append(ifNode.hashCode()).append("\">");
      out.append("<b>-with-matcher</b>");
      out.append("</a>");
    }
    out.append("</span>\n");

    out.append("( ");
    visitNode((TemplateNode) ifNode.getCondition(), renderVisitor);
    out.append(" )");
    if (ifNode.isSkipEmptyElse()) {
      out.append(" [skip empty else]");
    }
    out.append("<div class=\"ifblock\">");
    visitNode((TemplateNode) ifNode.getBlock(), renderVisitor);
    out.append("</div>\n");

    // elseif
    for (Iterator<ElseIfNode> it = ifNode.getElseIfs(); it.hasNext();) {
      out.append("<div class=\"else-of-if\">");
      ElseIfNode elseif = it.next();
      visitNode((TemplateNode) elseif, renderVisitor);
      out.append("</div>\n");
    }

    // else
    if (ifNode.getElse() != null) {
      out.append("<div class=\"else-of-if\">");
      visitNode((TemplateNode) ifNode.getElse(), renderVisitor);
      out.append("</div>\n");
    }

    out.append("<span class=\"statement\">");
    out.append("#end");
    out.append("</span>\n");
    out.append("</div>\n");

  }

  @Override
  public void visitElseIf(ElseIfNode elseIfNode, RenderVisitor renderVisitor) {
    // This must run before the condition is rendered, so the condition picks up the visited style.
    if (visited.contains(elseIfNode)) {
      visited.add(elseIfNode.getCondition());
    }

    out.append("<div class=\"elseif\"><span class=\"statement\">");
    out.append("#elseif");
    out.append("</span>\n");

    out.append("( ");
    visitNode((TemplateNode) elseIfNode.getCondition(), renderVisitor);
    out.append(" )");
    out.append("<div class=\"ifblock\">");
    visitNode((TemplateNode) elseIfNode.getBlock(), renderVisitor);
    out.append("</div>\n");
    out.append("</div>\n");
  }

  @Override
  public void visitElse(ElseNode elseNode, RenderVisitor renderVisitor) {
    out.append("<div class=\"else\"><span class=\"statement\">");
    out.append("#else");
    out.append("</span>\n");
    out.append("<div class=\"elseblock\">");
    visitNode((TemplateNode) elseNode.getBlock(), renderVisitor);
    out.append("</div>\n");
    out.append("</div>\n");
  }

  @Override
  public void visitString(StringLiteralNode string, RenderVisitor renderVisitor) {
    if (! inReference) {
      out.append("<span class=\"string\">");
    }
    out.append("\"");
    // Switches terminals to the string styles and to single-literal text until the closing quote.
    this.inStringLiteral = true;
    visitChildren(string, renderVisitor);
    this.inStringLiteral = false;
    out.append("\"");
    if (!inReference) {
      out.append("</span>\n");
    }
  }

  @Override
  public void visitSet(SetDirective set, RenderVisitor renderVisitor) {
    out.append("<div class=\"set\"><span class=\"statement\">");
    out.append("#set");
    out.append("</span>\n");

    out.append("( ");
    // Both sides are marked before either is rendered, so they show the visited style whenever the
    // directive was reached.
    if (visited.contains(set)) {
      visited.add(set.getLeftHandSide());
      visited.add(set.getRightHandSide());
    }
    visitNode((TemplateNode) set.getLeftHandSide(), renderVisitor);
    if (visited.contains(set)) {
      out.append("<span class=\"visited-operator\"> = </span>\n");
    } else {
      out.append(" = ");
    }
    visitNode((TemplateNode) set.getRightHandSide(), renderVisitor);
    out.append(" )");

    BlockNode block = set.getBlock();
    // A missing or empty block gives the single-line form, with no #end.
    if (block != null && block.getChildCount() > 0) {
      out.append("<div class=\"ifblock\">");
      visitNode((TemplateNode) block, renderVisitor);
      out.append("</div>\n");
      out.append("<span class=\"statement\">");
      out.append("#end");
      out.append("</span>\n");
    }
    out.append("</div>\n");

  }

  @Override
  public void visitBlock(BlockNode block, RenderVisitor renderVisitor) {
    visitChildren(block, renderVisitor);
  }

  @Override
  public void visitMacroCall(MacroCallDirective node, RenderVisitor renderVisitor) {
    ChoiceSet macro = node.getMacro();
    String macroName = node.getIdentifier().getName();

    //
    // first line
    //
    StringBuilder mark = new StringBuilder();
    mark.append("<div class=\"directive\">\n<span class=\"statement\">");
    mark.append(macro.hashCode());
    mark.append(" [");
    mark.append(macroName);
    mark.append("]");
    if (node.isNotEmpty()) {
      mark.append("<b>not empty</b>");
    }
    mark.append("</span></div>\n\n");

    StringBuilder name = new StringBuilder();
    name.append("[IncludedRootNode] ");

    ListIterator<ArgumentNode> actualParams = node.getArguments();
    ListIterator<ArgumentNode> formalParams = macro.getParameters();

    // Formal and actual parameters are paired until either list runs out. Extra entries on either
    // side are left out of the label.
    while (formalParams.hasNext() && actualParams.hasNext()) {
      ArgumentNode formal = formalParams.next();
      ArgumentNode actual = actualParams.next();

      name.append(formal.getToken().getLiteral());
      name.append(" = ");
      name.append(actual.getToken().getLiteral());

      if (actualParams.hasNext()) {
        name.append(", ");
      }
    }

    // A count mismatch is only reported on the error stream, and rendering continues.
    if (node.getArgumentCount() != macro.getParameterCount()) {
      String msg =
          String
              .format(
                  "Different size of actual and formal parameters in template '%s' at '%s'.",
                  node.getTemplate().getTemplateName(), macroName);
      System.err.println(msg);
    }

    BlockNode block = macro.getBody();

    // add to viewer
    addExpandable(name.toString(), mark.toString(), block, true);

  }

  public void visitExpression(ExpressionNode node, RenderVisitor renderVisitor) {
    markVisited(node);

    out.append("<span class=\"expression\">");
    visitChildren(node, renderVisitor);
    out.append("</span>\n");
  }

  /**
   * Propagates a visited mark to the direct children only. Callers run this before visiting those
   * children, and each child does the same in turn, so a visited expression marks its whole
   * subtree top-down. An unvisited node changes nothing.
   */
  private void markVisited(TemplateNode node) {
    if (visited.contains(node)) {
      for (int i = 0; i < node.getChildCount(); i++) {
        TemplateNode child = (TemplateNode) node.getChild(i);
        visited.add(child);
      }
      return;
    }
  }

  @Override
  public void visitOr(OrOp node, RenderVisitor renderVisitor) {
    visitBinary(node, "||", renderVisitor);
  }

  private void visitBinary(TemplateNode node, String operator,
      RenderVisitor renderVisitor) {

    markVisited(node);

    String style = "operator";
    if (visited.contains(node)) {
      style = "visited-" + style;
    }

    // With a single child the parentheses are left out.
    boolean unary = (node.getChildCount() == 1);

    if (!unary) {
      out.append("<span class=\"").append(style).append("\">( </span>\n");
    }
    visitNode((TemplateNode) node.getChild(0), renderVisitor);
    out.append("<span class=\"").append(style).append("\"> ");
    out.append(operator);
    out.append(" </span>\n");
    visitNode((TemplateNode) node.getChild(1), renderVisitor);
    // This check runs after two children are written, so the builder already holds partial markup
    // when it throws.
    if (node.getChildCount() > 2) {
      throw new UnsupportedOperationException(
          "binary operator with more than two children");
    }
    if (!unary) {
      out.append("<span class=\"").append(style).append("\">) </span>\n");
    }

  }

  private void visitUnary(TemplateNode node, String operator,
      RenderVisitor renderVisitor) {
    // A node without exactly one child renders nothing at all.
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
    visitNode((TemplateNode) node.getChild(0), renderVisitor);
  }

  @Override
  public void visitAnd(AndOp node, RenderVisitor renderVisitor) {
    visitBinary(node, "&&", renderVisitor);
  }

  @Override
  public void visitEquals(EqualsOp node, RenderVisitor renderVisitor) {
    visitBinary(node, "==", renderVisitor);
  }

  @Override
  public void visitLessThan(LessThanOp node, RenderVisitor renderVisitor) {
    // Operators are appended unescaped, so comparison signs are passed in as entities.
    visitBinary(node, "&lt;", renderVisitor);
  }

  @Override
  public void visitGreaterThan(GreaterThanOp node, RenderVisitor renderVisitor) {
    visitBinary(node, "&gt;", renderVisitor);
  }

  @Override
  public void visitLessEqual(LessEqualOp node, RenderVisitor renderVisitor) {
    visitBinary(node, "&lt;=", renderVisitor);
  }

  @Override
  public void visitGreaterEqual(GreaterEqualOp node, RenderVisitor renderVisitor) {
    visitBinary(node, "&gt;=", renderVisitor);
  }

  @Override
  public void visitAdd(AddOp node, RenderVisitor renderVisitor) {
    visitBinary(node, "+", renderVisitor);
  }

  @Override
  public void visitSubtract(SubtractOp node, RenderVisitor renderVisitor) {
    visitBinary(node, "-", renderVisitor);
  }

  @Override
  public void visitMultiply(MultiplyOp node, RenderVisitor renderVisitor) {
    visitBinary(node, "*", renderVisitor);
  }

  @Override
  public void visitDivide(DivideOp node, RenderVisitor renderVisitor) {
    visitBinary(node, "/", renderVisitor);
  }

  @Override
  public void visitModulo(ModuloOp node, RenderVisitor renderVisitor) {
    visitBinary(node, "%", renderVisitor);
  }

  @Override
  public void visitNot(NotOp node, RenderVisitor renderVisitor) {
    visitUnary(node, "!", renderVisitor);
  }

  @Override
  public void visitNumber(NumberNode node, RenderVisitor renderVisitor) {
    String style = "number";
    if (visited.contains(node)) {
      style = "visited-" + style;
    }

    out.append("<span class=\"").append(style).append("\">");
    out.append(ResultViewer.escapeHtml(node.getToken().getLiteral()));
    out.append("</span>\n");
  }

  @Override
  public void visitIdentifier(IdentifierRef identifierNode, RenderVisitor renderVisitor) {
    String style = "reference";
    if (visited.contains(identifierNode)) {
      style = "visited-" + style;
    }

    out.append("<span class=\"").append(style).append("\">");
    out.append(ResultViewer.escapeHtml(identifierNode.getToken().getLiteral()));
    out.append("</span>\n");
  }

  @Override
  public void visitVariable(VariableRef node, RenderVisitor renderVisitor) {
    String style = "reference";
    if (visited.contains(node)) {
      style = "visited-" + style;
    }

    out.append("<span class=\"").append(style).append("\">");
    out.append(ResultViewer.escapeHtml(node.getToken().getLiteral()));
    out.append("</span>\n");
  }

  @Override
  public void visitBoolean(BooleanLiteralNode boolNode, RenderVisitor renderVisitor) {
    out.append("<span class=\"boolean\">");
    out.append(ResultViewer.escapeHtml(String.valueOf(boolNode.isValue())));
    out.append("</span>\n");
  }

  @Override
  public void visitUnaryNode(UnaryNode node, RenderVisitor renderVisitor) {
    visitChildren(node, renderVisitor);
  }

  public void visitList(ListNode list, RenderVisitor renderVisitor) {
    out.append("<span class=\"terminal\">");
    out.append("[");
    for (ListIterator it = list.children(); it.hasNext();) {
      visitNode((TemplateNode) it.next(), renderVisitor);
      if (it.hasNext()) {
        out.append(", ");
      }
    }
    out.append("]");
    out.append("</span>\n");
  }

  @Override
  public void visitLineComment(LineCommentNode node, RenderVisitor renderVisitor) {
    visitComment(node, renderVisitor);
  }

  @Override
  public void visitBlockComment(BlockCommentNode node, RenderVisitor renderVisitor) {
    visitComment(node, renderVisitor);
  }

  @Override
  public void visitForEach(ForEachDirective foreach, RenderVisitor v) {
    out.append("<div class=\"directive\">\n");
    out.append("<span class=\"statement\">");
    out.append("#foreach");
    out.append("</span>\n");

    out.append("( ");
    visitNode((TemplateNode) foreach.getVariable(), v);
    out.append(" in ");
    visitNode((TemplateNode) foreach.getCollection(), v);
    StringLiteralNode separator = foreach.getSeparator();
    if (separator != null) {
      out.append(", SEPARATOR=");
      visitNode((TemplateNode) separator, v);
    }
    ReferenceNode iterator = foreach.getIterator();
    if (iterator != null) {
      out.append(", ITERATOR=");
      visitNode((TemplateNode) iterator, v);
    }
    out.append(" )");

    out.append("<div class=\"directive-block\">");
    visitNode((TemplateNode) foreach.getBlock(), v);
    out.append("</div>\n");

    out.append("<span class=\"statement\">");
    out.append("#end");
    out.append("</span>\n");
    out.append("</div>\n\n");

  }

  @Override
  public void visitNumberLiteral(NumberLiteralNode node, RenderVisitor renderVisitor) {
    String style = "number";
    if (visited.contains(node)) {
      style = "visited-" + style;
    }

    out.append("<span class=\"").append(style).append("\">");
    out.append(ResultViewer.escapeHtml(node.getToken().getLiteral()));
    out.append("</span>\n");
  }

  @Override
  public void visitParse(ParseDirective node, RenderVisitor renderVisitor) {
    if (!node.isExecuted()) {
      System.err.println("FIXME invoke ParseDirectiveExecutor!");
    }

    // The header is rendered into a separate buffer, so it becomes the body text of the expandable
    // instead of being written inline.
    StringBuilder tmp = out;
    StringBuilder buf = new StringBuilder();
    out = buf;

    out.append("<div class=\"directive\">\n");
    out.append("<span class=\"statement\">");
    out.append("#parse");
    out.append("</span>\n");

    out.append("( ");
    visitNode((TemplateNode) node.getArgument(), renderVisitor);
    out.append(" )");

    out.append("</div>\n\n");

    out = tmp;

    addExpandable("[ParseDirective]", buf.toString(), node.getParsedNode(), true);
  }

  @Override
  public void visitStop(StopDirective stop, RenderVisitor v) {
    out.append("<div class=\"directive\">\n");
    out.append("<span class=\"statement\">");
    out.append("#stop");
    out.append("</span>\n");
    out.append("</div>\n\n");
  }

  @Override
  public void visitRawComment(RawCommentNode raw, RenderVisitor v) {
    visitComment(raw, v);
  }

  @Override
  public void visitFile(FileDirective file, RenderVisitor v) {
    out.append("<div class=\"directive\">\n");
    out.append("<span class=\"statement\">");
    out.append("#file");
    out.append("</span>\n");
    out.append("( ");
    visitNode((TemplateNode) file.getArgument(), v);
    out.append(" )");
    out.append("<div class=\"ifblock\">");
    visitNode((TemplateNode) file.getBody(), v);
    out.append("</div>\n");
    out.append("<span class=\"statement\">");
    out.append("#end");
    out.append("</span>\n");
    out.append("</div>\n");
  }

  @Override
  public void visitInspector(InspectorNode inspector, RenderVisitor v) {
    out.append("<div class=\"directive\"><span class=\"statement\">");
    out.append("#Inspector: ");
    out.append(inspector.getInspector().toString());
    out.append("</span></div>");
  }

  @Override
  public void visitUnsupported(UnsupportedNode unsupported, RenderVisitor v) {
    // Any unsupported node aborts the whole rendering.
    throw new UnsupportedOperationException();
  }

}
