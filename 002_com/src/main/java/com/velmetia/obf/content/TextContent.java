package com.velmetia.obf.content;

import com.velmetia.delimiter.DelimiterIndex;

/**
 * Text that the reverse engine parses: a name, the content, and the delimiter index parsed from
 * it.
 */
public interface TextContent {

	String getName();

	String getContent();

	String getExtension();

	DelimiterIndex getDelimiters();
}
