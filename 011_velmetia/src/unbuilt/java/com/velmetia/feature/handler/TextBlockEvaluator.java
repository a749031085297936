/*
 * Wraps the string argument in a TextBlock bound to the expression given as the first argument.
 * The block's text and its TextRange list come from formatText, using the prefix literal from the
 * second argument. The ranges are offsets into the stripped output, not into the input.
 */
package com.velmetia.feature.handler;

import com.velmetia.obf.values.EvalResult;
import com.velmetia.obf.bindings.Binding;
import com.velmetia.obf.bindings.ResultBinding;
import com.velmetia.obf.evaluation.CallContext;
import com.velmetia.obf.evaluation.EvalContext;
import com.velmetia.obf.evaluation.ObjectValue;
import com.velmetia.obf.evaluation.Scope;
import com.velmetia.obf.statements.ArgumentList;
import com.velmetia.obf.statements.Expression2;
import com.velmetia.obf.statements.Expression3;
import com.velmetia.obf.statements.FunctionExpression;
import com.velmetia.obf.text.TextBlock;
import com.velmetia.obf.text.TextRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class TextBlockEvaluator extends AbstractFunction {

    @Override
    public Set<Binding> evaluate(final Object targetObject, final List<Expression2> arguments, final EvalResult argument2, final FunctionExpression selfExpression, final EvalContext evaluationContext, final Scope resolutionScope, final CallContext callContext) {
        final Expression3 targetExpression = (Expression3)arguments.get(0);
        final Expression3 commentExpression = (Expression3)arguments.get(1);
        final String result = argument2.getStringValue();
        @SuppressWarnings("rawtypes")
        final List positions = new ArrayList();
        // positions is filled in by formatText; the raw list is cast to satisfy the TextRange
        // parameter.
        final String formatted = formatText(result, commentExpression, (List<TextRange>)positions);

        final ObjectValue textBlockValue = new ObjectValue(new TextBlock(formatted, (List<TextRange>)positions));
        final ResultBinding binding = new ResultBinding();
        binding.setExpression(targetExpression);
        binding.setValue(textBlockValue);
        return Collections.singleton(binding);
    }

    // Strips the comment prefix from each line; ranges of text not preceded by the prefix are recorded in positions.
    public static String formatText(final String result, final Expression3 commentExpression, final List<TextRange> positions) {
        // Only an ArgumentList prefix is accepted; anything else throws, even for empty input.
        if (commentExpression instanceof ArgumentList) {
            // Null or empty input is returned as is and adds no ranges.
            if (result == null || result.length() <= 0) {
                return result;
            }
            final String strLiteral = ((ArgumentList)commentExpression).getText();
            final int n = strLiteral.length();
            String indent = null;
            final StringBuffer textBuffer = new StringBuffer();
            // With returnDelims true, the tokenizer yields each line's text and each "\n" as
            // separate tokens, so "// a\nb" gives "// a", "\n", "b".
            final StringTokenizer st = new StringTokenizer(result, "\n", true);
            boolean atLineBegin = false;
            TextRange prevPos = null;
            final String layoutLiteral = strLiteral.trim();
            if (layoutLiteral.length() > 0) {
                // indent is the prefix with its leading whitespace cut off. For prefix "  // ",
                // trim gives "//" at index 2, so indent is "// ", keeping the trailing space.
                indent = strLiteral.substring(strLiteral.indexOf(layoutLiteral));
            }
            // Trace with prefix "// " and input "// a\nb\n": "a" is copied without its prefix,
            // "\n" ends the prefixed line, and "b" at offset 2 records range [2,3]. Its "\n" is
            // copied, and the ending adds [4,4], so the output is "a\nb\n".
            while (st.hasMoreTokens()) {
                final String next = st.nextToken();
                // The shortened prefix is tried only on the first token, because indent is cleared
                // after every token; later lines must carry the full prefix.
                if (indent != null && next.startsWith(indent)) {
                    textBuffer.append(next.substring(indent.length()));
                    atLineBegin = true;
                }
                else if (next.startsWith(strLiteral)) {
                    textBuffer.append(next.substring(n));
                    atLineBegin = true;
                }
                else {
                    // atLineBegin is true right after a line's text. The "\n" that follows is
                    // copied and ends that state, so it does not start a range.
                    if (atLineBegin) {
                        if ("\n".equals(next)) {
                            atLineBegin = false;
                        }
                    }
                    else {
                        // Unprefixed text is recorded as a range starting at the current output
                        // length. If the last range reaches this position, it is extended instead
                        // of a new one being added, so adjacent unprefixed text merges.
                        final int pos = textBuffer.length();
                        if (positions != null) {
                            int len = next.length();
                            // A "\n" token reaching here, as on an empty line, counts as length 0.
                            if (next.endsWith("\n")) {
                                --len;
                            }
                            if (prevPos != null && prevPos.getEnd() >= pos) {
                                prevPos.setEnd(pos + len);
                            }
                            else {
                                prevPos = new TextRange(pos, pos + len);
                                positions.add(prevPos);
                            }
                        }
                        // After unprefixed text, atLineBegin becomes true so the line's closing
                        // "\n" is copied without a new range. After a bare "\n", it stays false.
                        atLineBegin = !"\n".equals(next);
                    }
                    textBuffer.append(next);
                }
                indent = null;
            }
            // When the text ends with a newline, an empty range is added at the end of the output
            // unless the last range already reaches it.
            if (!atLineBegin && positions != null) {
                final int pos2 = textBuffer.length();
                if (prevPos == null || prevPos.getEnd() < pos2) {
                    positions.add(new TextRange(pos2, pos2));
                }
            }
            return textBuffer.toString();
        }
        throw new IllegalArgumentException("Internal Error: StringLiteral required.");
    }
}
