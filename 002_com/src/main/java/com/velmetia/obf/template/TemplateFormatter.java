/*
 * Renders a parsed template tree back into template directive text and records, for each rendered
 * node, the absolute character range it occupies in the final output. Leaf visits append their
 * text straight to buffer at the current offset and then advance offset. Composite visits save
 * buffer, render each child into a fresh builder, copy that into a local string, and reset offset
 * before each child so the child's span is measured against the final output rather than the
 * temporary builder. The composite then records its own span and appends its whole string to the
 * saved buffer, so children are recorded before their parents.
 */
package com.velmetia.obf.template;

import com.velmetia.ast.Assignment;
import com.velmetia.ast.Binding;
import com.velmetia.ast.ConstantTerm;
import com.velmetia.ast.BinaryExpression;
import com.velmetia.ast.BooleanLiteral;
import com.velmetia.ast.Composite;
import com.velmetia.ast.ConventionRule;
import com.velmetia.ast.DefaultNode;
import com.velmetia.ast.DelimiterInstruction;
import com.velmetia.ast.Expressible;
import com.velmetia.ast.IfStatement;
import com.velmetia.ast.IntRange;
import com.velmetia.ast.LinkedPair;
import com.velmetia.ast.Loop;
import com.velmetia.ast.Method;
import com.velmetia.ast.Not;
import com.velmetia.ast.NumberLiteral;
import com.velmetia.ast.PairNode;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.TermWrapper;
import com.velmetia.ast.TextLiteral;
import com.velmetia.ast.TextNode;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.TypeOfNode;
import com.velmetia.ast.Variable;
import com.velmetia.obf.visitor.DispatchingVisitor;
import com.velmetia.obf.visitor.Visitable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The {@link TemplateFormatter} class lays out a parsed template tree as template
 * text in a {@link StringBuilder} and records the span of each node in that text.
 * This is only a best effort to represent a template file
 * and will not result in identical formatting.
 */
public class TemplateFormatter extends DispatchingVisitor<Visitable> implements FormatFlags {
    /**
     * Current output target; composite visits swap in a temporary builder while rendering children
     * and restore the saved one afterwards, so after the outermost visit it holds the whole text.
     */
    private StringBuilder buffer;
    /**
     * Insertion-ordered, so iteration follows the order spans were recorded; a node visited again
     * overwrites its span but keeps its first position.
     */
    private Map<TreeNode,Span> nodeSpans;
    /**
     * Reverse of nodeSpans, keyed by each recorded Span object.
     */
    private Map<Span,TreeNode> spanNodes;
    /**
     * Absolute position in the final output where the next emitted text begins, whichever builder
     * is current; a fresh formatter starts at 0.
     */
    private int offset = 0;

    public TemplateFormatter() {
        this.buffer = new StringBuilder();
        nodeSpans = new LinkedHashMap<>();
        spanNodes = new LinkedHashMap<>();
    }
    
    /**
     * Read this after the outermost visit returns, because during a composite visit it is a
     * temporary builder.
     */
    public StringBuilder getBuffer() {
		return buffer;
	}
    
     /**
     * records positional spans for the ast using the calculated offset value and builder length.
     * @param node is node of interest.
     * @param builder is display of note in a {@link StringBuilder}
     * @param offset is delta in previous to current text display.
     */
    private void recordSpan(final TreeNode node,final StringBuilder builder,final int offset){
        // The length is the builder's whole length at call time, so callers record only once the
        // node's text is complete and pass the position where that text starts.
        Span span = new Span(offset,builder.length(),node);
        nodeSpans.put(node,span);
        spanNodes.put(span, node);
    }
    
	private void emitChild(final Expressible expressible, final Visitable node){
		// Expressibles that are not tree nodes render nothing and get no span.
		if(expressible instanceof TreeNode) emitChild((TreeNode)expressible, node);
	}

	/**
	 * A tree node is visited through its own typed visit.
	 */
	private void emitChild(final TreeNode child, final Visitable node){
		// The static type TreeNode selects the inherited visit overload, which routes to the typed
		// visit; the context node is passed down unchanged.
		visit(child, node);
	}


    /**
     * Renders left operand, symbol and right operand with no spaces: left $!{a}, symbol == and
     * right 1 give $!{a}==1, a span of length 8 from startOffset.
     */
    @Override
    public void visit(final BinaryExpression binExp, final Visitable node) {
        final StringBuilder str = new StringBuilder();
        final int startOffset = offset;
        /**
         * Record important offsets,also change application buffer to temp buffer. 
         */
        offset = this.offset + str.length();
        final StringBuilder tmp = buffer;
        buffer = new StringBuilder();
        this.offset = startOffset + str.length();
        // Before each operand is emitted, offset is set to that operand's final position, so the
        // operand's own span is absolute.
        emitChild(binExp.getLeftOperand(), node);
        str.append(buffer);
        str.append(binExp.getSymbol());
        buffer = new StringBuilder();
        this.offset = startOffset + str.length();
        emitChild(binExp.getRightOperand(), node);
        str.append(buffer);
        this.offset = startOffset + str.length();
        recordSpan(binExp,str,startOffset);
        /**
         * restore application buffer position
         */
        buffer = tmp.append(str);
    }

    /**
     * Emits the literal unchanged and advances offset by its length.
     */
    @Override
    public void visit(final TextNode textNode, final Visitable node) {
        final StringBuilder str = new StringBuilder();
        str.append(textNode.getLiteral());
        recordSpan(textNode,str,offset);
        offset += str.length();
        buffer.append(str);
    }

    /**
     * Emits ## plus the text and a newline, the line-comment form.
     */
    @Override
    public void visit(final TypeOfNode typeOfNode, final Visitable node) {
         final StringBuilder str = new StringBuilder();
         str.append("##");
         str.append(typeOfNode.getText());
         str.append("\n");
         recordSpan(typeOfNode,str,offset);
         buffer.append(str);
         offset += str.length();
    }

    /**
     * An unflagged literal becomes a ## line ending in a newline, a flagged one a #* ... *# block
     * with no newline; the superclass visit runs after the span is recorded, so anything it emits
     * follows this text and lies outside the span.
     */
    @Override
    public void visit(final TextLiteral textNode, final Visitable node) {
         final StringBuilder str = new StringBuilder();
         if(!textNode.isFlag()){
             str.append("##");
             str.append(textNode.getText());
             str.append("\n");
             
         }else{
             str.append("#*");
             str.append(textNode.getText());
             str.append("*#");
         }
         recordSpan(textNode,str,offset);
         buffer.append(str);
         offset += str.length();
        super.visit(textNode, node);
    }

    /**
     * Same ## line form as a type-of node, followed by the superclass visit.
     */
    @Override
    public void visit(final ConventionRule block, final Visitable node) {
        final StringBuilder str = new StringBuilder();
        str.append("##");
        str.append(block.getText());
        str.append("\n");
        recordSpan(block,str,offset);
        buffer.append(str);
        offset += str.length();
        super.visit(block, node);
    }

	/**
	 * Renders #if( condition ) and a newline, then the children from position 1 onward, then #end
	 * and a newline, all as one span.
	 */
	@Override
	public void visit(final IfStatement ifStatement, final Visitable node) {
		final int startOffset = offset;
		final StringBuilder str = new StringBuilder();
		str.append("#if(");
		final StringBuilder buf = buffer;
		buffer = new StringBuilder();
		this.offset += str.length();
		// A condition that is not a TreeNode throws ClassCastException here.
		emitChild((TreeNode) ifStatement.getCondition(), node);
		str.append(buffer);
		buffer = new StringBuilder();
		str.append(")");
		str.append("\n");
		final int len = str.length();
		// The children share one fresh buffer and are not given a reset offset each; every child
		// visit advances offset by its own length, so consecutive children get consecutive
		// positions.
		this.offset = startOffset + len;
		for (final Iterator pairIterator= ifStatement.childIteratorAt(1); pairIterator.hasNext(); ) {
			final TreeNode childPair = (TreeNode) pairIterator.next();
			emitChild(childPair, node);
		}
		str.append(buffer);
		str.append("#end");
		str.append("\n");
		this.offset = startOffset + str.length();
		recordSpan(ifStatement,str,startOffset);
        buffer = buf;
        buffer.append(str);
	}

	/**
	 * With no receiver, name b renders as $!{b}. With a receiver rendering $!{a}, the receiver's
	 * closing brace is removed from buffer and offset steps back one, so .b} continues it as
	 * $!{a.b}; this node's span covers only .b}.
	 */
	@Override
    public void visit(final Variable variable, final Visitable node) {
        final StringBuilder str = new StringBuilder();
        final Expressible parent = variable.getReceiver();
        /*
         * variable $asdf.asdf <=> $!{asdf.asdf}
         * variable $asdf <=> $!{asdf}
        */
        if(parent != null){
	        emitChild((TreeNode) parent, node);
	        // Assumes the receiver's text ends with a closing brace and was appended to the
	        // current buffer.
	        buffer.deleteCharAt(buffer.length()-1);
	        offset--;
	        str.append(".");
        }
        else{ 
        	str.append("$!{");
        }
        str.append(variable.getName());
        str.append("}");
        recordSpan(variable,str,offset);
        offset += str.length();
        buffer.append(str);
    }

    /**
     * Receiver handling matches Variable; name f with parameters 1 and 2 renders $!{f(1,2)}, and
     * with no parameters $!{f()}.
     */
    @Override
    public void visit(final Method method, final Visitable node) {
        final StringBuilder str = new StringBuilder();
        final Expressible parent = method.getReceiver();
        if(parent != null){
	        emitChild((TreeNode) parent, node);
	        buffer.deleteCharAt(buffer.length()-1);
	        offset--;
        }
        // Taken after the brace is removed, so the span starts at the dot or at $!{.
        final int startOffset = offset;
        str.append(parent != null ? "." : "$!{");
        str.append(method.getName());
        str.append("(");
        final StringBuilder tmp = buffer;
        for (final Iterator it = method.parameterIterator(); it.hasNext(); ) {
        	final Object term = it.next();
        	buffer = new StringBuilder();
        	// Each parameter gets a fresh buffer and an offset just past the text so far,
        	// including any comma already appended.
        	this.offset = startOffset + str.length();
        	emitChild((TreeNode)term, node);
        	str.append(buffer);
        	if(it.hasNext()) str.append(",");
        }
        buffer = tmp;
        str.append(")");
        str.append("}");
        recordSpan(method,str,startOffset);
        offset = startOffset + str.length();
        buffer.append(str);
    }

    /**
     * Left to the superclass visit, so no span is recorded for the wrapper itself.
     */
    @Override
    public void visit(final TermWrapper termWrapper, final Visitable node) {
        super.visit(termWrapper, node);
    }

    /**
     * Renders #set( variable = value ) with single spaces and a newline: variable $!{x} and value
     * 1 give #set( $!{x} = 1 ) followed by a newline.
     */
    @Override
    public void visit(final Assignment assignment, final Visitable node) {
        final StringBuilder str = new StringBuilder();
        final int startOffset = offset;
        str.append("#set(")
	        .append(" ");
        // Moves offset past the six characters of #set( and its space before the variable is
        // rendered.
        this.offset += str.length();
        final StringBuilder tmp = buffer;
        buffer = new StringBuilder();
        emitChild((TreeNode) assignment.getVariable(), node);
        str.append(buffer);
        str.append(" ")
	        .append("=")
	        .append(" ");
        buffer = new StringBuilder();
        this.offset = startOffset + str.length();
        emitChild((TreeNode) assignment.getValue(), node);
        str.append(buffer);
        buffer = tmp;
        str.append(" ")
	        .append(")")
	        .append("\n");
        recordSpan(assignment,str,startOffset);
        offset = startOffset + str.length();
        buffer.append(str);
    }


    /**
     * Renders #else and a newline, followed by whatever the superclass visit emits into the fresh
     * buffer as the branch body.
     */
    @Override
    public void visit(final LinkedPair elsePair, final Visitable node) {
        final int startOffset = offset;
        final StringBuilder str = new StringBuilder();
        final StringBuilder tmp = buffer;
        buffer = new StringBuilder();
        str.append("#else").append("\n");
        // Offset points just past the header so nodes emitted by the superclass visit get absolute
        // spans.
        this.offset = startOffset + str.length();
        super.visit(elsePair,node);
        str.append(buffer);
        tmp.append(str);
        this.offset = startOffset + str.length();
        // The span covers the "#else\n" header and the branch body.
        recordSpan(elsePair,str,startOffset);
        buffer = tmp;
    }

    /**
     * The #elseif condition is copied as literal text from the second element's cached value
     * rather than visited, so it gets no span of its own; only the first element is rendered as
     * the body, and no #end is written here.
     */
    @Override
    public void visit(final PairNode pair, final Visitable node) {
        final int startOffset = offset;
        final StringBuilder str = new StringBuilder();
        str.append(new StringBuilder("#elseif(")
                .append(pair.getSecond().getOperand().getCache().getLiteral())
                .append(")").toString());
        str.append("\n");
        final StringBuilder tmp = buffer;
        buffer = new StringBuilder();
        // Offset advances past the header, whose length depends on the cached literal.
        this.offset += str.length();
        emitChild((TreeNode) pair.getFirst(), node);
        str.append(buffer);
        tmp.append(str);
        buffer = tmp;
        recordSpan(pair,str,startOffset);
        this.offset = startOffset + str.length();
    }

    /**
     * Renders #foreach( head in graph ), a newline, the body from getInfo, a newline and #end;
     * head $!{i}, graph $!{list} and body x give #foreach( $!{i} in $!{list} ), then x, then #end,
     * each on its own line.
     */
    @Override
    public void visit(final Loop loop, final Visitable node) {
        final int startOffset = offset;
        final StringBuilder str = new StringBuilder();
        str.append("#foreach(")
                .append(" ");
        this.offset = startOffset + str.length();
        final StringBuilder tmp = buffer;
        buffer = new StringBuilder();
        // Head, graph and body each get a fresh buffer, with offset reset to their absolute start.
        emitChild((TreeNode) loop.getHead(), node);
        str.append(buffer);
        str.append(" ")
                .append("in")
                .append(" ");
        buffer = new StringBuilder();
        this.offset = startOffset + str.length();
        emitChild((TreeNode) loop.getGraph(), node);
        str.append(buffer);
        str.append(" ")
                .append(")\n");
        buffer = new StringBuilder();
        this.offset = startOffset + str.length();
        emitChild((TreeNode) loop.getInfo(), node);
        str.append(buffer);
        str.append("\n");
        str.append("#end");
        str.append("\n");
        tmp.append(str);
        recordSpan(loop,str,startOffset);
        this.offset = startOffset + str.length();
        buffer = tmp;
    }



    /**
     * Renders #parse( followed by all children of the binding, rendered together into one fresh
     * buffer, and a newline.
     */
    @Override
    public void visit(final Binding binding, final Visitable node) {
        final int startOffset = offset;
        final StringBuilder str = new StringBuilder();
        str.append("#parse(");
        this.offset = startOffset + str.length();
        final StringBuilder tmp = buffer;
        buffer = new StringBuilder();
        visitChildren(binding, node);
        str.append(buffer);
        str.append("");
        str.append("\n");
        recordSpan(binding,str,startOffset);
        this.offset = startOffset + str.length();
        buffer = tmp.append(str);
    }

    /**
     * Emits the number's toText() with nothing around it.
     */
    @Override
    public void visit(NumberLiteral numberLiteral, Visitable node) {
        final StringBuilder str = new StringBuilder();
        str.append("");
        str.append(numberLiteral.toText());
        str.append("");
        recordSpan(numberLiteral,str,offset);
        offset += str.length();
        buffer.append(str);
    }
    
    /**
     * Renders the children as a quoted, comma-separated list padded with one space on each side:
     * children x and y give ["x", "y"] and an empty block gives [""], both with that padding.
     */
    @Override
    public void visit(Composite block,Visitable node) {
        final int startOffset = offset;
        final StringBuilder str = new StringBuilder();
        final Iterator it = block.childIterator();
        str.append(" [\"");
        // The first item starts three characters in, after the space, bracket and quote.
        this.offset = startOffset + str.length();
        final StringBuilder tmp = buffer;
        buffer = new StringBuilder();
        // The first item is emitted only when the block has one.
        if(it.hasNext()) emitChild((TreeNode)it.next(), node);
        str.append(buffer);
        // Each further item is preceded by a quote, comma, space and quote separator.
        while(it.hasNext()) {
        	this.offset = startOffset + str.length();
            buffer = new StringBuilder();
            str.append("\", \"");
            emitChild((TreeNode)it.next(), node);
            str.append(buffer);
        }
        str.append("\"] ");
        recordSpan(block,str,startOffset);
        this.offset = startOffset + str.length();
        tmp.append(str);
        buffer = tmp;
    }

   /**
    * Emits #stop and a newline.
    */
   @Override
    public void visit(DefaultNode defaultNode, Visitable node) {
        final StringBuilder str = new StringBuilder();
        str.append("#stop");
        str.append("\n");
        recordSpan(defaultNode,str,offset);
        offset += str.length();
        buffer.append(str);
    }

    /**
     * Wraps the rendered children in double quotes; the span includes both quotes, and the
     * children start one character after startOffset.
     */
    @Override
    public void visit(StringValueNode str, final Visitable node) {
        final StringBuilder tmp = new StringBuilder();
        tmp.append('"');
        final int startOffset = offset;
        this.offset = startOffset + tmp.length();
        final StringBuilder buf = buffer;
        buffer = new StringBuilder();
        visitChildren(str, node);
        tmp.append(buffer);
        tmp.append('"');
        this.offset = startOffset + tmp.length();
        recordSpan(str,tmp,startOffset);
        buffer = buf.append(tmp);
    }

    /**
     * Emits only the symbol; this visit renders no operand.
     */
    @Override
    public void visit(Not not, Visitable node) {
        final StringBuilder str = new StringBuilder();
        str.append(not.getSymbol());
        recordSpan(not,str,offset);
        offset += str.length();
        buffer.append(str);
    }
    
    /**
     * Renders the children in place and records no span for the term itself.
     */
    @Override
    public void visit(ConstantTerm termBlock, Visitable node) {
        visitChildren(termBlock, node);
    }

    /**
     * Left to the superclass visit, so no span is recorded here.
     */
    @Override
    public void visit(DelimiterInstruction delimiterInstruction,  Visitable node) {
        super.visit(delimiterInstruction, node);
    }
    
    /**
     * Emits toText() and advances offset by its length, as for a boolean literal.
     */
    @Override
    public void visit(IntRange intRange, Visitable node) {
        final StringBuilder str = new StringBuilder();
        str.append(intRange.toText());
        recordSpan(intRange,str,offset);
        offset += str.length();
        buffer.append(str);
    }

    @Override
    public void visit(BooleanLiteral boolLiteral, Visitable node) {
        final StringBuilder str = new StringBuilder();
        str.append(boolLiteral.toText());
        recordSpan(boolLiteral,str,offset);
        offset += str.length();
        buffer.append(str);
    }
    
    /**
     * @return the nodeSpans
     */
    public Map<TreeNode, Span> getNodeSpans() {
        // Returns the field itself rather than a copy, so later visits on this formatter keep
        // adding to the map the caller holds.
        return nodeSpans;
    }

    /**
     * @return the spanNodes
     */
    public Map<Span, TreeNode> getSpanNodes() {
        // Also the field itself, filled in step with nodeSpans.
        return spanNodes;
    }
    
}
