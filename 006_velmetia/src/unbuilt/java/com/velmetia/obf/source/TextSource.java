/*
 * Holds a fixed text and its char array, and derives a display name and suffix from getPath(),
 * which subclasses may override. The content comes from a string, a fully read stream or a
 * ModelResource. The resource constructor also registers this source with the resource. Name,
 * suffix and parse result are computed on first request and cached; getParseInfo and getParseSize
 * both trigger the parse.
 */
package com.velmetia.obf.source;

import com.velmetia.codegen.util.ParseUtil;
import com.velmetia.obf.content.ContentSource;
import com.velmetia.obf.delimiter.DelimiterFactory;
import com.velmetia.obf.delimiter.DelimiterInfo;
import com.velmetia.obf.io.StreamUtil;
import com.velmetia.obf.resource.ModelResource;
import com.velmetia.obf.reverse.persistence.ReversePlugin;
import com.velmetia.obf.rules.RuleException;

import java.io.InputStream;

/**
 * Source providing text data.
 *
 */
public class TextSource implements ContentSource {

    private final String content;
    /**
     * getChars hands out this same array, so changes by callers show up in later parses.
     */
    private final char[] chars;
    /**
     * Stays null for the string and stream constructors; getPath then falls back to a generated
     * label.
     */
    private final ModelResource resource;

    /**
     * Null until setDelimiters is called; no constructor sets it.
     */
    private DelimiterInfo delimiters;
    private String name;
    private String suffix;
    private ParseUtil.ParseResult parseResult;

    /**
     * Create a new text source
     *
     * @param content the file's content.
     */
    public TextSource(String content) {
        this.content = content;
        // A null content fails here with a NullPointerException.
        this.chars = content.toCharArray();
        this.resource = null;
    }

    /**
     * Create a new text source from the data provided by the given {@link InputStream}.
     *
     * @param stream
     */
    public TextSource(InputStream stream) {
        this(StreamUtil.readString(stream));
    }

    /**
     * Create a new text source based on the given resource.
     *
     * @param resource the resource which provides the actual content.
     * @throws com.velmetia.obf.resource.ModelResource.ResourceReadException when the resource fails to provide its content.
     */
    public TextSource(ModelResource resource) throws ModelResource.ResourceReadException {
        this.content = resource.getContent();
        this.chars = content.toCharArray();
        this.resource = resource;

        // Called last, so the resource sees a source whose content and chars are already set.
        resource.setSource(this);
    }

    public ParseUtil.ParseResult getParseResult() {
        // The parse runs once; only a null result from ParseUtil.parse would cause it to run
        // again.
        if (parseResult == null) {
            parseResult = ParseUtil.parse(chars, getName());
        }
        return parseResult;
    }

    public ParseUtil.ParseInfo getParseInfo() {
        return getParseResult().getInfo();
    }

    /**
     * When the preference is on, delimiters are built with "{" and "}"; otherwise an empty
     * DelimiterInfo is set.
     */
    @Deprecated
    private void attachDelimiters(TextSource source) throws RuleException {
        if (ReversePlugin.getInstance().getPreferenceStore()
                .getBoolean("com.velmetia.codegen.reverse.frontend.UseDelimiterInformation", false)) {
            source.setDelimiters(DelimiterFactory.getInstance().createDelimiters(source, "{", "}"));
        } else {
            source.setDelimiters(new DelimiterInfo());
        }
    }

    public int getParseSize() {
        return getParseResult().getSize();
    }

    public final String getName() {
        if (name == null) {
            // The regex matches one backslash, so "a\b\c.txt" becomes "a/b/c.txt"; the first value
            // is kept even if getPath() changes later.
            this.name =
                    getPath().replaceAll("\\\\", "/") // nux style dirs.
            ;
        }
        return name;
    }

    public final String getSuffix() {
        if (suffix == null) {
            String name = getName();
            // The last dot in the whole name counts, so "x.d/file" yields "d/file", and a name
            // without a dot yields "".
            int pos = name.lastIndexOf('.');

            if (pos > -1) {
                suffix = name.substring(pos + 1);
            } else {
                suffix = "";
            }
        }
        
        return suffix;
    }

    protected String getPath() {
        if (resource != null) {
            return resource.getFullPath().toString();
        }
        StringBuilder builder = new StringBuilder();
        // Example: content of 12 characters gives "[Unnamed content: 12 chars]".
        builder.append("[Unnamed content: ").append(getContent().length()).append(" chars]");
        return builder.toString();
    }

    public char[] getChars() {
        return chars;
    }

    public String getContent() {
        return content;
    }

    public DelimiterInfo getDelimiters() {
        return this.delimiters;
    }

    public void setDelimiters(DelimiterInfo delimiters) {
        this.delimiters = delimiters;
    }

    public ModelResource getResource() {
        return resource;
    }
}
