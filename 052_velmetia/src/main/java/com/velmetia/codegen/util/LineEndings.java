package com.velmetia.codegen.util;

import com.velmetia.obf.util.FileContentReader;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Detects line endings in text and converts them to the line separator
 * preferred for a project, the running instance or the platform.
 */
public class LineEndings {
	
  /**
   * Shared instance that returns text unchanged, whatever separator it holds.
   */
  public static final LineEndings IDENTITY = new LineEndings() { @Override public String applyLineEndings(String text) {return text;}};
  
	/**
	 * A line separator for Text Files. Include all common types: CRLF for Windows, LF for Linux, and
	 * CR for Mac.
	 */
	public enum LineSeparator {
    
		CRLF("\r\n"), LF("\n"), CR("\r");

		LineSeparator(String value) {
			this.value = value;
		}

		/**
		 * Returns the text representation (e.g. CRLF = '\r\n') of this
		 * LineSeparator.
		 * 
		 * @return the text representation of this LineSeparator.
		 */
		public String getValue() {
			return value;
		}

		/**
		 * Returns a {@link LineSeparator} enum whose {@link #value} equals the
		 * input.
		 * 
		 * @param value
		 *            the value of the <em>LineSeparator</em> enum that is
		 *            requested.
		 * @return the <em>LineSeparator</em> enum based on the input value, or null
		 */
		private static LineSeparator fromValue(String value) {
			// Returns null for any value other than these three, including null.
			if (LF.getValue().equals(value)) {
				return LF;
			} else if (CR.getValue().equals(value)) {
				return CR;
			} else if (CRLF.getValue().equals(value)) {
				return CRLF;
			} else {
				return null;
			}
		}

		private final String value;

	}
	
	public static final class DetectedLineEndings{			
		private final LineSeparator separator;
		private final int count;
		public DetectedLineEndings(LineSeparator separator, int count) {
			super();
			this.separator = separator;
			this.count = count;
		}
		/**
		 * @return the separator
		 */
		public LineSeparator getSeparator() {
			return separator;
		}
		/**
		 * @return the count
		 */
		public int getCount() {
			return count;
		} 
	}

  /**
	 * Takes the input text and applies the line endings for the current line
	 * separator.
	 * 
	 * @param text
	 *            the input text
	 * @return the input text with the line endings applied
	 */
  public String applyLineEndings(String text) {
		return convertLineEndings(text, lineSeparator);
	}

	/**
	 * Reconfigure the given text's line separators to match the given separator.
	 */
  public static String convertLineEndings(String text, LineSeparator separator) {
		// Works in a single pass, copying the text between line breaks. A break already in the
		// target form is not cut out; it is copied with the following segment. CR followed by LF
		// counts as one break. If nothing needed rewriting, the original string is returned.
		// Example: "a\r\nb\nc" converted to LF gives "a\nb\nc", and the existing "\n" is copied
		// unchanged.
		char[] chars = text.toCharArray();
		boolean found = false;
		int start = 0;
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			// 0 marks the end of the text, so a trailing CR is treated as a lone CR.
			char next = ((chars.length > i + 1) ? chars[i + 1] : 0);
			if (c == '\n') { // found a LF?
				if (separator != LineSeparator.LF) {
					result.append(text.substring(start, i)).append(
							separator.getValue());
					found = true;
					start = i + 1;
				}
				// next check for a CR, and deal with that
			} else if (c == '\r') { // found a CR?
				if (next == '\n') {
					if (separator != LineSeparator.CRLF) {
						result.append(text.substring(start, i)).append(
								separator.getValue());
						found = true;
						start = i + 2;
					}
					// The LF of a CRLF is skipped whether or not the pair was rewritten, so it is
					// never also seen as a separate LF.
					i++; // skip over the next char
				} else {
					if (separator != LineSeparator.CR) {
						result.append(text.substring(start, i)).append(
								separator.getValue());
						found = true;
						start = i + 1;
					}
				}
			}
		}
		if (found) {
			if (text.length() > start) {
				result.append(text.substring(start));
			}
			return result.toString();
		}
		return text;
	}

	/**
	 * Update the line separator from the specified {@link IContainer}.
	 */
  public void updateFromContainer(IContainer container) {
		IProject prime = container != null ? container.getProject() : null;
		// Preferences are re-read only when the project changes. A repeat call for the same
		// project, or null twice, keeps the current separator even if the preference has changed
		// since.
		if (project == prime) {
			return;
		}
		this.project = prime;
		setLineSeparator(getProjectSeparator(this.project));
	}

	/**
	 * Set the line separator.
	 */
  public void setLineSeparator(LineSeparator separator) {
		lineSeparator = separator;
	}

	/**
	 * Get the line separator for the given project. If the project
	 * preferences define one, it is used. Otherwise, or if the project is
	 * null, it defers to the instance preferences / platform default (System
	 * Property line.separator).
	 */
  public static LineSeparator getProjectSeparator(IProject project) {
		// Order: project preference, then instance preference, then the system property.
		LineSeparator separator = null;
		if (project != null) {
			separator = preferencesSeparator(projectPreferences(project));
		}
		if (separator == null) {
			separator = defaultSeparator();
		}
		return separator;
	}

	/**
	 * Determine the line separator for the given storage, from its project
	 * if it is a file, otherwise from its contents.
	 */
  public static LineSeparator storageSeparator(IStorage storage) {
		// A file uses its project's setting, not its contents.
		if (storage instanceof IFile) {
			IProject project = ((IFile) storage).getProject();
			return getProjectSeparator(project);
		} else { // Not an IFile storage type, have to inspect contents.
			InputStream contents = null;
			try {
				contents = storage.getContents();
				return separatorFromText(FileContentReader.readContents(contents));
			} catch (CoreException exception) {
				// On a read failure the status is logged and the default separator is used.
				com.velmetia.obf.reporting.ErrorReporter.getInstance().log(exception.getStatus());
			} finally {
				if (contents != null) {
					try {
						contents.close();
					} catch (IOException exception) {
						// ignored
					}
				}
			}
		}
		return defaultSeparator();
	}

	/**
	 * Determine the separator for the given text contents, based on the number
	 * of each kind of line ending, or fallback to defaultSeparator if
	 * unable to tell which type of line separator it is.
	 */
  public static LineSeparator separatorFromText(String text) {
		// Falls back to the default when there are no breaks or when no single kind outnumbers
		// both others.
		DetectedLineEndings endings = detectLineEndings(text.toCharArray(), "[unknown]");
		if(endings != null && endings.getSeparator() != null){			
			return endings.getSeparator();
		}
		
		return defaultSeparator();
	}
  
  /**
   * Determine what types of line endings are in the text
   * 
   * @param text a non null text
   * @param warningTextHeader a string to insert into any log messages/warnings
   * @return a DetectedLineEndings which contains the total number of line
   *         endings and the dominant line ending, or a null separator if none dominates.
   */
  public static DetectedLineEndings detectLineEndings(char[] text, String warningTextHeader)
  {
    // CRLF counts once, not as CR plus LF. A kind wins only if it is strictly more frequent than
    // each other kind, and ties give a null separator. Example: "a\nb\r\nc\r\n" counts LF 1 and
    // CRLF 2, giving CRLF, total 3, and a mixed-endings warning. "a\nb\r" ties 1 to 1 and gives
    // null with total 2. Empty text gives null, 0 and no warning. The result itself is never null.
    int lfLineCount = 0;
    int crLineCount = 0;
    int crlfLineCount = 0; 
    for (int i = 0; i < text.length; i++) {
      char c = text[i];
      if(c== '\n') // found a LF?
      {
        lfLineCount++;
        // next check for a CR, and deal with that
      } 
      else if(c == '\r') // found a CR?
      {
        char next = ((text.length > i + 1) ? text[i + 1] : 0);
        if (next == '\n') {
          crlfLineCount++;
          i++; // skip over the next char
        } 
        else {
          crLineCount++;
        }        
      }
    }
    int total = lfLineCount+crLineCount+crlfLineCount;
    if(lfLineCount > crLineCount && lfLineCount > crlfLineCount){
      if(crLineCount+crlfLineCount !=0){
        String message = warningTextHeader;
        message += ": Detected Linux line endings, but text also contains other line endings.";
        com.velmetia.obf.reporting.ErrorReporter.getInstance().report(com.velmetia.obf.errors.ErrorCode.ErrorCategory.WARNING, message);
      }      
      return new DetectedLineEndings(LineSeparator.LF, total);
    }
    else if(crLineCount > lfLineCount && crLineCount > crlfLineCount){
      if(lfLineCount+crlfLineCount !=0){
        String message = warningTextHeader;
        message += ": Detected Mac line endings, but text also contains other line endings.";
        com.velmetia.obf.reporting.ErrorReporter.getInstance().report(com.velmetia.obf.errors.ErrorCode.ErrorCategory.WARNING, message);
      }
      return new DetectedLineEndings(LineSeparator.CR, total);
    }     
    else if(crlfLineCount > crLineCount && crlfLineCount > lfLineCount){
      if(crLineCount+lfLineCount !=0){
        String message = warningTextHeader;
        message += ": Detected Windows line endings, but text also contains other line endings.";
        com.velmetia.obf.reporting.ErrorReporter.getInstance().report(com.velmetia.obf.errors.ErrorCode.ErrorCategory.WARNING, message);
      }
      return new DetectedLineEndings(LineSeparator.CRLF, total);
    }
    if(total >0){
      String message = warningTextHeader;
      message += ": Cannot determine new line separator for given text.";
      com.velmetia.obf.reporting.ErrorReporter.getInstance().report(com.velmetia.obf.errors.ErrorCode.ErrorCategory.WARNING, message);  
    }
    
    return new DetectedLineEndings(null, total);
  }

	/**
	 * Returns the LineSeparator for the given preferences object, or null if
	 * none are found in the preferences.
	 * 
	 * @param preferences
	 * @return LineSeparator or null if none are found in the given preferences.
	 */
  private static LineSeparator preferencesSeparator(Preferences preferences) {
		try {
			// A missing option node, a missing key, an unrecognized value or a backing-store
			// failure all give null, meaning not set.
			if (!preferences.nodeExists(OPTION)) { // key node must exist.
				return null;
			}
			String value = preferences.node(OPTION).get(KEY, null);
			return LineSeparator.fromValue(value);
		} catch (BackingStoreException exception) {
			return null;
		}
	}

	/**
	 * Returns the default separator from preferences, or system property.
	 */
  private static LineSeparator defaultSeparator() {
		LineSeparator separator = preferencesSeparator(instancePreferences());
		if (separator != null) {
			return separator;
		}
		// Can still be null when the system property is not one of the three values.
		return LineSeparator.fromValue(System.getProperty("line.separator"));
	}

	/**
	 * returns the instance-level preferences (for the local running Eclipse
	 * instance).
	 * 
	 * @return Preferences for the eclipse local instance.
	 */
  private static Preferences instancePreferences() {
		return Platform.getPreferencesService().getRootNode().node(
				"instance");
	}

	/**
	 * Returns the project-level preferences for the specified project.
	 * 
	 * @param project
	 *            to get preferences for
	 * @return preferences for the project
	 */
  private static Preferences projectPreferences(IProject project) {
		return Platform.getPreferencesService().getRootNode().node(
				"project").node(project.getName());
	}

	/**
	 * OPTION and KEY are compile-time constants, so they are usable during class initialization,
	 * when IDENTITY's initializer calls defaultSeparator, even though they are declared later.
	 */
	private static final String OPTION = "org.eclipse.core.runtime";
	private static final String KEY = "line.separator";
	private IProject project;
	/**
	 * Each instance starts with the default separator and no project, so updateFromContainer(null)
	 * leaves it unchanged.
	 */
	private LineSeparator lineSeparator = defaultSeparator();
}
