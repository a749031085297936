package com.velmetia.emf.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.uml2.uml.ElementImport;
import org.eclipse.uml2.uml.NamedElement;

import com.velmetia.logging.StatusLog;
import com.velmetia.umllab.property.PackagePropertyTester;
import com.velmetia.obf.text.FilterPattern;

/**
 * <P>A filter that matches model elements, files and other objects against a filter text. If the filter
 * text contains a separator ('.' or ':'), qualified names are matched; otherwise only simple names are.
 * Matching ignores case unless the filter text contains uppercase letters.</p>
 * 
 * <P>Objects of other types can be handled by supplying {@link FilterTextSource}s that extract
 * the text to match from them.</P>
 *
 * @see FilterTextSource
 */
public class MarkerFilter {
	/**
	 * Consulted in order, before the built-in types. The first source whose type fits the object
	 * decides the match.
	 */
	private final List<FilterTextSource<?>> filters;
	private static final String PATTERN_ERROR_MESSAGE = "Unable to create pattern for input '%s'";
	private FilterPattern pattern;
	private FilterPattern simplePattern;
	private boolean ignoreCase;
	private boolean matchQualified;

    /**
     * <p>Creates a filter with an empty filter text.</p>
     */
    public MarkerFilter() {
        // An empty filter text compiles to an empty pattern, which accepts every non-empty text.
        this("");
    }

    /**
     * <p>Creates a filter for the given filter text.</p>
     */
    public MarkerFilter(String filterText) {
        this(filterText, null);
    }

    /**
     * <p>Creates a filter for the given filter text.</p>
     *
     * @param filterText The filter text.
     * @param filterTextSources The sources of text for filtering objects of type other than elements; may be {@code null}.
     * @see FilterTextSource
     */
    public MarkerFilter(String filterText, List<? extends FilterTextSource<?>> filterTextSources) {
        this.setFilter(filterText);
        if (filterTextSources == null) {
            this.filters = Collections.emptyList();
        } else {
            // Copied so that later changes to the caller's list do not alter this filter.
            this.filters = new ArrayList<FilterTextSource<?>>(filterTextSources);
        }
    }

    /**
     * Sets the filter text. An invalid pattern is logged and replaced by an empty one, which matches
     * any non-empty text.
     * @param filterText the filter text
     */
    public void setFilter(String filterText) {
        // For example, "com.Foo" gives pattern "com.Foo" and simple pattern "Foo", with
        // case-sensitive, qualified matching. "foo" gives case-insensitive matching of simple
        // names only.
        this.pattern = this.compilePattern(filterText);
        // simplePattern relates to just the last segment of filterText so that only unqualified names are matched
        this.simplePattern = this.compilePattern(NameUtils.lastSegment(filterText));
        // for specifying case sensitivity, the filterText is considered to be insensitive iff it has no upper-case letters
        this.ignoreCase = NameUtils.isLowerCaseOnly(filterText);
        // match against qualified names if the filter string contains a separator
        this.matchQualified = NameUtils.containsSeparator(filterText);
    }

    private FilterPattern compilePattern(String patternText) {
        try {
            return new FilterPattern(patternText);
        } catch (final PatternSyntaxException e) {
            final String message = String.format(PATTERN_ERROR_MESSAGE, patternText);
            StatusLog.getCurrent().log(new Status(IStatus.WARNING, "com.velmetia.umllab", message, e));
            return new FilterPattern("");
        }
    }

    /**
     * <P>Matches a file by its workspace path, with '/' replaced by '.' and the file extension removed.</P>
     *
     * @param file The file to match.
     * @return <code>true</code> if the {@code file} matches the filter text.
     */
    public boolean matchesFile(IFile file) {
        // For /proj/src/a/Foo.java the path becomes "proj.src.a.Foo.java" and the suffix is
        // "java", giving "proj.src.a.Foo". A name without a dot keeps the whole path.
        final String qualifiedFileName = file.getFullPath().toString().substring(1).replaceAll("/", ".");
        final String fileNameSuffix = NameUtils.simpleName(file.getName());
        final String result;
        if (fileNameSuffix.equals(file.getName())) {
            result = qualifiedFileName;
        } else {
            result = qualifiedFileName.substring(0, qualifiedFileName.length() - fileNameSuffix.length() - 1);
        }
        // Goes through the text overload. In simple mode only "Foo" is matched. In qualified mode
        // no segment is dropped, since only ':' marks a prefix to strip.
        return matches(result);
    }

    /**
     * Determines whether the element matches the filter. In qualified mode the element's qualified name is
     * matched, without its first segment unless the element's package is a metamodel, model library or profile;
     * otherwise the element's simple name is matched.
     *
     * @param element the modeling element to test for matches
     * @return whether the element's qualified or simple name matches the filter pattern string
     * @see #matchesText(String, boolean)
     * @see #matchesPattern(String, FilterPattern)
     */
    public boolean matchesElement(NamedElement element) {
        if (this.matchQualified) {
            // Stays true, which drops the first qualified segment, unless the owning package is a
            // metamodel, model library or profile. A null property value counts as false.
            boolean specialPackage = true;
        	org.eclipse.uml2.uml.Package ownerPackage = UmlLabUtil.getPackageOf(element);
            if (Boolean.TRUE.equals(PackagePropertyTester.PackageTest.isMetamodel.evaluate(ownerPackage))) {
                specialPackage = false;
            }
			if (Boolean.TRUE.equals(PackagePropertyTester.PackageTest.isModelLibrary.evaluate(ownerPackage))) {
			    specialPackage = false;
			}
			if (Boolean.TRUE.equals(PackagePropertyTester.PackageTest.isProfile.evaluate(ownerPackage))) {
			    specialPackage = false;
			}
			return this.matchesText(element.getQualifiedName(), specialPackage);
		} else {
		    // Uses the element's own name, so an unnamed element never matches.
		    return this.matchesPattern(element.getName(), this.simplePattern);
		}
	}

    /**
     * Matches any object: first by the first filter text source for its type, else as element, element
     * import, file or by its string form.
     * @param anyObject the object to match
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public boolean matches(Object anyObject) {
        if (!this.filters.isEmpty()) {
            for (FilterTextSource source : this.filters) {
                // A fitting source decides alone, and its text is always tested against the full
                // pattern, even when only simple names would otherwise be matched.
                if (source.getType().isAssignableFrom(anyObject.getClass())) {
                    return this.matchesPattern(source.extractText(anyObject), this.pattern);
                }
            }
        }
        if (anyObject instanceof NamedElement) {
            return this.matchesElement((NamedElement) anyObject);
        } else if (anyObject instanceof ElementImport) {
            return this.matchesElement(((ElementImport) anyObject).getImportedElement());
        } else if (anyObject instanceof IFile) {
            return this.matchesFile((IFile) anyObject);
        } else {
            // Resolves to the String overload by static type, so this call does not recurse into
            // this method.
            return matches(anyObject.toString());
        }
    }

    /**
     * Matches a text.
     * @param text the text to match
     * @see #matchesText(String, boolean)
     */
    public boolean matches(String text) {
        return this.matchesText(text, true);
    }

    /**
     * @param text the text to match
     * @param unqualifyText {@code true} if the first segment of {@code text}
     * should be removed during matching; {@code false} otherwise
     */
    private boolean matchesText(String text, boolean unqualifyText) {
        // Empty or null text never matches, even when the filter is empty.
        if (NameUtils.isEmpty(text)) {
            return false;
        } else {
            if (this.matchQualified) {
                String hotVersion = text;
                // drop the first segment of the qualification
                if (unqualifyText) {
                	// Cuts at the first ':' only, so "Model::p::A" becomes "p::A" and then "p.A".
                	// Dotted text keeps all of its segments.
                	hotVersion = NameUtils.stripNamespacePrefix(text);
                }
                // convert the qualification so that matching can occur against a dot-joined qualification
                hotVersion = NameUtils.toDotPath(hotVersion);
                return this.matchesPattern(hotVersion, this.pattern);
            } else {
                // match just the simple name (segment)
                return this.matchesPattern(NameUtils.simpleName(text), this.simplePattern);
            }
        }
    }

    private boolean matchesPattern(String text, FilterPattern checkagainst) {
        if (NameUtils.isEmpty(text)) {
            return false;
        } else {
            // An empty pattern accepts any text that reaches this point. Case sensitivity comes
            // from the filter text.
            if (NameUtils.isEmpty(checkagainst.getPattern())) {
                return true;
            } else {
                return checkagainst.matches(text, this.ignoreCase);
            }
        }
    }

    /**
     * <P>A <code>FilterTextSource</code> supplies the text to match for objects of a given type.</P>
     *
     * @param <T> The type of objects handled.
     */
    public interface FilterTextSource<T> {

        /**
         * Gets the type of objects this source handles.
         *
         * @return The type which is filterable
         */
        Class<T> getType();

        /**
         * <p>Obtains the text to match for this object.</p>
         * <p>If the result is empty, the object does not match.</p>
         *
         * @param any The object to consume
         * @return The text to filter.
         */
        String extractText(T any);
    }
}
