/*
 * Finds the next occurrence of one character at or after the chain position through a BlockSet
 * searcher, and reports it as a single match result. The language and searcher are transient, so
 * writeObject and readObject persist them by hand. When a language is present, only its name is
 * written, and the name is resolved again on read through the ReversePlugin accessors. Otherwise
 * the searcher object itself is written. If a stored language name cannot be resolved on read, a
 * ClusterException is thrown.
 */
package com.velmetia.obf.matchers;

import com.velmetia.obf.blocks.BlockSet;
import com.velmetia.obf.parsetree.MatchElement;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.obf.targetlanguage.TargetLanguage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Matches a character, be it common or unicode
 */
public final class CharMatcher
        extends com.velmetia.obf.matching.AbstractMatcher
        implements com.velmetia.obf.matching.Matcher {

    private static final long serialVersionUID = 1L;
    /**
     * Kept only so serialization can write its name. The searcher is what match actually uses.
     */
    private transient TargetLanguage language;
    private transient BlockSet searcher;
    private final char character;
    private final boolean caseInsensitive;

    /**
     * Built from a bare block set, language stays null, so writeObject writes false and the
     * searcher itself, which readObject reads back.
     */
    public CharMatcher(final BlockSet p_searcher,
            final char p_char, final boolean p_caseInsensitive) {
        this.searcher = p_searcher;
        this.character = p_char;
        this.caseInsensitive = p_caseInsensitive;
    }

    public CharMatcher(final TargetLanguage language,
            final char p_char, final boolean p_caseInsensitive) {
        this.language = language;
        // Because the searcher is taken from the language, writing the language name is enough to
        // rebuild it on read.
        this.searcher = language.getAllBlockSet();
        this.character = p_char;
        this.caseInsensitive = p_caseInsensitive;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // The flag must come before the name, because readObject reads the boolean first to decide
        // whether a name or the searcher follows.
        out.writeBoolean(language != null);
        if (language != null) {
            out.writeUTF(language.getLanguageName());
        } else {
            out.writeObject(searcher);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Reads back in the order writeObject wrote: default fields, then the flag, then either
        // the language name or the searcher.
        if (in.readBoolean()) {
            String languageName = in.readUTF();
            // An unknown name yields null here, which the next check turns into an exception
            // rather than leaving the searcher unset.
            language = (TargetLanguage) ReversePlugin.getInstance().getAccessors().get(languageName);
            if (language == null)
                throw new com.velmetia.obf.cluster.ClusterException(new StringBuilder("Could not access TargetLanguage ")
                        .append(languageName)
                        .toString());
            this.searcher = language.getAllBlockSet();
        } else {
            this.searcher = (BlockSet) in.readObject();
        }
    }

    /**
     * Matches the character for an element
     */
    @Override
    public final boolean match(MatchElement p_element, com.velmetia.obf.walker.Chain p_chain, com.velmetia.obf.walker.WalkContext p_context) {
        final char[] chars = p_context.getFormat().getChars();
        int startPos = p_chain.getPosition();
        // The search runs from startPos to the end of the content, honouring the case flag. -1
        // means the character does not occur, and only in that case is the chain invalidated.
        int localPos = searcher.indexOf(chars, character, startPos, chars.length, caseInsensitive);
        if (localPos == -1) {
            p_chain.invalidate();
        } else {
            com.velmetia.obf.ast.Node bestNodeFound = p_element.getRule().getGroup();

            List<com.velmetia.obf.nodes.MatchResult> results = new ArrayList<>();
            // The single result spans from the start to the found index, with no fragment. For
            // example, start 4 with the character first found at 9 gives MatchResult(4, 9, null,
            // group).
            com.velmetia.obf.nodes.MatchResult result = new com.velmetia.obf.nodes.MatchResult(startPos, localPos, null, bestNodeFound);

            results.add(result);
            processResults(results, startPos, p_chain, p_context, p_element);
        }

        return false;
    }
}
