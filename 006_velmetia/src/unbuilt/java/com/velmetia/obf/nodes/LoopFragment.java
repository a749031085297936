/*
 * Handles either entering or leaving a loop, chosen by the entered flag. On entry it finds the
 * cursor and decides whether the loop end is still open. It runs the loop through LoopExecutor and
 * installs the resulting chain and its last element as context and cursor. On exit it fails when
 * LoopMatcher reports NO_MATCH. It moves a buffered literal that equals the loop's literal into
 * the chain, then appends an end marker for the loop.
 */
package com.velmetia.obf.nodes;

import com.velmetia.obf.ast.LiteralNode;
import com.velmetia.obf.ast.Node;
import com.velmetia.obf.ast.Scope;
import com.velmetia.obf.execution.LoopExecutor;
import com.velmetia.obf.execution.LoopMatcher;
import com.velmetia.obf.fragment.Fragment;
import com.velmetia.obf.util.ReferenceUtils;
import com.velmetia.obf.parsetree.LiteralElement;
import com.velmetia.obf.parsetree.LoopMarkerElement;
import com.velmetia.obf.parsetree.ParseElement;
import com.velmetia.obf.rules.RuleException;
import com.velmetia.obf.walker.Chain;
import com.velmetia.obf.walker.WalkContext;

import java.text.MessageFormat;

/**
 * Fragment for entering or leaving a loop.
 */
public class LoopFragment implements Fragment {
    private static final long serialVersionUID = 1L;

    public LoopFragment(Scope loop, boolean entered) {
        this.loop = loop;
        this.entered = entered;

    }

    @Override
    public void execute(ParseContext context, WalkContext walkContext) throws RuleException {
        LiteralElement buffer = context.getBuffer();
        if (isEntered()) {
            Chain chain = context.getContext();

            ParseElement cursor = context.getCursor();
            if (cursor == null) {
                // With no cursor, the chain is advanced with all three flags false to obtain the
                // element to inspect.
                cursor = chain.advance(false, false, false, walkContext);
            }

            // Example: a cursor that is an end marker of this same loop gives false. A marker of
            // another loop, a start marker or any other element keeps true.
            boolean loopEnd = true;
            if (cursor instanceof LoopMarkerElement) {
                LoopMarkerElement lastLoopMarker = (LoopMarkerElement) cursor;
                // The loops are compared by identity, not by equality.
                if (lastLoopMarker.getLoopRule() == loop && lastLoopMarker.isEnd()) {
                    loopEnd = false;
                }
            }

            // Cleared before runLoop, so no stale element is left as cursor while the loop runs.
            context.setCursor(null);
            Chain last = LoopExecutor.runLoop(chain, loop, walkContext, loopEnd, false);
            context.setContext(last);
            ParseElement lastElement = last.getLastElement();
            // When a buffer exists, the last element is moved to the buffer's start position.
            if (buffer != null) {
                lastElement.setPosition(buffer.getPosition());
            }
            context.setCursor(lastElement);
        } else {
            // With a null walk context the match check is skipped and the exit always proceeds.
            if (walkContext != null
                    && LoopMatcher.match(context.getContext(), loop, walkContext) ==
                    LoopMatcher.LoopMatchResult.NO_MATCH) {
                if (walkContext.isVerbose()) {
                    throw new RuleException(MessageFormat
                            .format("Empty loop without match (in ''{0}'')", this.getClass()
                                    .getName()), (Node) null, context.getContext());
                }
                throw RuleException.SHARED_INSTANCE;
            }

            LiteralNode literalNode = loop.getLiteralNode();
            // All four must hold: the matched flag is set, the loop has a literal, a buffer
            // exists, and the buffer's literal is the same as the loop's.
            boolean sameLiteral = context.isMatched() && literalNode != null && buffer != null
                    && ReferenceUtils.sameLiteral(buffer.getLiteralNode(), literalNode);

            // Add the buffered literal to the chain when it is the loop's literal
            if (sameLiteral) {
                // Cleared once the buffer is added, so a later exit with the same literal sees
                // matched false and does not add the buffer again.
                context.setMatched(false);
                buffer.setPrevious(context.getCursor());
                context.getContext().addElement(buffer);
                context.setCursor(buffer);
                Chain chain = context.getContext();
                // Moves the chain past the buffered text. Example: buffer position 10 with length
                // 3 gives chain position 13.
                chain.setPosition(buffer.getPosition() + buffer.getLength());
            }

            LoopMarkerElement marker = new LoopMarkerElement();
            marker.setEnd(true);
            marker.setRule(loop);
            marker.setPrevious(context.getCursor());
            // The marker uses the buffer's start even when the chain position was just advanced
            // past the buffer; without a buffer it uses the chain position.
            marker.setPosition(buffer != null ? buffer.getPosition() : context.getContext()
                    .getPosition());
            context.getContext().addElement(marker);
            context.setCursor(marker);
        }
    }

    public boolean isEntered() {
        return entered;
    }

    public Scope getLoop() {
        return loop;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Example: "entered loop 'x in xs'" or "exit loop 'x in xs'".
        if (isEntered()) {
            builder.append("entered ");
        } else {
            builder.append("exit ");
        }
        builder.append("loop '");
        builder.append(loop.getLoopVariable().getLiteral3());
        builder.append(" in ");
        builder.append(loop.getContainer().getLiteral3());
        builder.append("'");
        return builder.toString();
    }

    private final Scope loop;
    private final boolean entered;

    @Override
    public Node getNode() {
        return getLoop();
    }

}
