package com.velmetia.obf.constraints;

import java.util.StringTokenizer;

/**
 * Utility with static methods to strip prefixes from the lines of a text.
 *
 */
public class StringStripper
{
	/**
	 * Strips given patterns from the left side of each line in an input text.
	 *
	 * @param text text that is used as base for stripping
	 * @param pattern pattern used to strip text
	 * @param stripOtherChars true if the pattern is split at whitespace and each part as well
	 *            as leading whitespace is stripped; else only the whole pattern is stripped.
	 * @return the stripped text
	 */
	public static String stripPrefixes(String text, String pattern, boolean stripOtherChars)
	{
		// Null and empty text are returned unchanged.
		if (text == null || text.length() == 0) return text;

		String patterns[] = null;
		if (stripOtherChars)
		{
			// Splits at single whitespace characters, so runs of whitespace give empty parts;
			// those are skipped below.
			patterns = pattern.split("\\s");
		}

		StringBuilder builder = new StringBuilder();

		// trim each line
		for (StringTokenizer tok = new StringTokenizer(text, "\n", true); tok.hasMoreTokens();)
		{
			String output = tok.nextToken();
			if (stripOtherChars)
			{
				if (!output.equals("\n"))
				{
					// trim the beginning
					output = trimLeadingWhitespace(output);

					// remove each pattern part
					for (String pat : patterns)
					{
						if (pat.length() > 0)
						{
							if (output.startsWith(pat))
							{
								output = output.substring(pat.length());
							}

							// trim the whitespace that follows
							output = trimLeadingWhitespace(output);
						}
					}
				}

				builder.append(output);
			}
			else
			{
				// only strip the pattern
				if (output.startsWith(pattern))
				{
					output = output.substring(pattern.length());
				}

				builder.append(output);
			}
		}

		return builder.toString();
	}




	private static String trimLeadingWhitespace(String str)
	{
		int i = 0;
		int length = str.length();
		while (i < length)
		{
			// Every char up to ' ' counts as whitespace, control characters included.
			if (str.charAt(i) <= ' ')
			{
				i++;
			}
			else
			{
				break;
			}
		}

		return i > 0 ? str.substring(i, length) : str;
	}
}
