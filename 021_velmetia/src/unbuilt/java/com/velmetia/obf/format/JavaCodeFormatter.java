/*
 * Formats Java source using a JDT code formatter built from the file's project options. Formatters
 * are cached per project in a map, and the most recently used project is kept for a fast lookup. A
 * file whose project has no Java nature gets a shared formatter built from the workspace-wide
 * JavaCore options. Any failure is reported and the method returns null instead of text.
 */
package com.velmetia.obf.format;

import java.util.LinkedHashMap;
import java.util.Map;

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

import com.velmetia.obf.logging.Logger;
import com.velmetia.obf.nls.FormatterMessages;

public class JavaCodeFormatter extends FormatterBase {
    /**
     * Holds one formatter per Java project; entries are added and never removed.
     */
    private final Map<IProject,CodeFormatter> formatters = new LinkedHashMap<IProject,CodeFormatter>();
    private CodeFormatter defaultFormatter;
    /**
     * A one-entry cache that skips the map lookup when files from the same project are formatted
     * one after another.
     */
    private IProject lastProject;
    private CodeFormatter lastFormatter;

    public String formatSource(IFile fileRef, String inputSource){
        CodeFormatter formatter = formatterFor(fileRef);
        IDocument document = new Document(inputSource);
        String text = document.get();
        // Formats the whole text as a compilation unit, starting at indentation level 0; a null
        // line separator leaves the choice to the formatter.
        TextEdit edit = formatter.format(CodeFormatter.K_COMPILATION_UNIT, text, 0, text.length(), 0, null);

        // The formatter returns a null edit when it can't format the text, for example when it
        // doesn't parse.
        if (edit != null)
        {
            try
            {
                edit.apply(document);
                return document.get();
            }
            catch (MalformedTreeException e1)
            {
                ErrorReporter.report(FormatterMessages.MALFORMED_EDIT, new Object[]{e1.getMessage()});
            }
            catch (BadLocationException e1)
            {
                ErrorReporter.report(FormatterMessages.BAD_LOCATION, new Object[]{e1.getMessage()});
            }

        }
        else{
            ErrorReporter.report(FormatterMessages.NO_EDIT, new Object[]{fileRef});
        }

        return null;
    }

    private CodeFormatter formatterFor(IFile fileRef) {
        IProject project = fileRef.getProject();
        // The fast path needs a non-null project, so a file with no project goes straight to the
        // default formatter each time.
        if (project == lastProject && lastProject != null) return lastFormatter;
        if (project != null) {
            CodeFormatter result = formatters.get(project);
            if (result != null) {
                lastProject = project;
                lastFormatter = result;
                return result;
            }
            result = createFormatter(project);
            // A null result means the project isn't a Java project; it isn't put in the map and
            // falls through to the default formatter.
            if (result != null) {
                formatters.put(project, result);
                lastProject = project;
                lastFormatter = result;
                return result;
            }
        }
        if (defaultFormatter == null) {
            defaultFormatter = ToolFactory.createCodeFormatter(JavaCore.getOptions(), ToolFactory.M_FORMAT_EXISTING);
        }
        // The project is still remembered, so later files from the same non-Java project get the
        // default formatter on the fast path without another nature check.
        lastProject = project;
        lastFormatter = defaultFormatter;
        return defaultFormatter;
    }

    private CodeFormatter createFormatter(IProject project) {
        IJavaProject javaProject;
        try {
            // getNature throws CoreException if the project is missing or closed, and returns null
            // if the Java nature isn't configured.
            javaProject = (IJavaProject) project.getNature(JavaCore.NATURE_ID);
        } catch (CoreException e) {
            Logger.getInstance().log(e);
            return null;
        }
        if (javaProject == null) {
            return null;
        }
        // Passing true fills in workspace-wide values for any option the project doesn't set
        // itself.
        Map<String,String> options = javaProject.getOptions(true);
        return ToolFactory.createCodeFormatter(options, ToolFactory.M_FORMAT_EXISTING);
    }

    public boolean isCodeFormat()
    {
        return true;
    }

    public boolean isCleanUp()
    {
        return false;
    }
}
