/*
 * Looks up UML style stereotypes and the Xpand template definitions that accept a style element as
 * a parameter. findDefinitions lists a stereotype's template resources and parses each xpt file.
 * It keeps the definitions for which findStyledParameter finds a parameter whose stereotype type
 * is assignable to UMLLabProfile::StyledElement. Type lookups share one lazily created execution
 * context per helper instance. Static helpers build the style and styled-element names used by the
 * profile configuration.
 */
package com.velmetia.profile.style;

import com.velmetia.codegen.oaw.GeneratorMessage;
import com.velmetia.codegen.oaw.OawPlugin;
import com.velmetia.codegen.oaw.extensions.PluginResourceManager;
import com.velmetia.obf.reporting.ErrorReporter;
import com.velmetia.codegen.ui.editors.CodegenUiPlugin;
import com.velmetia.codegen.ui.editors.StereotypeCache;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.internal.xpand2.ast.Template;
import org.eclipse.internal.xpand2.model.XpandDefinition;
import org.eclipse.internal.xtend.expression.ast.DeclaredParameter;
import org.eclipse.internal.xtend.xtend.parser.ParseException;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.xtend.expression.ExecutionContext;
import org.eclipse.xtend.expression.ExecutionContextImpl;
import org.eclipse.xtend.expression.Resource;
import org.eclipse.xtend.typesystem.Type;
import org.eclipse.xtend.typesystem.uml2.profile.StereotypeType;

public class StyleProfileHelper {

    public static final String PROFILES_SUFFIX = "_PROFILES";

    public static final String STYLE = "Style";

    public static final String STYLED_ELEMENT = "StyledElement";

    /**
     * Scans every cached stereotype for the qualified name UMLLabProfile::StyledElement and
     * returns the first match, or null when the cache has none.
     */
    public Stereotype findStyledElementStereotype() {
        for (Stereotype stereotype : CodegenUiPlugin.getDefault().getStereotypeCache().getAllStereotypes()) {
            if ("UMLLabProfile::StyledElement".equals(stereotype.getQualifiedName())) {
                return stereotype;
            }
        }
        return null;
    }

    public String getSimpleTypeName(Type _type) {
        // The greedy pattern strips everything up to the last "::", so "UMLLabProfile::JavaStyle"
        // becomes "JavaStyle" before it is turned into a display name.
        return StereotypeCache.toDisplayName(_type.getName().replaceFirst("^.*::", ""));
    }

    /**
     * Finds all definitions that have a parameter expecting a style element
     * (i.e. where metadata should be passed to template)
     */
    public Set<XpandDefinition> findDefinitions(String extensionId, Stereotype stereotype) {
        // The linked set keeps definitions in the order they are found and drops a definition met
        // twice.
        Set<XpandDefinition> definitions = new LinkedHashSet<XpandDefinition>();
        PluginResourceManager extensionContext = OawPlugin.getInstance().getCore().getResourceManager();

        String stereotypeName = StereotypeCache.getDisplayName(stereotype).toLowerCase();
        if ("JPA1".equalsIgnoreCase(stereotypeName)) {
            stereotypeName = "jpa1";
        } else if ("JPA2".equalsIgnoreCase(stereotypeName)) {
            stereotypeName = "jpa2";
        }

        for (String templatePath : extensionContext.getLanguageRegistry().getResourcesIn(extensionId, stereotypeName)) {
            String suffix = templatePath.substring(templatePath.length() - 3);
            if (templatePath.length() > 3 && suffix.equalsIgnoreCase("xpt")) {
                // Cutting four characters drops ".xpt", so "foo/Bar.xpt" becomes "foo/Bar"; the
                // extension is passed separately to loadResource.
                String templatePathNoSuffix = templatePath.substring(0, templatePath.length() - 4);
                Resource resource;
                try {
                    resource = extensionContext.loadResource(templatePathNoSuffix, "xpt");
                    // Only resources that parse to a Template are searched; other resource kinds
                    // are skipped silently.
                    if (resource instanceof Template) {
                        for (XpandDefinition definition : ((Template) resource).getDefinitions()) {
                            if (findStyledParameter(definition) != null) {
                                definitions.add(definition);
                            }
                        }
                    }
                } catch (ParseException _exc) {
                    final GeneratorMessage message = GeneratorMessage.TEMPLATE_PARSE_FAILED;
                    ErrorReporter.getDefault().report(message,
                            new Object[] { templatePathNoSuffix, _exc.getMessage(), _exc });
                }
            }
        }
        return definitions;
    }

    /**
     * Returns the parameter of a definition where the style element is passed, or null if there
     * is none.
     * 
     * @param definition - XPand definition
     * @return Parameter where style element should be passed
     */
    public DeclaredParameter findStyledParameter(XpandDefinition definition) {
        // Cloning the shared context with the definition's owning template lets parameter type
        // names resolve as that template sees them.
        ExecutionContext context = contextFor(definition.getOwner());
        Type styledElement = context.getTypeForName("UMLLabProfile::StyledElement");
        for (DeclaredParameter parameter : definition.getParams()) {
            Type parType = context.getTypeForName(parameter.getType().toString());
            // actually meant to find only one parameter, as style-customizable.
            if (parType instanceof StereotypeType && styledElement.isAssignableFrom((StereotypeType) parType)) {
                return parameter;
            }
        }
        return null;
    }

    /**
     * Returns the simple name of the style type expected by a definition's style parameter, or
     * null if there is none.
     */
    public String getStyledParameterType(XpandDefinition definition) {
        // The StyledElement type is looked up in the shared context, while each parameter type is
        // resolved in a fresh clone bound to the owning template.
        Type styledElement = contextFor(null).getTypeForName("UMLLabProfile::StyledElement");
        for (DeclaredParameter parameter : definition.getParams()) {
            Type parType = contextFor(definition.getOwner()).getTypeForName(parameter.getType().toString());
            // actually meant to find only one parameter, as style-customizable.
            if (parType instanceof StereotypeType) {
                StereotypeType stereotype = (StereotypeType) parType;
                if (styledElement.isAssignableFrom(stereotype)) {
                    // Returns the matching stereotype type's name with everything up to the last
                    // "::" stripped, converted to its display form.
                    return getSimpleTypeName(stereotype);
                }
            }
        }
        return null;
    }

    private ExecutionContextImpl styleContext;

    /**
     * Creates the shared context on the first call and reuses it afterwards. A null resource
     * returns the shared context itself; otherwise the result is a clone bound to that resource.
     */
    private ExecutionContext contextFor(Resource resource) {
        if (styleContext == null) {
            styleContext = OawPlugin.getInstance().getCore().createContext();
        }
        return resource != null ? styleContext.cloneWithResource(resource) : styleContext;
    }

    public List<Stereotype> getStereotypeHierarchy(Stereotype stereotype, boolean includeSelf) {
        StereotypeCache registry = CodegenUiPlugin.getDefault().getStereotypeCache();
        // Only classifiers present in the stereotype cache are kept, so unregistered
        // generalizations are left out of the result.
        final Set<Classifier> registered = new LinkedHashSet<Classifier>();
        registered.addAll(registry.getAllStereotypes());
        final List<Stereotype> result = new ArrayList<Stereotype>();
        StereotypeCache.visitGeneralizations(stereotype, new StereotypeCache.StereotypeVisitor() {

            @Override
            public boolean visit(Classifier classifier) {
                if (registered.contains(classifier)) {
                    // Entries are collected in the order the visitor reaches them; the cast relies
                    // on cached entries being stereotypes.
                    result.add((Stereotype) classifier);
                }
                return true;
            }
        });
        if (includeSelf) {
            // The stereotype itself goes first, whether or not it is registered in the cache.
            result.add(0, stereotype);
        }
        return result;
    }

    /**
     * Returns the resource names of the project specified by the given name.
     * 
     * @param projectName
     * @return
     */
    public Set<String> getResourceNames(String projectName) {
        Set<String> names = new LinkedHashSet<String>();
        // Copying into a linked set keeps the repository's order and removes duplicate names.
        names.addAll(OawPlugin.getInstance().getTemplateRepository().listResourceNames(projectName));
        return names;
    }

    public static String toStyledElementName(String rawName) {
        // Capitalizes only the first character and appends "StyledElement" unless it is already
        // there: "java" gives "JavaStyledElement", "fooStyledElement" gives "FooStyledElement",
        // and an empty name gives "StyledElement".
        char[] nameChars = rawName.toCharArray();
        if (nameChars.length != 0) {
            nameChars[0] = Character.toUpperCase(nameChars[0]);
        }
        if (rawName.endsWith(STYLED_ELEMENT)) {
            return new String(nameChars);
        } else {
            return new String(nameChars) + STYLED_ELEMENT;
        }
    }

    public static String toStyleName(String rawName) {
        // Appends "Style" unless it is already there, with no change of case: "java" gives
        // "javaStyle", and "javaStyle" stays the same.
        return rawName.endsWith(STYLE) ? rawName : rawName + STYLE;
    }

}
