/*
 * Maps elements carrying the UMLLabProfile::Import stereotype to model imports. Each ImportHandler
 * collects an imported element and an optional static text. compute passes both to the code
 * generator's element helper, and adds the member named by that text when the imported element is
 * a namespace. The import element that the helper creates is the result.
 */
package com.velmetia.uml.mapping;

import com.velmetia.obf.bindings.CascadingBinding;

import com.velmetia.features.ClassHandler;
import com.velmetia.ast.Variable;
import com.velmetia.obf.lattice.StringValue;
import com.velmetia.obf.matching.InfoNode;
import com.velmetia.obf.matching.LoadState;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.matching.ResolverContext;
import com.velmetia.obf.codegen.core.CodegenPlugin;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;

/**
 * Matches on import elements (stereotype &apos;UMLLabProfile::Import&apos;).
 */
public class ImportResolver extends TypeMatcher
{
  public static final String IMPORTED_ELEMENT_FEATURE = "importedElement";
  public static final String STATIC_TEXT_FEATURE = "staticText";

  /**
   * Handler that resolves an import from the imported element and an optional static text.
   */
  private final class ImportHandler extends ElementBinding implements CascadingBinding
  {
    private ImportHandler(ClassHandler handler)
    { super(handler); }

    @Override
    protected Object compute(InfoNode node, LoadState loadState, ResolverContext context)
    { 
      EObject obj = null;

      // If only the static text is stored, the imported element lookup yields null and the result
      // stays null.
      if (getValues().size() >= 1) {
        ObjectValue sourceObj = (ObjectValue)getValues().get(IMPORTED_ELEMENT_FEATURE);
        Object importedObj = sourceObj != null ? sourceObj.getValue() : null;
        if (importedObj instanceof NamedElement) {
          NamedElement imported = (NamedElement)importedObj;
          NamedElement importedMember = null;
          String name = null;
          // Text mode follows from the value count alone: with both features stored the size is 2
          // and isText is true, even when the stored text is not a StringValue.
          boolean isText = getValues().size() > 1;
          if (isText) {
            Object nameObj = getValues().get(STATIC_TEXT_FEATURE);
            if (nameObj instanceof StringValue) {
              name = ((StringValue)nameObj).asString();
              // A name that matches no member leaves importedMember null, but the name is still
              // passed on.
              if (name != null && imported instanceof Namespace)
                importedMember = ((Namespace)imported).getMember(name);
            }
          }
          obj =
            CodegenPlugin.getDefault().getElementHelper().createImport(
                imported, importedMember, name, isText).getElement();
        }
      }

      return obj;
    }

    @Override
    public boolean accepts(String name)
    {
      return IMPORTED_ELEMENT_FEATURE.equals(name) ||
             STATIC_TEXT_FEATURE.equals(name);
    }
  }

  public ImportResolver()
  {
    super("UMLLabProfile::Import", true);
  }
  
  @Override
  public Object createHandler(ClassHandler handler, Variable variabel, InfoNode node)
  { return new ImportHandler(handler); }  
}
