package com.velmetia.obf.commands;

import com.velmetia.obf.handlers.AbstractHandler;
import com.velmetia.ast.TreeNode;
import com.velmetia.ast.Variable;
import com.velmetia.ast.StringValueNode;
import com.velmetia.ast.Expressible;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.lattice.Value;
import com.velmetia.obf.assignment.Assignment;
import com.velmetia.obf.assignment.SingleAssignment;
import com.velmetia.obf.text.RangedText;
import com.velmetia.obf.text.TextRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Removes the indentation given by a string literal template from the lines of a value.
 * Lines which do not start with that indentation are kept unchanged and their ranges are collected.
 */
public class StringLiteralFormatter extends AbstractHandler {

    /**
     * The value text comes from result. args[1] must be the template StringValueNode, and the match
     * targets args[0] with a RangedText of the stripped text and its ranges.
     */
    public Set<Assignment> handle(Object lit, List<TreeNode> args, Value result, Variable call, InfoNode env,
                                    LoadState scope, ResolverContext context) {
        Expressible literal = (Expressible) args.get(0);
        Expressible templOperand = (Expressible) args.get(1);

        String literalValue = result.asString();

        // format the literal
        ArrayList<TextRange> ranges = new ArrayList<TextRange>();
        String newLiteral = formatLiteral(literalValue, templOperand, ranges);

        ObjectValue newLiteralResult = new ObjectValue(new RangedText(newLiteral, ranges));

        SingleAssignment newMatch = new SingleAssignment();
        newMatch.setTarget(literal);
        newMatch.addAssignment(newLiteralResult);

        return Collections.singleton((Assignment) newMatch);
    }

    /**
     * A template that is not a StringValueNode throws, even for an empty value. A null or empty value is
     * returned unchanged and ranges stay untouched. Ranges may be null, and their offsets refer to
     * the new text.
     */
    public static String formatLiteral(String literalValue, Expressible templOperand, List<TextRange> ranges) {
        String newLiteral = literalValue;
        if (templOperand instanceof StringValueNode) {
            if (literalValue != null && literalValue.length() > 0) {
                String templLiteral = ((StringValueNode) templOperand).getLiteralText();
                int lengthOfTemplate = templLiteral.length();
                StringBuffer newLiteralBuffer = new StringBuffer();
                // With returnDelims true, every "\n" is its own token and is copied through. For
                // example, "  a\n  b" with template "  " becomes tokens "  a", "\n", "  b" and
                // yields "a\nb".
                StringTokenizer tokenizer = new StringTokenizer(literalValue, "\n", true);
                String token = null;
                boolean shouldReplace = false;
                TextRange lastRange = null;

                // shallowMatch is the template from its first non-blank character on; for template
                // "   * " it is "* ". It is tried on the first token only, because it is cleared
                // after each pass.
                String templLiteralMatch = templLiteral.trim();
                String shallowMatch = null;
                if (templLiteralMatch.length() > 0) {
                    shallowMatch = templLiteral.substring(templLiteral.indexOf(templLiteralMatch));
                }
                while (tokenizer.hasMoreTokens()) {
                    token = tokenizer.nextToken();
                    if (shallowMatch != null && token.startsWith(shallowMatch)) {
                        newLiteralBuffer.append(token.substring(shallowMatch.length()));
                        // Marks the rest of this line as handled until the next "\n" token.
                        shouldReplace = true;
                    } else if (token.startsWith(templLiteral)) {
                        newLiteralBuffer.append(token.substring(lengthOfTemplate));
                        shouldReplace = true;
                    } else {
                        // string not matched, it is added to the buffer unchanged
                        if (!shouldReplace) {
                            // token starts a line: record its range
                            int newLiteralLength = newLiteralBuffer.length();
                            if (ranges != null) {
                                int tokenLength = token.length();
                                // A lone "\n" token gives length 0, so an empty line records an
                                // empty range at its position.
                                if (token.endsWith("\n")) {
                                    tokenLength--;
                                }
                                // A range is extended only when the previous one already reaches
                                // the current output position.
                                if (lastRange != null && lastRange.getEnd() >= newLiteralLength) {
                                    // there is an intersection with previous range => update its end with range length
                                    lastRange.setEnd(newLiteralLength + tokenLength);
                                } else {
                                    lastRange = new TextRange(newLiteralLength, newLiteralLength + tokenLength);
                                    ranges.add(lastRange);
                                }
                            }
                            // After a non-empty unmatched line, its trailing "\n" is not recorded.
                            // After an empty line, the next token still counts as a line start.
                            shouldReplace = !("\n".equals(token));
                        } else {
                            if ("\n".equals(token)) {
                                shouldReplace = false;
                            }
                        }
                        newLiteralBuffer.append(token);
                    }
                    shallowMatch = null;
                }
                if (!shouldReplace && ranges != null) {
                    int newLiteralLength = newLiteralBuffer.length();
                    // value ends at the start of a line: add an empty range there unless the last range reaches it
                    if (lastRange == null || lastRange.getEnd() < newLiteralLength) {
                        lastRange = new TextRange(newLiteralLength, newLiteralLength);
                        ranges.add(lastRange);
                    }
                }

                newLiteral = newLiteralBuffer.toString();
            }
        } else {
            throw new IllegalArgumentException("Internal Error: StringLiteral required.");
        }
        return newLiteral;
    }

}
