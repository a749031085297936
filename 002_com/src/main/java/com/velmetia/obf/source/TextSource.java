package com.velmetia.obf.source;

import com.velmetia.codegen.util.LineUtil;
import com.velmetia.adapters.ReversePlugin;
import com.velmetia.obf.content.TextContent;
import com.velmetia.delimiter.DelimiterIndex;
import com.velmetia.delimiter.DelimiterParser;
import com.velmetia.emf.util.TextFiles;
import com.velmetia.logic.MatchException;
import com.velmetia.obf.resource.FileModel;

import java.io.InputStream;

/**
 * Directly accessible text source. Can be pre-set from a stream, file or as "unnamed" code.
 *
 */
public class TextSource implements TextContent
{
	// Stuff for NewLines et al, lazily initialised.
	private LineUtil.LineMap lineMap;

	/**
	 * Holds the same text as chars; both are fixed at construction.
	 */
	private final String content;

	private final char[] chars;

	// pure optional
	private final FileModel reader;

	// parsed delimiter information - optional
	private DelimiterIndex delimiters;

	// name components
	private String name;

	private String extension;

	/**
	 * Unnamed text source.
	 *
	 * @param content
	 *        plain text data
	 */
	public TextSource(final String content)
	{
		this.content = content;
		// A null content throws NullPointerException here.
		chars = content.toCharArray();
		reader = null;
	}

	/**
	 * Unnamed stream source.
	 *
	 * @param stream
	 *        source text stream
	 */
	public TextSource(final InputStream stream)
	{
		// The whole stream is read before the object exists; FileSource and NamedStreamSource
		// build on this.
		this(TextFiles.readStreamDefaultCharset(stream));
	}

	/**
	 * Data source initialised from a model.
	 *
	 * @param reader
	 *        text file reader model
	 * @throws FileModel.ResourceReadException
	 *         if the content cannot be read
	 */
	public TextSource(final FileModel reader) throws FileModel.ResourceReadException
	{
		content = reader.getContent();
		chars = content.toCharArray();
		this.reader = reader;
		// Attached last, so the model only sees this source once content, chars and reader are
		// set.
		reader.attach(this);
	}

	/**
	 * Retrieve NewLine positions and line numbers.
	 *
	 * @return line information
	 */
	public LineUtil.LineMap getLineMap()
	{
		// Built once from chars, so later writes to the array from getChars do not show up here.
		if (lineMap == null)
		{
			lineMap = LineUtil.createLineMap(chars, getName());
		}
		return lineMap;
	}

	/**
	 * Retrieve NewLine positions.
	 *
	 * @return offsets of NewLines
	 */
	public LineUtil.LineSeparator getLineStarts()
	{
		return getLineMap().getLineOffsets();
	}

	/**
	 * Retrieve line number for data source.
	 *
	 * @return highest line number
	 */
	public int getLineNumber()
	{
		return getLineMap().getLineCount();
	}

	/**
	 * Retrieve name of this data source.
	 *
	 * @return string, never null
	 */
	@Override
	public final String getName()
	{
		// Computed once, with each backslash turned into a slash: "C:\a\b.txt" is kept as
		// "C:/a/b.txt".
		if (name == null)
		{
			name = computeName().replaceAll("\\\\", "/");
		}
		return name;
	}

	@Override
	public final String getExtension()
	{
		if (extension == null)
		{
			final String fullName = getName();
			// The last dot in the final path segment counts: "a/b.tar.gz" gives "gz", "dir.v2/file"
			// gives "", and no dot gives "".
			final int dotOffset = fullName.lastIndexOf('.');
			if (dotOffset > fullName.lastIndexOf('/'))
			{
				extension = fullName.substring(dotOffset + 1);
			}
			else
			{
				extension = "";
			}
		}
		return extension;
	}

	/**
	 * Generate a name for this source.
	 *
	 * @return meaningful and ideally unique name, never null
	 */
	protected String computeName()
	{
		if (reader != null)
		{
			// use reader name, this is pretty good
			return reader.getFullPath().toString();
		}

		// unnamed, simulate name
		final StringBuilder builder = new StringBuilder();
		// Yields e.g. "[Unnamed content: 42 chars]", so unnamed sources of equal length share a
		// name.
		builder.append("[Unnamed content: ").append(getContent().length()).append(" chars]");
		return builder.toString();
	}

	/**
	 * Retrieve content of this data source as a character array. <i>Not</i> to be used to
	 * modify the content.
	 *
	 * @return backend char array
	 */
	public char[] getChars()
	{
		// The field itself is returned, so writes change this source's chars but not its content.
		return chars;
	}

	@Override
	public String getContent()
	{
		return content;
	}

	/**
	 * Extract delimiter index which has been parsed, or null.
	 *
	 * @return delimiter index, or null
	 */
	@Override
	public DelimiterIndex getDelimiters()
	{
		return delimiters;
	}

	/**
	 * Assign a delimiter index, or delete.
	 *
	 * @param delimiters
	 *        delimiter index, or null
	 */
	public void setDelimiters(final DelimiterIndex delimiters)
	{
		this.delimiters = delimiters;
	}

	/**
	 * Retrieve reader.
	 *
	 * @return file reader model, or null
	 */
	public FileModel getReader()
	{
		return reader;
	}

	/**
	 * Parse delimiters.
	 *
	 * @param source
	 * @throws com.velmetia.logic.MatchException
	 */
	@Deprecated
    private void applyDelimiters(final TextSource source) throws MatchException
	{
		// Check preferences for subrange information
		final boolean useDelimiters = ReversePlugin.getInstance().getPreferences()
				.getBoolean("com.velmetia.codegen.reverse.frontend.UseDelimiterInformation", false);
		if (useDelimiters)
		{
			// Parse list.
			// TODO Marker hard-coded here
			source.setDelimiters(DelimiterParser.getInstance().parse(source, "{", "}"));
		}
		else
		{
			// When the preference is off, which is its default, an empty index is set rather than
			// null.
			source.setDelimiters(new DelimiterIndex());
		}
	}
}
