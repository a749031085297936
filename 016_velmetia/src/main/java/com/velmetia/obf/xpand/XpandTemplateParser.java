package com.velmetia.obf.xpand;

import java.io.IOException;
import java.io.Reader;

import org.antlr.runtime.ANTLRReaderStream;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.eclipse.internal.xpand2.ast.Template;
import org.eclipse.internal.xtend.xtend.parser.ErrorHandler;
import org.eclipse.internal.xtend.xtend.parser.ParseException;
import org.eclipse.internal.xtend.xtend.parser.SyntaxError;
import org.eclipse.internal.xtend.xtend.parser.XtendError;

/**
 * This is an utility class, which can be used as an entry point for the parser.
 */
public class XpandTemplateParser
{
	/**
	 * Parses a whole template; lexer and parser errors go to the same handler. With a null
	 * handler, the default one throws ParseException for each error.
	 */
	public static Template file(Reader is, final String fileName, ErrorHandler handler)
	{
		final ErrorHandler errorHandler = handler == null ? DEFAULT_ERROR_HANDLER : handler;
		try
		{
			ANTLRReaderStream input = new ANTLRReaderStream(is);

			XpandppLexer lex = new XpandppLexer(input)
			{
				@Override
				public void reportError(RecognitionException e)
				{
					reportSyntaxError(getErrorMessage(e, getTokenNames()), e, errorHandler);
				}
			};

			CommonTokenStream tokens = new CommonTokenStream(lex);
			XpandParser parser = new XpandParser(tokens, new XpandStatementFactory(fileName))
			{
				@Override
				public void reportError(RecognitionException e)
				{
					reportSyntaxError(getErrorMessage(e, getTokenNames()), e, errorHandler);
				}
			};

			return parser.template();
		}
		catch (IOException e)
		{
			// Read failures are rethrown unchecked.
			throw new RuntimeException(e);
		}
		catch (RecognitionException e)
		{
			// Returns null after reporting a recognition error that reached this point.
			reportSyntaxError(e.getMessage(), e, errorHandler);
			return null;
		}
	}

	/**
	 * Any RuntimeException thrown by the handler is passed on to the caller.
	 */
	private static void reportSyntaxError(String errorMessage, RecognitionException e, ErrorHandler handler)
	{
		try
		{
			if(e.token instanceof CommonToken)
			{
				CommonToken token = (CommonToken) e.token;
				handler.handleError(new SyntaxError(token.getStartIndex(), token.getStopIndex(), token.getLine(), errorMessage));
			}
			else
			{
				// Without a CommonToken, this falls back to the exception's index and line, a
				// one-character span, and the formatted errorMessage.
				handler.handleError(new SyntaxError(e.index, e.index + 1, e.line, errorMessage));
			}
		}
		catch (RuntimeException anything)
		{
			throw anything;
		}
	}

	private final static ErrorHandler DEFAULT_ERROR_HANDLER = new ErrorHandler()
	{
		@Override
		public void handleError(XtendError e)
		{
			throw new ParseException(e);
		}
	};
}
