package com.velmetia.repair.strategy;

import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.ast.Block2;
import com.velmetia.ast.ConventionRule;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.builder.TemplateBuilder;
import com.velmetia.obf.cfg.ParseResult;
import com.velmetia.obf.constraints.LoggerRegistry;
import com.velmetia.obf.action.TemplateAction;
import com.velmetia.obf.frontend.ResultContainer;
import com.velmetia.obf.frontend.ResultNode;
import com.velmetia.obf.tree.Element2;

import java.util.LinkedList;
import java.util.List;

/**
 * This class provides simple methods for adding and removing constraints of a certain type on the template.
 * Additionally, it can create solutions which can be shown to the user.
 */
public abstract class ConstraintStrategy {

  //------------------------------------------------------------------------------------------------------------------
  //  core methods
  //------------------------------------------------------------------------------------------------------------------

  /**
   * Adds the constraint to the template.
   *
   * @param result The result to add a constraint for.
   *
   * @return <code>true</code> if the constraint could be applied, <code>false</code> if this constraint is not
   *         compatible with the given result.
   */
  public boolean addConstraint(final ResultNode result) {
    // The base operations all throw; a strategy that does not override one throws
    // UnsupportedOperationException when it is called.
    throw new UnsupportedOperationException();
  }

  /**
   * Removes a constraint from the template.
   *
   * @param result The result to remove a constraint from.
   */
  public void removeConstraint(final ResultNode result) {
    throw new UnsupportedOperationException();
  }

  /**
   * Creates a list of TemplateElements that can be used to either generate a new template or open a
   * GUI for a given template.
   *
   * @param container The container to search for a matching node
   * @param result    The result that includes the symbols to be added.
   *
   * @return A list of Elements that can be used to generate a new template.
   */
  public List<TemplateAction> createSolutions(final ResultContainer container, final ResultNode result) {
    throw new UnsupportedOperationException();
  }

  //------------------------------------------------------------------------------------------------------------------
  //  helper methods
  //------------------------------------------------------------------------------------------------------------------

  /**
   * Creates a variable assignment and configures it by using the given key into the convention.
   *
   * @param key      The key used to through the convention
   * @param cvn      The Convention holding the constraint.
   * @param appendix Defines if the ":=" or the "+=" operator is set.
   *
   * @return The convention rule containing the variable
   */
  public static ConventionRule createAssignment(final String key, final Convention cvn, boolean appendix) {
    // The key is stored as the suffix and the operator as the prefix: appendix true gives "+=",
    // false gives ":=".
    ConventionRule con = new ConventionRule();
    con.setSuffix(key);
    if (appendix) {
      con.setPrefix("+=");
    } else {
      con.setPrefix(":=");
    }
    con.setConvention(cvn);
    return con;
  }

  /**
   * Creates a variable with the given name.
   *
   * @param key The key used through the convention
   *
   * @return The variable reference.
   */
  public static Variable createLiteral(final String key) {
    Variable ret = new Variable();
    ret.setName(key);
    return ret;
  }

  /**
   * Wraps the given term into an if statement whose condition is built from the given constraint.
   *
   * @param finding       The term to be wrapped
   * @param fixConstraint The expression to be used as a condition
   *
   * @return The if statement holding the term and the condition.
   */
  public static TreeNode wrapInExpression(TermWrapper finding, final String fixConstraint) {
    // The condition is parsed from the constraint text with TemplateBuilder.
    final IfStatement ifStatement = new IfStatement();

    ifStatement.setTerm(finding);
    final Block2 expression = new Block2();
    ifStatement.setCondition(expression);
    expression.addChild(TemplateBuilder.build(fixConstraint, null, null));

    // The term is added before the condition in child order, while its previous-sibling link
    // points at the condition block. Keep both in step when reordering.
    finding.setPreviousSibling(expression);

    ifStatement.addChild(finding);
    ifStatement.addChild(expression);
    return ifStatement;
  }

  /**
   * Finds the result node in the given container matching the given result node. No match is searched yet;
   * an error is logged and <code>null</code> is returned.
   *
   * @param container The container to search in.
   * @param result    The result node to find a correspondent for.
   *
   * @return The correspondent, or <code>null</code> if there is none.
   */
  protected ResultNode findMatchingResult(final ResultContainer container, final ResultNode result) {
    // No search is made; this always logs and returns null. The fix strategies here then return
    // null from createSolutions.
    LoggerRegistry.getInstance().error(getClass(), "Did not find ResultNode for the given template and " +
        "source code that is a complete match");
    return null;
  }

  /**
   * Collects a number of templates nodes for the given (fixed) result node, starting from the first
   * entry whose symbol is the given node.
   *
   * @param result    The result entry the first template node will be collected from.
   * @param canonical The node used to find the first matching entry
   * @param limit     The maximum number of nodes to retrieve
   *
   * @return The list of templates (TerminalElement, LiteralElement), which are associated
   *         with the given result.
   */
  protected List<Element2> collectTemplateNodes(final ResultNode result, final TreeNode canonical, final int
      limit) {
    // Collection starts at the first entry whose symbol is the very same object as canonical
    // (identity, not equals). It keeps that entry and at most limit - 1 more. For example, entries
    // a, b, C, d, e, f with canonical C and limit 3 give C, d, e.
    List<Element2> nodes = new LinkedList<Element2>();
    boolean began = false;
    int counter = 0;

    List<Element2> e = ParseResult.collectEntriesOf(result);

    for (Element2 entry : e) {
      if (!began && entry.getSymbol() == canonical) {
        began = true;
      }

      if (began && counter < limit) {
        nodes.add(entry);
        counter++;
      }
    }

    // No matching entry, or a limit of 0 or less, leaves the list empty and logs an error.
    if (nodes.size() == 0) {
      LoggerRegistry.getInstance().error(getClass(), "Did not find TemplateNode for the given solution node in the " +
          "given result.");
    }

    return nodes;
  }
}
