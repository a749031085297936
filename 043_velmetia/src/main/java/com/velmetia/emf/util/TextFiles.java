package com.velmetia.emf.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.content.IContentDescription;

/**
 * Utilities for characters, strings, and text files.
 */
public class TextFiles {
	
	/**
	 * Null becomes "". Each newline, return or tab becomes one space, so "\r\n" becomes two
	 * spaces.
	 */
	public static String stripLineBreaks(String str) {
		if (str == null) {
			return "";
		}
		return str.replaceAll("[\n\r\t]", " ");
	}
	
	/**
	 * Truncates the given {@code String} to a maximum {@code length}. Any
	 * {@code String} that exceeds the maximum length is terminated with ellipsis ("...").
	 * 
	 * @param str
	 *            a {@code String}
	 * @param length
	 *            a maximum length
	 * @return it, truncated to the {@code length}, or not
	 */
	public static String truncate(String str, int length) {
		String result = str != null ? str : "";
		// A length of zero or less disables truncation. The result can be three characters longer
		// than length: truncate("abcdef", 3) gives "abc...".
		if (str != null && length > 0 && str.length() > length) {
			result = str.substring(0, length) + "...";
		}
		return result;
	}
	
	/**
	 * Queries whether a {@code sequence} of characters contains no upper case characters.
	 * 
	 * @param sequence a character sequence, or {@code null}
	 * @return whether the {@code sequence} is all lower case. Null or empty returns {@code true}
	 */
	public static boolean isAllLowerCase(CharSequence sequence) {
		boolean result = true;
	
		if (sequence != null) {
			// Stops at the first upper-case character.
			for (int i = 0, len = sequence.length(); result && (i < len); i++) {
				result = !Character.isUpperCase(sequence.charAt(i));
			}
		}
		return result;
	}
	
	/**
	 * Read an extant {@code file} from the Eclipse resource system.
	 * 
	 * @param file
	 *            a file
	 * @return its content decoded as a string, or {@code null} if it does not
	 *         {@linkplain IFile#exists() exist}
	 * @throws CoreException
	 */
	public static String readFileIfExists(IFile file, boolean refresh, IProgressMonitor monitor) throws CoreException {
		if (!file.exists()) {
			return null;
		}
	
		if (refresh) {
			// Refreshes only when the resource tree is out of sync with the file system.
			if (!file.isSynchronized(IResource.DEPTH_INFINITE)) {
				file.refreshLocal(IResource.DEPTH_INFINITE, monitor);
			}
		}
		return readText(file);
	}
	
	public static String readText(IFile file) throws CoreException {
		// May be null, in which case readStreamWithCharset falls back to the workspace default.
		Charset charset = detectFileCharset(file);
		return readStreamWithCharset(file.getContents(), charset);
	}
	
	public static String readFile(File file) throws FileNotFoundException {
		return readStreamDefaultCharset(new FileInputStream(file));
	}
	
	/**
	 * Precedence is byte order mark, then the given charset, then the workspace default.
	 */
	public static String readStreamWithCharset(InputStream in, Charset charset) {
		Reader reader = null;
	    try {
	        in = new BufferedInputStream(in);
	        // a byte order mark takes precedence over the given charset
	        Charset encoding = detectBomCharset((BufferedInputStream) in);
	        if (encoding == null) {
	        	if (charset == null) {
	        		encoding = defaultWorkspaceCharset();
	        	} else {
	        		encoding = charset;
	        	}
	        }
	        
	        StringBuilder out = new StringBuilder();
			reader = new InputStreamReader(in, encoding);
			// readAllChars closes the reader and returns null, so the finally block does not close
			// it again.
			reader = readAllChars(reader, out);
			return out.toString();
	    } catch (IOException e) {
			throw new RuntimeException(e);
	    } finally {
	        if (reader != null) {
	            try {
	                reader.close();
	            } catch (IOException ex) {
	                // nothing to do
	            }
	        } else {
	            try {
	                in.close();
	            } catch (IOException ex) {
	                // nothing to do
	            }
	        }
	    }
	}
	
	public static String readStreamDefaultCharset(InputStream in) {
		return readStreamWithCharset(in, null);
	}
	
	/**
	 * Falls back to the JVM default when the workspace cannot be reached or names an unknown
	 * charset.
	 */
	public static Charset defaultWorkspaceCharset() {
		Charset result = Charset.defaultCharset();
		try {
			String workspaceCharset = 
					ResourcesPlugin.getWorkspace().getRoot().getDefaultCharset();
			if (workspaceCharset != null) {
				result = Charset.forName(workspaceCharset);
			}
		} catch (Exception e) {
			// not critical
		}
		return result;
	}
	
	/**
	 * A UTF-16 byte order mark from the content description wins over the file's declared charset.
	 * Returns null when neither resolves to a known charset.
	 */
	public static Charset detectFileCharset(IFile file) throws CoreException {
		String encoding = null;
		try {
			IContentDescription description = file.getContentDescription();
			if (description != null) {
				Object byteOrderMark = description.getProperty(IContentDescription.BYTE_ORDER_MARK);
				if (byteOrderMark != null) {
					// Compared by identity against the IContentDescription constants.
					if (byteOrderMark == IContentDescription.BOM_UTF_16BE) {
						encoding = "UTF-16BE";
					} else if (byteOrderMark == IContentDescription.BOM_UTF_16LE) {
						encoding = "UTF-16LE";
					}
				}
			}
			
			if (encoding == null) {
				encoding = file.getCharset();
			}
		} catch (CoreException e) {
			// don't care
		}
		
		if (encoding != null) {
			try {
				return Charset.forName(encoding);
			} catch (Exception e) {
				// not critical
			}
		}
		
		return null;
	}
	
	public static Charset detectUrlCharset(URL url) {
		BufferedInputStream stream = null;
		try {
			// Only the leading bytes are read. The stream is closed before returning.
			stream = new BufferedInputStream(url.openStream());
			Charset bomCharset = detectBomCharset(stream);
			if (bomCharset != null) {
				return bomCharset;
			} else {
				return defaultWorkspaceCharset();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					// don't care
				}
			}
		}
	}
	
	/**
	 * On return the stream is positioned just after a recognised byte order mark, or back at the
	 * start when none matched. A read past the end gives -1, which fails every comparison.
	 */
	private static Charset detectBomCharset(BufferedInputStream in) {
		try {
			boolean isDetected = true;
			Charset result = null;
			in.mark(10 * 1024 * 1024);
			
			switch (in.read()) {
			case 0x00: // big-endian
				isDetected &= (0x00 == in.read());
				isDetected &= (0xfe == in.read());
				isDetected &= (0xff == in.read());
				result = Charset.forName("UTF-32BE");
				break;
			case 0xef: // UTF-8
				isDetected &= (0xbb == in.read());
				isDetected &= (0xbf == in.read());
				result = Charset.forName("UTF-8");
				break;
			case 0xfe: // big-endian UTF-16
				isDetected &= (0xff == in.read());
				result = Charset.forName("UTF-16BE");
				break;
			// FF FE 00 00 selects UTF-32LE. Otherwise the stream is reset and the two marker bytes
			// are read again, so the third byte stays unread.
			case 0xff: // little-endian
				isDetected &= (0xfe == in.read());
				switch (in.read()) {
				case 0x00:
					isDetected &= (0x00 == in.read());
					result = Charset.forName("UTF-32LE");
					break;
				default:
					in.reset();
					isDetected &= (0xff == in.read());
					isDetected &= (0xfe == in.read());
					result = Charset.forName("UTF-16LE");
					break;
				}
				break;
			default:
				isDetected = false;
				break;
			}
			
			if (!isDetected) {
				result = null;
				in.reset();
			}
		
			return result;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	private static Reader readAllChars(Reader reader, StringBuilder out)
			throws IOException {
		// Reads until read returns 0 or -1.
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = reader.read(buf)) > 0) {
			out.append(buf, 0, numRead);
		}
		reader.close();
		reader = null;
		return reader;
	}

}
