package com.velmetia.lexer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * The characters of an edited text for the direct edit lexers. Characters are read on demand and
 * kept with their line and column, so that the lexer can back up and tokens know where they begin
 * and end. Reading past the end throws an IOException, which ends the token stream.
 */
public class CharStream {

	private Reader input;
	private char[] chars = new char[128];
	private int[] lines = new int[128];
	private int[] columns = new int[128];
	/** Number of characters read from the input. */
	private int count;
	/** Index of the last character handed out. */
	private int pos;
	private int tokenBegin;
	/** Line and column of the next character read from the input. */
	private int line;
	private int column;
	private boolean afterCR;

	public CharStream(Reader input, int startLine, int startColumn) {
		ReInit(input, startLine, startColumn);
	}

	public CharStream(InputStream input, String encoding, int startLine, int startColumn) throws UnsupportedEncodingException {
		this(encoding == null ? new InputStreamReader(input) : new InputStreamReader(input, encoding), startLine, startColumn);
	}

	public void ReInit(Reader input, int startLine, int startColumn) {
		this.input = input;
		count = 0;
		pos = -1;
		tokenBegin = 0;
		line = startLine;
		column = startColumn;
		// where the text begins, also the bounds of the end-of-input token of an empty text
		lines[0] = startLine;
		columns[0] = startColumn;
		afterCR = false;
	}

	public void ReInit(InputStream input, String encoding, int startLine, int startColumn) throws UnsupportedEncodingException {
		ReInit(encoding == null ? new InputStreamReader(input) : new InputStreamReader(input, encoding), startLine, startColumn);
	}

	/** Reads the first character of the next token. */
	public char BeginToken() throws IOException {
		char c = readChar();
		tokenBegin = pos;
		return c;
	}

	public char readChar() throws IOException {
		if (pos + 1 < count) {
			return chars[++pos];
		}
		int c = input.read();
		if (c < 0) {
			throw new IOException("End of text");
		}
		if (count == chars.length) {
			chars = java.util.Arrays.copyOf(chars, count * 2);
			lines = java.util.Arrays.copyOf(lines, count * 2);
			columns = java.util.Arrays.copyOf(columns, count * 2);
		}
		// A line feed right after a carriage return ends the same line.
		if (c == '\n' && afterCR) {
			lines[count] = line - 1;
			columns[count] = columns[count - 1] + 1;
		} else {
			lines[count] = line;
			columns[count] = column;
			if (c == '\n' || c == '\r') {
				line++;
				column = 1;
			} else {
				column++;
			}
		}
		afterCR = c == '\r';
		chars[count++] = (char) c;
		return chars[++pos];
	}

	/** Puts the last amount characters back, to be read again. */
	public void backup(int amount) {
		pos -= amount;
	}

	public String GetImage() {
		return new String(chars, tokenBegin, pos - tokenBegin + 1);
	}

	public int getBeginLine() {
		return lines[tokenBegin];
	}

	public int getBeginColumn() {
		return columns[tokenBegin];
	}

	public int getEndLine() {
		return lines[Math.max(pos, 0)];
	}

	public int getEndColumn() {
		return columns[Math.max(pos, 0)];
	}
}
