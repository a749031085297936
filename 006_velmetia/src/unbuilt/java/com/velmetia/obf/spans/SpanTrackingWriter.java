package com.velmetia.obf.spans;

import com.velmetia.obf.ast.Scope;
import com.velmetia.obf.ast.Conditional;
import com.velmetia.obf.ast.TextNode;
import com.velmetia.obf.ast.MethodCall;
import com.velmetia.obf.ast.RawTextNode;
import com.velmetia.obf.ast.Constant;
import com.velmetia.obf.ast.ArrayNode;
import com.velmetia.obf.ast.IncludeNode;
import com.velmetia.obf.ast.FactoryNode;
import com.velmetia.obf.ast.LiteralNode;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Literal;
import com.velmetia.obf.ast.ClassConventionNode;
import com.velmetia.obf.ast.Variable;
import com.velmetia.obf.ast.SetDirective;
import com.velmetia.obf.ast.BinaryExpression;
import com.velmetia.obf.ast.Rule;
import com.velmetia.obf.ast.BooleanLiteral;
import com.velmetia.obf.ast.TextLiteral;
import com.velmetia.obf.ast.OperationNode;
import com.velmetia.obf.ast.Delimiter;
import com.velmetia.obf.ast.Assignment3;
import com.velmetia.obf.ast.Condition;
import com.velmetia.obf.ast.Expressible;
import com.velmetia.obf.ast.ExpressionWrapper;
import com.velmetia.obf.visitor.TreeVisitor;
import com.velmetia.obf.visitor.Visitable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the tree back out as template text and records, for every node it renders, a span giving
 * its start in the full output and its length.
 */
public class SpanTrackingWriter extends TreeVisitor<Visitable> implements RenderFlags{
	
	private StringBuilder stringBuilder;
	private Map<Node, SourceSpan> spansByNode;
	private Map<SourceSpan, Node> nodesBySpan;
	/**
	 * Absolute position in the final output where the next text will land; each visit leaves it
	 * just past what it wrote.
	 */
	private int offset;
	
	public SpanTrackingWriter() {
		offset = 0;
		stringBuilder = new StringBuilder();
		spansByNode = new LinkedHashMap<Node, SourceSpan>();
		nodesBySpan = new LinkedHashMap<SourceSpan, Node>();
	}

	/**
	 * Returns the live builder, not a copy; after a full visit it holds the rendered text.
	 */
	public StringBuilder getStringBuilder() {
		return stringBuilder;
	}

	/**
	 * Length is read from currentSb when this is called, so call it only once the node's text is
	 * complete. Recording the same node again replaces its entry in spansByNode.
	 */
	private void recordSpan(Node node, StringBuilder currentSb, int offset) {
		SourceSpan span = new SourceSpan(offset, currentSb.length(), node);
		spansByNode.put(node, span);
		nodesBySpan.put(span, node);
	}
	
	/**
	 * Children that are not Nodes write nothing and get no span.
	 */
	private void visitChild(Expressible child, Visitable o) {
		
		if (child instanceof Node) {
			visit((Node) child, o);
		}
	}
	
	@Override
	public void visit(BinaryExpression binaryExpression, Visitable o) {
		StringBuilder currentSb = new StringBuilder();
		int offset = this.offset;
		this.offset += currentSb.length();
		// Swap in a fresh builder so each child's text is captured alone and can be placed inside
		// this node's text; the parent builder is restored at the end.
		StringBuilder parentSb = stringBuilder;
		stringBuilder = new StringBuilder();
		this.offset = offset + currentSb.length();
		visitChild(binaryExpression.getLeft(), o);
		currentSb.append(stringBuilder);
		currentSb.append(binaryExpression.getOperator());
		stringBuilder = new StringBuilder();
		// The right operand starts after the left text and the operator: a left "a" and operator
		// "+" put it at offset + 2.
		this.offset = offset + currentSb.length();
		
		visitChild(binaryExpression.getRight(), o);
		currentSb.append(stringBuilder);
		this.offset = offset + currentSb.length();
		recordSpan(binaryExpression, currentSb, offset);
		// append returns the same builder, so this restores the parent with the expression added.
		stringBuilder = parentSb.append(currentSb);
	}
	
	@Override
	public void visit(Literal literal, Visitable o) {
		StringBuilder currentSb = new StringBuilder();
		currentSb.append(literal.getLiteral());
		// Leaves record their span at the current offset, then advance it by their own length.
		recordSpan(literal, currentSb, offset);
		offset += currentSb.length();
		stringBuilder.append(currentSb);
	}

	@Override
	public void visit(ClassConventionNode node, Visitable o) {
		StringBuilder currentSb = new StringBuilder();
		currentSb.append("##");
		currentSb.append(node.getText());
		currentSb.append("\n");
		recordSpan(node, currentSb, offset);
		offset += currentSb.length();
		stringBuilder.append(currentSb);
	}
	
	@Override
	public void visit(TextLiteral textNode, Visitable o) {

		StringBuilder currentSb = new StringBuilder();
		
		// Single-line comments end at the newline they carry; "##abc" plus newline takes 6
		// characters.
		if (!textNode.isMultiLine()) {
			currentSb.append("##");
			currentSb.append(textNode.getText());
			currentSb.append("\n");
		} else {
			currentSb.append("#*");
			currentSb.append(textNode.getText());
			currentSb.append("*#");
		}
		
		recordSpan(textNode, currentSb, offset);
		stringBuilder.append(currentSb);
		// Advance before handing on to the base visitor, so anything it walks starts after this
		// text.
		offset += currentSb.length();
		super.visit(textNode, o);
	}
	
	@Override
	public void visit(OperationNode node, Visitable o) {
		StringBuilder currentSb = new StringBuilder();
		currentSb.append("##");
		currentSb.append(node.getText());
		currentSb.append("\n");
		recordSpan(node, currentSb, offset);
		stringBuilder.append(currentSb);
		offset += currentSb.length();
		super.visit(node, o);
	}
	
	@Override
	public void visit(Conditional conditional, Visitable o) {

		int offset = this.offset;
		StringBuilder currentSb = new StringBuilder();
		
		currentSb.append("#if(");
		StringBuilder parentSb = stringBuilder;
		stringBuilder = new StringBuilder();
		// The condition starts 4 characters in, after "#if(".
		this.offset += currentSb.length();
		visit((Node) conditional.getCondition(), o);
		
		currentSb.append(stringBuilder);
		stringBuilder = new StringBuilder();
		currentSb.append(")");
		currentSb.append("\n");
		
		int firstClause = currentSb.length();
		this.offset = offset + firstClause;
		// children after the condition form the body
		Iterator children = conditional.childIterator(1);
		
		// Body children share one builder and append in turn, so each starts where the previous
		// one left this.offset.
		while(children.hasNext()) {
			visit((Node) children.next(), o);
		}
		
		currentSb.append(stringBuilder);
		currentSb.append("#end");
		currentSb.append("\n");
		
		int secondClause = currentSb.length() - firstClause;
		this.offset = offset + firstClause + secondClause;
		recordSpan(conditional, currentSb, offset);
		
		stringBuilder = parentSb;
		stringBuilder.append(currentSb);
	}
	
	@Override
	public void visit(Variable variable, Visitable o) {

		StringBuilder currentSb = new StringBuilder();
		Expressible parentNode = variable.getParentNode();
		
		if (parentNode != null) {
			int start = offset;
			StringBuilder parentSb = stringBuilder;
			stringBuilder = new StringBuilder();
			visit((Node) parentNode, o);
			currentSb.append(stringBuilder);
			stringBuilder = parentSb;
			offset = start;
			currentSb.deleteCharAt(currentSb.length() - 1);
			currentSb.append(".");
		} else {
			currentSb.append("$!{");
		}
		
		currentSb.append(variable.getName());
		currentSb.append("}");
		recordSpan(variable, currentSb, offset);
		offset += currentSb.length();
		stringBuilder.append(currentSb);
	}
	
	@Override
	public void visit(MethodCall methodCall, Visitable o) {

		StringBuilder currentSb = new StringBuilder();
		Expressible parentNode = methodCall.getParentNode();
		
		if (parentNode != null) {
			StringBuilder parentSb = stringBuilder;
			stringBuilder = new StringBuilder();
			visit((Node) parentNode, o);
			currentSb.append(stringBuilder);
			stringBuilder = parentSb;
			currentSb.deleteCharAt(currentSb.length() - 1);
			currentSb.append(".");
		} else {
			currentSb.append("$!{");
		}
		
		currentSb.append(methodCall.getName());
		currentSb.append("(");
		
		Iterator children = methodCall.getArguments();
		
		while(children.hasNext()) {
			visit((Node) children.next(), o);
			
			if (children.hasNext()) {
				currentSb.append(",");
			}
		}
		
		currentSb.append(")");
		currentSb.append("}");
		stringBuilder.append(currentSb);
	}

	@Override
	public void visit(ExpressionWrapper expressionWrapper, Visitable o) {
		super.visit(expressionWrapper, o);
	}
	
	@Override
	public void visit(SetDirective setNode, Visitable o) {
		StringBuilder currentSb = new StringBuilder();
		int offset = this.offset;
		
		currentSb.append("#set(");
		currentSb.append(" ");
		this.offset += currentSb.length();
		StringBuilder parentSb = stringBuilder;
		stringBuilder = new StringBuilder();
		visit((Node) setNode.getVariable(), o);
		currentSb.append(stringBuilder);
		
		currentSb.append(" ");
		currentSb.append("=");
		currentSb.append(" ");
		
		stringBuilder = new StringBuilder();
		this.offset = offset + currentSb.length();
		visit((Node) setNode.getValue(), o);
		
		currentSb.append(stringBuilder);
		stringBuilder = parentSb;
		
		currentSb.append(" ");
		currentSb.append(")");
		currentSb.append("\n");
		recordSpan(setNode, currentSb, offset);
		// The end offset is recomputed from the start, whatever the children did to this.offset.
		this.offset = offset + currentSb.length();
		stringBuilder.append(currentSb);
	}
	
	@Override
	public void visit(Condition condition, Visitable o) {
		int offset = this.offset;
		StringBuilder currentSb = new StringBuilder();
		StringBuilder parentSb = stringBuilder;
		stringBuilder = new StringBuilder();
		// The header is 6 characters, so the body begins at offset + 6.
		currentSb.append("#else\n");
		this.offset = offset + currentSb.length();
		super.visit(condition, o);
		currentSb.append(stringBuilder);
		parentSb.append(currentSb);
		// Advance past both the header and the captured body.
		this.offset = offset + currentSb.length();
		recordSpan(condition, currentSb, offset);
		stringBuilder = parentSb;
	}
	
	@Override
	public void visit(Assignment3 elseIf, Visitable o) {
		int offset = this.offset;
		StringBuilder currentSb = new StringBuilder();
		// The condition is written from its token's literal text, not visited, so it gets no spans
		// of its own; only the rule is visited.
		currentSb.append("#elseif(" + elseIf.getBody().getExpression().getToken().getLiteral() + ")");
		currentSb.append("\n");
		StringBuilder stringBuilder2 = stringBuilder;
		stringBuilder = new StringBuilder();
		this.offset += currentSb.length();
		visit((Node) elseIf.getRule(), o);
		currentSb.append(stringBuilder);
		stringBuilder2.append(currentSb);
		stringBuilder = stringBuilder2;
		recordSpan(elseIf, currentSb, offset);
		this.offset = offset + currentSb.length();
	}
	
	@Override
	public void visit(Scope scope, Visitable o) {
		int offset = this.offset;
		StringBuilder currentSb = new StringBuilder();
		currentSb.append("#foreach(");
		currentSb.append(" ");
		// The loop variable starts 10 characters in, after "#foreach(" and a space.
		this.offset = offset + currentSb.length();
		StringBuilder stringBuilder2 = stringBuilder;
		stringBuilder = new StringBuilder();
		visit((Node) scope.getLoopVariable(), o);
		currentSb.append(stringBuilder);
		currentSb.append(" ");
		currentSb.append("in");
		currentSb.append(" ");
		stringBuilder = new StringBuilder();
		// Each part is captured in its own builder and placed at the length written so far, so its
		// span is absolute.
		this.offset = offset + currentSb.length();
		visit((Node) scope.getIterable(), o);
		currentSb.append(stringBuilder);
		currentSb.append(" ");
		currentSb.append(")" + "\n");
		
		stringBuilder = new StringBuilder();
		this.offset = offset + currentSb.length();
		visit((Node) scope.getLoopBody(), o);
		currentSb.append(stringBuilder);
		currentSb.append("\n");
		currentSb.append("#end");
		
		currentSb.append("\n");
		stringBuilder2.append(currentSb);
		
		recordSpan(scope, currentSb, offset);
		this.offset = offset + currentSb.length();
		stringBuilder = stringBuilder2;
	}
	
	@Override
	public void visit(IncludeNode includeNode, Visitable o) {
		int offset = this.offset;
		StringBuilder currentSb = new StringBuilder();
		currentSb.append("#parse(");
		this.offset = offset + currentSb.length();
		StringBuilder stringBuilder2 = stringBuilder;
		stringBuilder = new StringBuilder();
		visitChildren(includeNode, o);
		currentSb.append(stringBuilder);
		currentSb.append("");
		currentSb.append("\n");
		recordSpan(includeNode, currentSb, offset);
		this.offset = offset + currentSb.length();
		stringBuilder = stringBuilder2.append(currentSb);
	}
	
	@Override
	public void visit(Constant constantNode, Visitable o) {
		StringBuilder currentSb = new StringBuilder();
		currentSb.append("");
		currentSb.append(constantNode.getToken());
		currentSb.append("" + "");
		recordSpan(constantNode, currentSb, offset);
		offset += currentSb.length();
		stringBuilder.append(currentSb);
	}

	@Override
	public void visit(ArrayNode arrayNode, Visitable o) {
		int offset = this.offset;
		StringBuilder currentSb = new StringBuilder();
		Iterator children = arrayNode.getElements();
		boolean empty = !children.hasNext();
		currentSb.append(empty ? " [" : " [\"");
		// Elements are written inside quotes; the first starts 3 characters in, after the space,
		// bracket and quote.
		this.offset = offset + currentSb.length();
		StringBuilder stringBuilder2 = stringBuilder;
		stringBuilder = new StringBuilder();
		if (!empty) {
			visit((Node) children.next(), o);
		}
		currentSb.append(stringBuilder);

		while(children.hasNext()) {
			this.offset = offset + currentSb.length();
			stringBuilder = new StringBuilder();
			currentSb.append("\", \"");
			visit((Node) children.next(), o);
			currentSb.append(stringBuilder);
		}

		currentSb.append(empty ? "] " : "\"] ");
		recordSpan(arrayNode, currentSb, offset);
		this.offset = offset + currentSb.length();
		stringBuilder2.append(currentSb);
		stringBuilder = stringBuilder2;
	}
	
	@Override
	public void visit(FactoryNode factoryNode, Visitable o) {
		StringBuilder currentSb = new StringBuilder();
		currentSb.append("#" + "stop" + "\n");
		recordSpan(factoryNode, currentSb, offset);
		offset += currentSb.length();
		stringBuilder.append(currentSb);
	}

	@Override
	public void visit(LiteralNode literalNode, Visitable o) {
		StringBuilder currentSb = new StringBuilder();
		currentSb.append('"');
		int offset = this.offset;
		// The opening quote is one character, so the children start at offset + 1.
		this.offset += currentSb.length();
		StringBuilder stringBuilder2 = stringBuilder;
		stringBuilder = new StringBuilder();
		visitChildren(literalNode, o);
		currentSb.append(stringBuilder);
		currentSb.append('"');
		this.offset = offset + currentSb.length();
		recordSpan(literalNode, currentSb, offset);
		stringBuilder = stringBuilder2.append(currentSb);
	}
	
	@Override
	public void visit(RawTextNode rawTextNode, Visitable o) {

		StringBuilder currentSb = new StringBuilder();
		currentSb.append(rawTextNode.getContent());
		
		recordSpan(rawTextNode, currentSb, offset);
		offset += currentSb.length();
		stringBuilder.append(currentSb);
	}

	@Override
	public void visit(Rule rule, Visitable o) {
		visitChildren(rule, o);
	}
	
	@Override
	public void visit(Delimiter delimiterNode, Visitable o) {
		super.visit(delimiterNode, o);
	}
	
	@Override
	public void visit(TextNode textNode, Visitable o) {
		StringBuilder currentSb = new StringBuilder();
		currentSb.append(textNode.getToken());
		recordSpan(textNode, currentSb, offset);
		offset += currentSb.length();
		stringBuilder.append(currentSb);
	}

	@Override
	public void visit(BooleanLiteral booleanLiteral, Visitable o) {
		StringBuilder currentSb = new StringBuilder();
		currentSb.append(booleanLiteral.getToken());
		recordSpan(booleanLiteral, currentSb, offset);
		offset += currentSb.length();
		stringBuilder.append(currentSb);
	}

	/**
	 * Nodes that capture child text record their span after visiting the children, so in this
	 * map's order those children come before their parents.
	 */
	public Map<Node, SourceSpan> getSpansByNode() {
		return spansByNode;
	}

	public Map<SourceSpan, Node> getNodesBySpan() {
		return nodesBySpan;
	}
	
}
