package com.velmetia.codegen.util;

import com.velmetia.obf.logging.ErrorMessages;
import com.velmetia.obf.logging.ErrorReporter;
import com.velmetia.obf.util.FileContentReader;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Detects and converts line endings, using project-specific preferences where set.
 */
public class LineEndings {   // $codepro.audit.disable largeClass
  public enum LineSeparator {
    CRLF("\r\n"), LF("\n"), CR("\r"); //$NON-NLS-1$ //$NON-NLS-2$

    private final String separator;

    LineSeparator(String separator) {
      this.separator = separator;
    }

    /**
     * Get separator string.
     * @return the separator string
     */
    public String getSeparator() {
      return separator;
    }

    /**
     * Returns null for any string other than exactly "\n", "\r" or "\r\n", including null.
     */
    private static LineSeparator fromSeparatorString(String separator) {
      if (LF.getSeparator().equals(separator))
        return LF;
      else if (CR.getSeparator().equals(separator))
        return CR;
      else if (CRLF.getSeparator().equals(separator))
        return CRLF;
      return null;
    }
  }

  /**
   * count is the number of line breaks of all kinds, with each CR LF pair counted once.
   */
  public static final class SeparatorDetection {
    private final LineSeparator separator;
    private final int count;

    public SeparatorDetection(LineSeparator separator, int count) {
      this.separator = separator;
      this.count = count;
    }

    public LineSeparator getSeparator() {
      return separator;
    }

    public int getCount() {
      return count;
    }
  }

  /**
   * Only convertToSeparator is overridden. setSeparator and updateProjectSeparator still change
   * its state, but never its output.
   */
  public static final LineEndings IDENTITY = new LineEndings() {
    @Override
    public String convertToSeparator(String input) {
      return input;
    }
  };

  /**
   * Read from the instance preferences when the object is created, so construction needs the
   * platform preferences service.
   */
  private LineSeparator separator = getDefaultSeparator();
  private IProject project;

  public String convertToSeparator(String input) {
    return convertLineEndings(input, separator);
  }

  /**
   * Replace line separators in <code>input</code> with separator
   * @param input the line separators in this input will be replaced.
   * @param separator the separator to use
   * @return the replaced input.
   */
  public static String convertLineEndings(String input, LineSeparator separator) {    // $codepro.audit.disable cyclomaticComplexity
    // Unchanged stretches are copied in bulk from lastInsert, and breaks that already match
    // separator stay in place. Example: "a\r\nb\nc" converted to LF gives "a\nb\nc", and only the
    // CR LF pair is rewritten.
    char[] cs = input.toCharArray();
    int lastInsert = 0;
    boolean replaced = false;
    StringBuilder output = new StringBuilder();
    for (int i = 0; i < cs.length; i++) {
      char c = cs[i];

      // '\0' stands for "no next char", so a CR at the very end is treated as a lone CR.
      char n = '\0'; // $codepro.audit.disable literalAsArgument
      if (cs.length > i + 1) {
        n = cs[i + 1];
      }

      if (c == '\n') { // $codepro.audit.disable multiNestingLevel, literalAsArgument
        // separator must not be null once the input contains a line break that needs replacing;
        // getSeparator is called on it.
        if (separator != LineSeparator.LF) {
          output.append(input.substring(lastInsert, i));
          output.append(separator.getSeparator());
          lastInsert = i + 1;
          replaced = true;
        }
      } else {
        if (c == '\r') {
          if (n == '\n') {
            // first off: CR+LF? (Win)
            if (separator != LineSeparator.CRLF) {
              output.append(input.substring(lastInsert, i)); // $codepro.audit.disable multiNestingLevel
              output.append(separator.getSeparator());
              lastInsert = i + 2;
              replaced = true;
            }
            // Skips the LF of the pair even when nothing was replaced, so it is never treated as a
            // separate LF.
            i++; // skip the LF   // $codepro.audit.disable multiNestingLevel
          } else {
            // CR (Mac)
            if (separator != LineSeparator.CR) {
              output.append(input.substring(lastInsert, i)); // $codepro.audit.disable multiNestingLevel
              output.append(separator.getSeparator());
              lastInsert = i + 1;
              replaced = true;
            }
          }
        }
        // else: neither CR nor \n
      }
    }

    // When nothing needed replacing, the same input instance is returned.
    if (replaced) {
      if (input.length() > lastInsert) {
        output.append(input.substring(lastInsert)); // copy over remaining input
      }
      return output.toString();
    } else {
      return input;
    }
  }

  /**
   * Update line endings for provided resource or container.
   * @param resource  the IProject, IFolder, IFile or null.
   */
  public void updateProjectSeparator(IContainer resource) {
    // Preferences are re-read only when the project changes, so a later change to the project's
    // preference is not seen until another project is set. A null resource selects the default
    // separator, unless the project was already null.
    IProject p = resource != null ? resource.getProject() : null;
    if (project == p)
      return;
    project = p;
    setSeparator(detectProjectSeparator(project));
  }

  /**
   * Set the separator.
   * @param separator  the new separator to use
   */
  public void setSeparator(LineSeparator separator) {
    this.separator = separator;
  }

  /**
   * Obtain line separator from projects preference store.
   * @param project    the project
   * @return  the line separator for project, or the default value if none is
   *          defined according to the preferences
   */
  public static LineSeparator detectProjectSeparator(IProject project) {
    // Without a project preference, falls back to the instance preference and then to the system
    // separator.
    LineSeparator s = null;

    if (project != null) {
      s = readSeparatorFromPreferences(getProjectPreferences(project));
    }

    if (s == null) {
      s = getDefaultSeparator();
    }

    return s;
  }

  /**
   * Try to guess the line endings used in a stream.
   * @param s a storage
   * @return the detected line separator, or the default one
   */
  public static LineSeparator detectStorageSeparator(IStorage s) {
    // Files use their project's preference rather than their content; only other storages are
    // scanned.
    if (s instanceof IFile) {
      return detectProjectSeparator(((IFile) s).getProject());
    }

    InputStream is = null;
    try {
      is = s.getContents();
      String text = FileContentReader.readContents(is);
      return LineEndings.fromText(text);
    } catch (CoreException ex) {
      // A failure to read the contents is logged, and the default separator is returned.
      ErrorReporter.getInstance().log(ex.getStatus());
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }

    return getDefaultSeparator();
  }

  /**
   * Detect specific(most likely) line separator from a text
   * @param text the text to extract the line separator from
   * @return the line separator to be used.
   */
  public static LineSeparator fromText(String text) {
    // "[unknown]" only serves as the name in warnings.
    SeparatorDetection d = detectSeparator(text.toCharArray(), "[unknown]");//$NON-NLS-1$
    if (d != null && d.getSeparator() != null) {
      return d.getSeparator();
    } else {
      return LineEndings.getDefaultSeparator();
    }
  }

  /**
   * Try to guess the line endings used in a stream.
   * @param content The contents
   * @param name The name of stream
   * @return A SeparatorDetection for the content, or the most specific one
   */
  public static SeparatorDetection detectSeparator(char[] content, String name) {   // $codepro.audit.disable cyclomaticComplexity
    int win = 0;
    int lin = 0;
    int mac = 0;

    // scan
    for (int i = 0; i < content.length; i++) {
      char c = content[i];
      if (c == '\n') {
        lin++;
      } else {
        if (c == '\r') {
          char n = '\0';   // $codepro.audit.disable literalAsArgument
          if (content.length > i + 1) {
            n = content[i + 1];
          }
          if (n == '\n') {
            win++;
            i++; // skip LF
          } else {
            mac++;
          }
        }
      }
    }

    // Example: "a\r\nb\nc\n" gives win 1, lin 2, mac 0 and count 3. The result is LF, with a
    // mixed-endings warning.
    int count = win + lin + mac;

    if (lin > mac && lin > win) {
      if (mac + win > 0) {
        String message = name + ": Detected Linux line endings, but text also contains other line endings."; //$NON-NLS-1$
        ErrorReporter.getInstance().report(ErrorMessages.LogSeverity.WARNING, message);
      }
      return new SeparatorDetection(LineEndings.LineSeparator.LF, count);
    }

    if (mac > lin && mac > win) {
      if (lin + win > 0) {
        String message = name + ": Detected Mac line endings, but text also contains other line endings."; //$NON-NLS-1$
        ErrorReporter.getInstance().report(ErrorMessages.LogSeverity.WARNING, message);
      }
      return new SeparatorDetection(LineEndings.LineSeparator.CR, count);
    }

    if (win > mac && win > lin) {
      if (mac + lin > 0) {
        String message = name + ": Detected Windows line endings, but text also contains other line endings."; //$NON-NLS-1$
        ErrorReporter.getInstance().report(ErrorMessages.LogSeverity.WARNING, message);
      }
      return new SeparatorDetection(LineEndings.LineSeparator.CRLF, count);
    }

    // Ties, such as one CRLF and one LF, give a null separator with a warning. Text with no break
    // at all also gives null, but without a warning.
    if (count > 0) {
      String message = name + ": Cannot determine new line separator for given text."; //$NON-NLS-1$
      ErrorReporter.getInstance().report(ErrorMessages.LogSeverity.WARNING, message);
    }

    return new SeparatorDetection(null, count);
  }

  private static LineSeparator readSeparatorFromPreferences(Preferences preferences) {
    try {
      // A missing node, a missing key, an unknown value or a BackingStoreException all yield null,
      // which callers read as "no preference".
      if (preferences.nodeExists(Platform.PI_RUNTIME)) {
        String line = preferences.node(Platform.PI_RUNTIME).get(Platform.PREF_LINE_SEPARATOR, null);
        return LineSeparator.fromSeparatorString(line);
      }
    } catch (BackingStoreException e) {
      // ignore
    }
    return null;
  }

  private static LineSeparator getDefaultSeparator() {

    // Can return null when neither the preference nor the system line.separator is one of the
    // three known separators.
    LineSeparator s = readSeparatorFromPreferences(getInstancePreferences());
    if (s != null) {
      return s;
    }

    // fall back to the system's line separator
    String nl = System.getProperty("line.separator"); //$NON-NLS-1$
    return LineSeparator.fromSeparatorString(nl);
  }

  private static Preferences getInstancePreferences() {
    IPreferencesService service = Platform.getPreferencesService();
    return service.getRootNode().node(InstanceScope.SCOPE);
  }

  private static Preferences getProjectPreferences(IProject project) {
    IPreferencesService service = Platform.getPreferencesService();
    return service.getRootNode().node(ProjectScope.SCOPE).node(project.getName());
  }
}
