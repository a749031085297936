/*
 * Formats Java source text with a JDT code formatter chosen per project, so the output follows a
 * Java project's own formatter options and the workspace defaults otherwise. generate wraps the
 * input in a JFace document, gets a formatter from formatterFor and applies the returned text edit
 * to that document. formatterFor puts a one-entry shortcut (lastProject/lastFormatter) in front of
 * a map of per-project formatters and a lazily built default, and this state persists across calls
 * on the same instance.
 */
package com.velmetia.obf.format;

import java.util.LinkedHashMap;
import java.util.Map;

import com.velmetia.codegen.java.JavaFileGenerator;
import com.velmetia.obf.errors.ErrorCode.ErrorCategory;
import com.velmetia.obf.formatting.CodeFormatMessages;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.formatter.CodeFormatter;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.text.edits.TextEdit;

/**
 * Handles code formatting.
 */
public class CodeFormatterService extends JavaFileGenerator {
  /**
   * Only projects that produce a formatter are stored, so projects without the Java nature always
   * resolve to the default formatter.
   */
  private final Map<IProject, CodeFormatter> formattersByProject;
  private CodeFormatter defaultFormatter;
  private IProject lastProject;
  private CodeFormatter lastFormatter;

  /**
   * Sole constructor.
   */
  public CodeFormatterService() {
    this.formattersByProject = new LinkedHashMap<IProject, CodeFormatter>();
  }

  /**
   * Tunnels code to the actual formatter and returns the formatted result.
   *
   * @param anInput
   *          The Java code to format.
   * @returns The Java code formatted according to the project's or workspace's settings, or null on error.
   */
  public String generate(IFile file, String anInput) {
    final CodeFormatter formatter = formatterFor(file);
    final IDocument document = new Document(anInput);
    String source = document.get();
    // Formats the whole text as one compilation unit at indentation level 0, and the null line
    // separator leaves the separator to the formatter. A null edit means the formatter could not
    // handle the source.
    final TextEdit edit = formatter.format(CodeFormatter.K_COMPILATION_UNIT, source, 0, source.length(), 0, null);

    if (edit != null) {
      try {
        edit.apply(document);
        return document.get();
      } catch (MalformedTreeException e) {
        registry.log(CodeFormatMessages.illegalEditTree, new Object[] { e.getMessage() });
      } catch (BadLocationException e) {
        registry.log(CodeFormatMessages.badLocation, new Object[] { e.getMessage() });
      }

      return null;
    } else {
      registry.log(CodeFormatMessages.unformattableFile, new Object[] { file });
    }

    return null;
  }

  private CodeFormatter formatterFor(final IFile file) {
    final IProject project = file.getProject();
    // Shortcut for repeated files of the same project. The null check stops a file without a
    // project from matching the initial null, so such files go to the default formatter path.
    if (project == this.lastProject && this.lastProject != null) {
      return this.lastFormatter;
    }

    if (project != null) {
      CodeFormatter answer = this.formattersByProject.get(project);
      if (answer != null) {
        this.lastProject = project;
        this.lastFormatter = answer;

        return answer;
      }

      answer = createProjectFormatter(project);
      if (answer != null) {
        this.formattersByProject.put(project, answer);

        this.lastProject = project;
        this.lastFormatter = answer;

        return answer;
      }
    }

    // Built once from the workspace-wide JavaCore options and shared by every project that yields
    // no project formatter.
    if (this.defaultFormatter == null) {
      this.defaultFormatter = ToolFactory.createCodeFormatter(JavaCore.getOptions(),
          ToolFactory.M_FORMAT_EXISTING);
    }

    this.lastProject = project;
    this.lastFormatter = this.defaultFormatter;

    return this.defaultFormatter;
  }

  private CodeFormatter createProjectFormatter(final IProject project) {
    final IJavaProject javaProject;
    try {
      // Returns null for a project without the Java nature, and throws for a closed or missing
      // project. Both cases make this method return null, and the caller then falls back to the
      // default formatter.
      javaProject = (IJavaProject) project.getNature(JavaCore.NATURE_ID);
    } catch (CoreException e) {
      registry.log(ErrorCategory.ERROR, e.getMessage(), e);
      return null;
    }

    if (javaProject != null) {
      // getOptions(true) lays the project's own settings over the workspace options, so options
      // the project does not set are inherited.
      return ToolFactory.createCodeFormatter(javaProject.getOptions(true), ToolFactory.M_FORMAT_EXISTING);
    }

    return null;
  }

  /**
   * @see com.velmetia.codegen.filter.FileGenerator#supportsBehavioral()
   */
  @Override
  public boolean supportsBehavioral() {
    return false;
  }

  /**
   * @see com.velmetia.codegen.filter.FileGenerator#supportsStructural()
   */
  @Override
  public boolean supportsStructural() {
    return true;
  }
}
