/*
 * Builds conventions from textual configuration. parseArguments reads a parenthesised list of
 * quoted arguments. createConvention loads a convention class by simple name from a fixed package,
 * instantiates it and applies the arguments according to its type. combine merges two conventions,
 * reusing an existing composite or wrapping both in a new OR or AND composite. createConvention
 * sends its failures to the reporter and returns null, while parsing errors are thrown as
 * ConventionParseException.
 */
package com.velmetia.obf.convention;

import com.velmetia.codegen.reverse.frontend.parser.conventions.AbsoluteValueConvention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.Convention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.ForbiddenStringConvention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.FullyQualifiedNameConvention;
import com.velmetia.codegen.reverse.frontend.parser.conventions.QualifiedNameConvention;
import com.velmetia.obf.util.ContentEntry;
import com.velmetia.obf.messages.GeneratorMessage;
import com.velmetia.obf.reporting.ErrorReporter;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ConventionFactory
{
    /**
     * Creates an instance of a convention from string. The convention must
     * implement the Convention class and have an empty constructor. This method
     * may return NULL if there are errors creating the instance of convention.
     * 
     * @param conventionName The convention name
     * @param arguments The arguments
     * @param reporter The error reporter
     * @return A new instance of {@link Convention}
     */
    public static Convention createConvention(String conventionName, List<String> arguments, ErrorReporter reporter)
	{
		Class<?> conventionClass = null;
		try
		{
			// The name is a simple class name appended to CONVENTION_PACKAGE; any failure to load
			// it, not only a missing class, is reported as an unknown convention.
			conventionClass = Class.forName(CONVENTION_PACKAGE + conventionName);
		}
		catch (Exception e)
		{
			reporter.report(GeneratorMessage.UNKNOWN_CONTENT_CONVENTION, conventionName);
			return null;
		}
		
		// Guards the cast below, so a loadable class of another type is reported instead of
		// causing a ClassCastException.
		if (!Convention.class.isAssignableFrom(conventionClass))
		{
			reporter.report(GeneratorMessage.CONTENT_CONVENTION_REQUIRED, conventionClass);
			return null;
		}
		
		Convention convention;
		try
		{
			// A public no-argument constructor is required; each reflective failure is reported
			// with its message and the exception, and yields null.
			convention = (Convention) conventionClass.getConstructor().newInstance();
		}
		catch (SecurityException e)
		{
			reporter.report(GeneratorMessage.ERROR_INSTANTIATING_CONTENT_CONVENTION, conventionName, e.getMessage(), e);
			return null;
		}
		catch (NoSuchMethodException e)
		{
			reporter.report(GeneratorMessage.ERROR_INSTANTIATING_CONTENT_CONVENTION, conventionName, e.getMessage(), e);
			return null;
		}
		catch (IllegalArgumentException e)
		{
			reporter.report(GeneratorMessage.ERROR_INSTANTIATING_CONTENT_CONVENTION, conventionName, e.getMessage(), e);
			return null;
		}
		catch (InstantiationException e)
		{
			reporter.report(GeneratorMessage.ERROR_INSTANTIATING_CONTENT_CONVENTION, conventionName, e.getMessage(), e);
			return null;
		}
		catch (IllegalAccessException e)
		{
			reporter.report(GeneratorMessage.ERROR_INSTANTIATING_CONTENT_CONVENTION, conventionName, e.getMessage(), e);
			return null;
		}
		catch (InvocationTargetException e)
		{
			reporter.report(GeneratorMessage.ERROR_INSTANTIATING_CONTENT_CONVENTION, conventionName, e.getMessage(), e);
			return null;
		}
		
		// Configuring the convention
		if (arguments != null && arguments.size() > 0)
		{
			// With null or empty arguments the new instance is returned unconfigured; argument
			// handling is chosen by the first matching type in this chain.
			if (convention instanceof AbsoluteValueConvention)
			{
				AbsoluteValueConvention avc = (AbsoluteValueConvention) convention;
				for (String s: arguments)
				{
					avc.addWord(s);
				}
			}
			else if (convention instanceof ForbiddenStringConvention)
			{
				ForbiddenStringConvention fcc = (ForbiddenStringConvention) convention;
				// Only the first argument is used, its characters forming the forbidden set; any
				// further arguments are ignored.
				fcc.setForbidden(arguments.get(0).toCharArray());
			}
			else if (convention instanceof QualifiedNameConvention)
			{
				// For qualified names the reflectively created instance is discarded and replaced
				// by one built from the arguments. With more than three arguments no case matches
				// and the default instance is kept.
				String includeFirstStr = arguments.get(0);
				switch (arguments.size())
				{
					case 1:
						// One argument must be a single character, which is passed to the
						// constructor; for example "." gives the char '.'.
						if (includeFirstStr.length() != 1)
						{
							reporter.report(GeneratorMessage.QUALIFIED_NAME_CONVENTION_CHAR_REQUIRED, includeFirstStr);
							return null;
						}
						convention = new QualifiedNameConvention(includeFirstStr.charAt(0));
						break;
					case 2:
					{
						String groupNumberStr = arguments.get(1);
						int groupNumber = -1; 
						try
						{
							groupNumber = Integer.parseInt(groupNumberStr);
						}
						catch (NumberFormatException nfe)
						{
							reporter.report(GeneratorMessage.QUALIFIED_NAME_CONVENTION_NUMBER_REQUIRED, groupNumberStr, nfe);
							return null;
						}
						
						// The first argument must read as true, but another value is only
						// reported; the convention is still built, with -1 as the second
						// constructor argument.
						if (!Boolean.parseBoolean(includeFirstStr))
						{
							reporter.report(GeneratorMessage.QUALIFIED_NAME_CONVENTION_TRUE_REQUIRED, includeFirstStr);
						}
						convention = new QualifiedNameConvention(groupNumber, -1);
						break;
					}
					// Same as two arguments, with the third parsed as the second constructor
					// argument; for example ("true","2","1") gives (2, 1).
					case 3:
					{
						String groupNumberStr = arguments.get(1);
						int groupNumber = -1;
						try
						{
							groupNumber = Integer.parseInt(groupNumberStr);
						}
						catch (NumberFormatException nfe)
						{
							reporter.report(GeneratorMessage.QUALIFIED_NAME_CONVENTION_NUMBER_REQUIRED, groupNumberStr, nfe);
							return null;
						}
						
						String separatorPosStr = arguments.get(2);
						int separatorPos = -1;
						try
						{
							separatorPos = Integer.parseInt(separatorPosStr);
						}
						catch (NumberFormatException nfe)
						{
							reporter.report(GeneratorMessage.QUALIFIED_NAME_CONVENTION_NUMBER_REQUIRED, separatorPosStr, nfe);
							return null;
						}
						
						if (!Boolean.parseBoolean(includeFirstStr))
						{
							reporter.report(GeneratorMessage.QUALIFIED_NAME_CONVENTION_TRUE_REQUIRED, includeFirstStr);
						}
						convention = new QualifiedNameConvention(groupNumber, separatorPos);
						break;
					}
				}
			}
			else if (convention instanceof FullyQualifiedNameConvention)
			{
				FullyQualifiedNameConvention fqnc = (FullyQualifiedNameConvention)convention;
				
				// Only the first three arguments are used, as separator, pattern and enabled flag.
				// Boolean.parseBoolean makes any text other than true, ignoring case, mean
				// disabled.
				if (arguments.size() < 3)
				{
					reporter.report(GeneratorMessage.ERROR_CONFIGURING_CONTENT_CONVENTION, conventionName, "Three arguments are required: separator, pattern and enabled");
					return null;
				}
				
				// First argument is separator
				String separator = arguments.get(0);
				if (separator.length() != 1)
				{
					reporter.report(GeneratorMessage.ERROR_CONFIGURING_CONTENT_CONVENTION, conventionName, "The separator must be a single char");
					return null;
				}
				fqnc.setSeparator(separator.charAt(0));
				
				// Second argument is pattern
				fqnc.setPattern(arguments.get(1));
				
				// Third argument is enabled
				fqnc.setEnabled(Boolean.parseBoolean(arguments.get(2)));
				
				// Called only after all three setters, and never reached when validation above
				// fails.
				fqnc.configure();
			}
		}
		
		return convention;
	}
    
    
    private static final String CONVENTION_PACKAGE = "com.velmetia.codegen.reverse.frontend.parser.conventions.";

	/**
	 * Returns the number of characters consumed, counted in the trimmed text up to and including
	 * the closing ')', together with the unquoted argument values; text after ')' is not examined.
	 * For ("a") the loop reaches ')' at position 4, increments to 5 and stops, giving (5, [a]). An
	 * empty or blank string gives (0, []).
	 */
	public static Map.Entry<Integer, List<String>> parseArguments(String arg) throws ConventionParseException
	{
		// Ignore left and right spaces
		arg = arg.trim();
		
		List<String> list = new LinkedList<String>();
		if (arg.length() == 0)
		{
			return new ContentEntry<Integer, List<String>>(0, list);
		}
		else
		{
			//The first character must be a '('
			if (arg.charAt(0) != '(')
			{
				String error = String.format("Error parsing arguments '%s': The first character must be a '('.", arg);
				throw new ConventionParseException(error);
			}
		}
		
		// The opening '(' is dropped here, which is why posInString starts at 1: it is the index
		// in arg of the character being read and is used in error messages.
		char[] cs = arg.substring(1, arg.length()).toCharArray();
		
		final int LOOKING_START = 0;
		final int LOOKING_FINISH = 1;
		final int END = 2; // Found ")" in state LOOKING_START
		
		final char DOUBLEQ = '"';
		final char ESCAPE = '\\';
		
		// Current state of parsing automaton
		int state = LOOKING_START;
		
		// Is looking for an argument
		boolean lookingForANewArgument = true;
		
		// Current position in the cs[]. The first character is in pos 1
		int posInString = 1;
		
		// Found an escape char in an argument
		boolean escape = false;

		// Current character being parsed in the array cs[]
		char currentChar;
		
		// Auxiliary StringBuilder
		StringBuilder buffer = new StringBuilder();
		
		for (char aCs : cs)
		{
			currentChar = aCs;

			switch (currentChar)
			{
				// Two backslashes yield one literal backslash; a single one only arms the escape
				// flag for the next character.
				case ESCAPE:
					if (escape)
					{
						buffer.append(currentChar);
						escape = false;
					}
					else
					{
						escape = true;
					}
					break;
				case DOUBLEQ:
					// An escaped quote is kept as a literal quote and neither opens nor closes an
					// argument.
					if (escape)
					{
						buffer.append(currentChar);
						escape = false;
					}
					else if (state == LOOKING_START)
					{
						// A second quoted argument without a ',' in between, as in ("a" "b"), is
						// rejected; the flag is true before the first argument.
						if (! lookingForANewArgument)
						{
							// A DOUBLEQ must come after the ',' or the '('
							String error = String.format("Error parsing arguments '%s': Unsupported character '%s' at pos %s.", arg, currentChar, posInString);
							throw new ConventionParseException(error);
						}
						// Creates a new argument buffer
						buffer = new StringBuilder();
						
						state = LOOKING_FINISH;
						lookingForANewArgument = false;
					}
					else
					{
						// Finish the argument
						list.add(buffer.toString());
						
						// lookingForANewArgument stays false here, so only a ',' can allow the
						// next quoted argument.
						state = LOOKING_START;
					}
					break;
				default:
					// Inside a quoted argument every other character is taken literally
					if (state == LOOKING_FINISH)
					{
						// A backslash before any other character is kept, so a backslash followed
						// by n inside quotes stays as those two characters.
						if (escape)
						{
							buffer.append(ESCAPE);
							escape = false;
						}
						buffer.append(currentChar);
					}
					else
					{
						// Only spaces, TAB's, ',' or ')' are allowed at this point
						switch (currentChar)
						{
							case '\t':
							case ' ':
								break;
							case ')':
								state = END;
								// The extra increment makes the returned count include the ')',
								// because the break below skips the usual increment.
								posInString++;
								break;
							case ',':
								// Commas need not separate actual arguments: (,) and () both parse
								// to an empty list.
								lookingForANewArgument = true;
								break;
							default:
								// Error: Unsupported character
								String error = String
										.format(
												"Error parsing arguments '%s': Unsupported character '%s' at pos %s.",
												arg, currentChar, posInString);
								throw new ConventionParseException(error);
						}
					}
					break;
			}
			
			if (state == END)
				break;

			posInString++;
		}
		
		// Running out of characters before ')' is an error, reported differently depending on
		// whether a quoted argument is still open.
		if (state != END)
		{
			if (state == LOOKING_FINISH)
			{
				// Error: Finishing with arguments open
				String error = String.format("Error parsing arguments '%s': Last parameter is not closed by '\")'.", arg);
				throw new ConventionParseException(error);
			}
			else
			{
				// Error: Parenthesis open ...
				String error = String.format("Error parsing arguments '%s': Parameter list is not closed by a ')'.", arg);
				throw new ConventionParseException(error);
			}
		}
		
		return new ContentEntry<Integer, List<String>>(posInString, list);
	}

   /**
    * binary selects an OR composite when true and an AND composite otherwise, and only matters
    * when neither input is composite. An existing composite is modified in place and returned;
    * when both are composite, c2 is added to c1.
    */
   public static Convention combine(Convention c1, Convention c2, boolean binary)
   {
      Convention result;
     
      if (c1.isEquivalentTo(c2))
      {
         result = c1;
      }
      // Add c2 to the composite c1
      else if (c1 instanceof CompositeConvention)
      {
         ((CompositeConvention) c1).addIfAbsent(c2);
         result = c1;
      }
      // Add c1 to the composite c2
      else if (c2 instanceof CompositeConvention)
      {
         ((CompositeConvention) c2).addIfAbsent(c1);
         result = c2;
      }
      // Create and link both conventions
      else
      {
         CompositeConvention multi;
         
         if (binary)
         {
            multi = new OrConvention();
         }
         else
         {
            multi = new AndConvention();
         }
         // OrConvention may merge or drop c2 through its addChild rules, so the new composite can
         // end up with a single child.
         multi.addIfAbsent(c1);
         multi.addIfAbsent(c2);
         
         result = multi;
      }
      
      return result;
   }

}
