package com.velmetia.obf.template2;

import com.velmetia.ast.Assignment;
import com.velmetia.ast.Binding;
import com.velmetia.ast.Block2;
import com.velmetia.ast.BooleanLiteral;
import com.velmetia.ast.ChainExpression;
import com.velmetia.ast.Composite;
import com.velmetia.ast.Conjunction;
import com.velmetia.ast.ConventionRule;
import com.velmetia.ast.DefaultNode;
import com.velmetia.ast.DelimiterInstruction;
import com.velmetia.ast.EnumLiteralValue;
import com.velmetia.ast.EqualsOperator;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.ExpressionStatement;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.IntRange;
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
import com.velmetia.ast.NullLiteral;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.ast.Or;
import com.velmetia.ast.PairNode;
import com.velmetia.ast.PathSeparator;
import com.velmetia.ast.Plus;
import com.velmetia.ast.Reference;
import com.velmetia.ast.SeparatorNode;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.TextLiteral;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.TypeOfNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.ast.Template;
import com.velmetia.obf.visitor.DispatchingVisitor;
import com.velmetia.obf.visitor.Visitable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Visitor for tree structures, renders contents to the corresponding subset of the Velocity
 * language.
 *
 */
public class VelocityRenderer extends DispatchingVisitor<Visitable>
{
	/**
	 * Output line endings follow the platform running the export.
	 */
	private static final String NEWLINE = System.getProperty("line.separator");

	private StringBuilder buffer;

	private final NodeNameRegistry nameRegistry;

	private final Map<Template, StringBuilder> buffersByTemplate;

	public VelocityRenderer(final NodeNameRegistry nameRegistry)
	{
		// Without a registry, names fall back to variable names, literal text or toString.
		this.nameRegistry = (nameRegistry == null) ? new NodeNameRegistry() : nameRegistry;
		buffersByTemplate = new LinkedHashMap<Template, StringBuilder>();
	}

	@Override
	public void visit(final TreeNode currentNode, final Visitable ctx)
	{
		// Ensure buffer assignment
		if (buffer == null)
		{
			// Set only on the first visited node and never reset, so all output of this renderer
			// lands in one buffer, keyed by that node's findLanguage result.
			buffer = new StringBuilder();
			final Template template = currentNode.findLanguage();
			buffersByTemplate.put(template, buffer);
		}

		// Check for special case
		if (currentNode instanceof Binding)
		{
			// Bindings are rendered here and never reach super.visitNode; this form writes no
			// trailing newline.
			final Binding command = (Binding) currentNode;
			buffer.append("#parse(");
			visit((TreeNode) command.getFirst(), ctx);
			buffer.append(")");
			// The second element is passed on but produces no output.
			this.visitParseArgument(command.getSecond());
		}
		else
		{
			// note: Delegate all non-special cases
			super.visit(currentNode, ctx);
		}
	}

	private void visitParseArgument(final TreeNode argument)
	{
		// note: Intentionally empty
	}

	@Override
	public void visit(final Reference reference, final Visitable ctx)
	{
		// note: Simply visit children
		this.visitChildren(reference, ctx);
	}

	@Override
	public void visit(final MacroInvocation body, final Visitable ctx)
	{
		// note: Simply visit children
		this.visitChildren(body, ctx);
	}

	@Override
	public void visit(final TextLiteral comment, final Visitable ctx)
	{
		// note: Start block comment
		if (comment.isFlag())
		{
			// A flagged comment becomes a block "#*text*#"; otherwise it becomes a line "##text"
			// ended by a newline.
			buffer.append("#*");
		}
		else
		{
			buffer.append("##");
		}

		// note: Write content
		buffer.append(this.nameRegistry.nameOf(comment));

		// note: Terminate "comment"
		if (comment.isFlag())
		{
			buffer.append("*#");
		}
		else
		{
			buffer.append(NEWLINE);
		}
	}

	/**
	 * The literal's stored text is copied unchanged.
	 */
	@Override
	public void visit(final NullLiteral literal, final Visitable ctx)
	{
		// note: Simply redeliver
		buffer.append(literal.getCache().getLiteral());
	}

	@Override
	public void visit(final Composite literal, final Visitable ctx)
	{
		// note: Simply redeliver
		buffer.append(literal.getCache().getLiteral());
	}

	@Override
	public void visit(final NumberLiteral literal, final Visitable ctx)
	{
		// note: Simply redeliver
		buffer.append(literal.getCache().getLiteral());
	}

	@Override
	public void visit(final EnumLiteralValue literal, final Visitable ctx)
	{
		// note: Simply redeliver
		buffer.append(literal.getCache().getLiteral());
	}

	@Override
	public void visit(final StringValueNode quoted, final Visitable ctx)
	{
		// note: Copy opening and ending marks
		buffer.append("\"");
		// Children are written between the quotes without escaping.
		this.visitChildren(quoted, ctx);
		buffer.append("\"");
	}

	@Override
	public void visit(final Block2 block, final Visitable ctx)
	{
		// note: Simply visit children
		this.visitChildren(block, ctx);
	}

	@Override
	public void visit(final Method methodCall, final Visitable ctx)
	{
		// note: Render the receiver
		final Expressible parent = methodCall.getReceiver();
		// The receiver must leave a closing brace as the last character, which is dropped below so
		// the call joins the reference. Receiver "$!{user}" and name "getName" give
		// "$!{user.getName()}". With no receiver, a quiet reference "$!{" is opened instead.
		if (parent != null)
		{
			this.visit((TreeNode) parent, ctx);

			// note: Remove dangling '}'
			buffer.deleteCharAt(buffer.length() - 1);
			buffer.append(".");
		}
		else
		{
			buffer.append("$!{");
		}

		// note: Store function name and open parameter gate
		buffer.append(this.nameRegistry.nameOf(methodCall));
		buffer.append("(");

		// note: Iterate all parameters and paste them into the gate
		final Iterator<Expressible> iterator = methodCall.parameterIterator();
		while (iterator.hasNext())
		{
			final Expressible param = iterator.next();
			this.visit((TreeNode) param, ctx);
			// Parameters are separated by a bare comma, without a space.
			if (iterator.hasNext())
			{
				buffer.append(",");
			}
		}

		// note: Close gate again and re-append dangling curly
		buffer.append(")");
		buffer.append("}");
	}

	@Override
	public void visit(final Variable variable, final Visitable ctx)
	{
		// note: Hook in reference holder
		final Expressible parent = variable.getReceiver();
		// A chained variable extends the parent's reference: "$!{a}" loses its brace and becomes
		// "$!{a.b}".
		if (parent != null)
		{
			this.visit((TreeNode) parent, ctx);
			// note: Shift out the dangling '}', otherwise things will get confusing
			buffer.deleteCharAt(buffer.length() - 1);
			buffer.append(".");
		}
		else
		{
			// This is a quiet reference: Velocity renders nothing, not the reference text, when
			// the value is null.
			buffer.append("$!{");
		}

		// note: Load the local name
		final String localName = this.nameRegistry.nameOf(variable);
		buffer.append(localName);
		buffer.append("}");
	}

	@Override
	public void visit(final BooleanLiteral literal, final Visitable ctx)
	{
		// note: Store simple boolean literal
		if (literal.isValue())
		{
			buffer.append("true");
		}
		else
		{
			buffer.append("false");
		}
	}

	@Override
	public void visit(final TextNode textNode, final Visitable ctx)
	{
		// note: Store the mapped literal or the original text
		buffer.append(this.nameRegistry.textOf(textNode));
	}

	@Override
	public void visit(final IfStatement directive, final Visitable ctx)
	{
		// note: Start the condition
		buffer.append("#if( ");
		// Child 0 is the condition, child 1 the then-branch, and children from 2 on the else and
		// elseif parts; one #end closes them all.
		this.visit(directive.getChildAt(0), ctx);
		buffer.append(" )");
		buffer.append(NEWLINE);

		// note: Then code
		this.visit(directive.getChildAt(1), ctx);

		// note: Add the 'else' blocks
		final Iterator<TreeNode> elseParts = directive.childIteratorAt(2);
		while (elseParts.hasNext())
		{
			final TreeNode next = elseParts.next();
			this.visit(next, ctx);
		}

		// note: Finish the if/else switch
		buffer.append("#end");
		buffer.append(NEWLINE);
	}

	/**
	 * Else and else-if parts write no #end of their own; the enclosing visitIf closes the whole
	 * chain.
	 */
	@Override
	public void visit(final LinkedPair directive, final Visitable ctx)
	{
		// note: Check the directive
		if (directive.getChildCount() != 1)
		{
			// Each arity check throws a RuntimeException without a message when the child count
			// differs.
			throw new RuntimeException();
		}

		// note: Open else block
		buffer.append("#else");
		buffer.append(NEWLINE);

		// Store dataLiteral
		this.visit(directive.getChildAt(0), ctx);
	}

	@Override
	public void visit(final PairNode directive, final Visitable ctx)
	{
		// note: Check the directive
		if (directive.getChildCount() != 2)
		{
			throw new RuntimeException();
		}

		// note: Open else if block
		buffer.append("#elseif( ");
		this.visit(directive.getChildAt(0), ctx);
		buffer.append(" )");
		buffer.append(NEWLINE);

		// note: Store dataLiteral
		this.visit(directive.getChildAt(1), ctx);
	}

	@Override
	public void visit(final Assignment directive, final Visitable ctx)
	{
		// note: Check the directive
		if (directive.getChildCount() != 2)
		{
			throw new RuntimeException();
		}

		// note: Open the gate
		buffer.append("#set( ");

		this.visit(directive.getChildAt(0), ctx);

		buffer.append(" = ");

		this.visit(directive.getChildAt(1), ctx);

		// note: Close the gate
		buffer.append(" )");
		buffer.append(NEWLINE);
	}

	@Override
	public void visit(final TermWrapper directive, final Visitable ctx)
	{
		// note: Check the directive
		if (directive.getChildCount() != 1)
		{
			// Parentheses are dropped here because every operator below wraps itself in "( ... )".
			throw new RuntimeException();
		}

		// note: Store condition, ignoring brackets
		this.visit(directive.getChildAt(0), ctx);
	}

	/**
	 * Every binary operator renders as "( left op right )", so the tree's grouping survives
	 * whatever Velocity's precedence. Plus(a, Multiply(b, c)) gives "( a + ( b * c ) )".
	 */
	@Override
	public void visit(final Or directive, final Visitable ctx)
	{
		// note: Check the directive
		if (directive.getChildCount() != 2)
		{
			throw new RuntimeException();
		}

		// note: Store condition
		buffer.append("( ");
		this.visit(directive.getChildAt(0), ctx);
		buffer.append(" || ");
		this.visit(directive.getChildAt(1), ctx);
		buffer.append(" )");
	}

	@Override
	public void visit(final Conjunction directive, final Visitable ctx)
	{
		// note: Check the directive
		if (directive.getChildCount() != 2)
		{
			throw new RuntimeException();
		}

		// note: Store condition
		buffer.append("( ");
		this.visit(directive.getChildAt(0), ctx);
		buffer.append(" && ");
		this.visit(directive.getChildAt(1), ctx);
		buffer.append(" )");
	}

	@Override
	public void visit(final EqualsOperator directive, final Visitable ctx)
	{
		// note: Check the directive
		if (directive.getChildCount() != 2)
		{
			throw new RuntimeException();
		}

		// note: Store condition
		buffer.append("( ");
		this.visit(directive.getChildAt(0), ctx);
		buffer.append(" == ");
		this.visit(directive.getChildAt(1), ctx);
		buffer.append(" )");
	}

	@Override
	public void visit(final LessCondition directive, final Visitable ctx)
	{
		// note: Check the directive
		if (directive.getChildCount() != 2)
		{
			throw new RuntimeException();
		}

		// note: Store condition
		buffer.append("( ");
		this.visit(directive.getChildAt(0), ctx);
		buffer.append(" < ");
		this.visit(directive.getChildAt(1), ctx);
		buffer.append(" )");
	}

	@Override
	public void visit(final MoreOperator directive, final Visitable ctx)
	{
		// note: Check the directive
		if (directive.getChildCount() != 2)
		{
			throw new RuntimeException();
		}

		// note: Store condition
		buffer.append("( ");
		this.visit(directive.getChildAt(0), ctx);
		buffer.append(" > ");
		this.visit(directive.getChildAt(1), ctx);
		buffer.append(" )");
	}

	@Override
	public void visit(final LessEqualsCondition directive, final Visitable ctx)
	{
		// note: Check the directive
		if (directive.getChildCount() != 2)
		{
			throw new RuntimeException();
		}

		// note: Store condition
		buffer.append("( ");
		this.visit(directive.getChildAt(0), ctx);
		buffer.append(" <= ");
		this.visit(directive.getChildAt(1), ctx);
		buffer.append(" )");
	}

	@Override
	public void visit(final MoreEqualsOperator directive, final Visitable ctx)
	{
		// note: Check the directive
		if (directive.getChildCount() != 2)
		{
			throw new RuntimeException();
		}

		// note: Store condition
		buffer.append("( ");
		this.visit(directive.getChildAt(0), ctx);
		buffer.append(" >= ");
		this.visit(directive.getChildAt(1), ctx);
		buffer.append(" )");
	}

	@Override
	public void visit(final Plus directive, final Visitable ctx)
	{
		// note: Check the directive
		if (directive.getChildCount() != 2)
		{
			throw new RuntimeException();
		}

		// note: Store condition
		buffer.append("( ");
		this.visit(directive.getChildAt(0), ctx);
		buffer.append(" + ");
		this.visit(directive.getChildAt(1), ctx);
		buffer.append(" )");
	}

	@Override
	public void visit(final SeparatorNode directive, final Visitable ctx)
	{
		// note: Check the directive
		if (directive.getChildCount() != 2)
		{
			throw new RuntimeException();
		}

		// note: Store condition
		buffer.append("( ");
		this.visit(directive.getChildAt(0), ctx);
		buffer.append(" - ");
		this.visit(directive.getChildAt(1), ctx);
		buffer.append(" )");
	}

	@Override
	public void visit(final Multiply directive, final Visitable ctx)
	{
		// note: Check the directive
		if (directive.getChildCount() != 2)
		{
			throw new RuntimeException();
		}

		// note: Store condition
		buffer.append("( ");
		this.visit(directive.getChildAt(0), ctx);
		buffer.append(" * ");
		this.visit(directive.getChildAt(1), ctx);
		buffer.append(" )");
	}

	@Override
	public void visit(final PathSeparator directive, final Visitable ctx)
	{
		// note: Check the directive
		if (directive.getChildCount() != 2)
		{
			throw new RuntimeException();
		}

		// note: Store condition
		buffer.append("( ");
		this.visit(directive.getChildAt(0), ctx);
		buffer.append(" / ");
		this.visit(directive.getChildAt(1), ctx);
		buffer.append(" )");
	}

	@Override
	public void visit(final Modulo directive, final Visitable ctx)
	{
		// note: Check the directive
		if (directive.getChildCount() != 2)
		{
			throw new RuntimeException();
		}

		// note: Store condition
		buffer.append("( ");
		this.visit(directive.getChildAt(0), ctx);
		buffer.append(" % ");
		this.visit(directive.getChildAt(1), ctx);
		buffer.append(" )");
	}

	@Override
	public void visit(final Not directive, final Visitable ctx)
	{
		// note: Check the directive
		if (directive.getChildCount() != 1)
		{
			throw new RuntimeException();
		}

		// note: Store condition
		buffer.append("!( ");
		this.visit(directive.getChildAt(0), ctx);
		buffer.append(" )");
	}

	/**
	 * The live map is returned, so callers see and can change the renderer's buffers.
	 */
	public Map<Template, StringBuilder> getBuffers()
	{
		return this.buffersByTemplate;
	}

	/**
	 * Produces no output, so such nodes are dropped from the exported template.
	 */
	@Override
	public void visit(final ConventionRule null_comment, final Visitable ctx)
	{
		// note: Do nothing
	}

	@Override
	public void visit(final DelimiterInstruction iteration, final Visitable ctx)
	{
		// note: Do nothing
	}

	@Override
	public void visit(final Loop iteration, final Visitable ctx)
	{
		// note: Open loop
		buffer.append("#foreach( ");
		this.visit((TreeNode) iteration.getHead(), ctx);
		buffer.append(" in ");
		this.visit((TreeNode) iteration.getGraph(), ctx);
		buffer.append(" )");
		buffer.append(NEWLINE);

		// note: Parse body
		this.visit((TreeNode) iteration.getInfo(), ctx);

		// note: Close loop
		buffer.append("#end");
		buffer.append(NEWLINE);
	}

	@Override
	public void visit(final IntRange range, final Visitable ctx)
	{
		// note: Do nothing
	}

	@Override
	public void visit(final Binding binding, final Visitable ctx)
	{
		// note: Open parser directive
		buffer.append("#parse(");

		// note: Render the children of the first kid
		this.visitChildren(binding.getFirst(), ctx);
		// Unlike the Binding branch in visitNode, only the first element's children are rendered,
		// and a newline follows.
		buffer.append(")");
		buffer.append(NEWLINE);
	}

	@Override
	public void visit(final DefaultNode node, final Visitable ctx)
	{
		// note: Do nothing
	}

	@Override
	public void visit(final TypeOfNode comment, final Visitable ctx)
	{
		// note: Render simple stuff
		buffer.append("##");
		// The text is copied raw; a line break inside it would end the Velocity comment early.
		buffer.append(comment.getText());
		buffer.append(NEWLINE);
	}

	@Override
	public void visit(final ChainExpression directive, final Visitable ctx)
	{
		// note: Not supported
		throw new UnsupportedOperationException();
	}

	@Override
	public void visit(final ExpressionStatement state, final Visitable ctx)
	{
		// note: Do nothing
	}
}
