/*
 * Checks whether the pending token's string value appears verbatim at the chain position, and
 * either advances the chain past it and attaches the token, or invalidates the chain and records a
 * ParseMessage for the element's rule.
 */
package com.velmetia.obf.matchers;

/**
 * Matches only the text provided by a literal string
 */
public final class LiteralStringMatcher {

    public boolean match(com.velmetia.obf.walker.Chain p_chain, com.velmetia.obf.parsetree.MatchElement p_element, com.velmetia.obf.binding.Pending p_pool, com.velmetia.obf.walker.WalkContext p_context) {
        // The element is marked as handled by a matcher before the test, so the mark stays even
        // when matching fails.
        p_element.setByMatcher(true);
        int start = p_chain.getPosition();
        String stringTokenValue = p_pool.getToken().getStringValue();
        if ((p_context.getFormat().getContent()).startsWith(stringTokenValue, start))
        {
            p_element.setToken(p_pool.getToken());
            // For example, start 5 with the token "end" moves the chain to 8.
            p_chain.setPosition(start + stringTokenValue.length());
        }
        else
        {
            // On failure, the chain is both marked not valid and invalidated, and it carries a
            // message naming the rule.
            p_chain.setValid(false);
            p_chain.invalidate();
            com.velmetia.obf.messages.ParseMessage msg = new com.velmetia.obf.messages.ParseMessage();
            msg.setRule(p_element.getRule());
            p_chain.addMessage(msg);
            return false;
        }
        return true;
    }

}
