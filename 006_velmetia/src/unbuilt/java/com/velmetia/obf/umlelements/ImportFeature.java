/*
 * Maps the profile's Import class and its subtypes to a builder that produces an import element
 * from the importedElement and staticText parameters. The builder takes the imported element and,
 * when static text is given, a member of it named by that text, then asks the model registry's
 * import adapters for the matching import. Null is returned when the imported element is missing
 * or not a named element.
 */
package com.velmetia.obf.umlelements;

import com.velmetia.features.ClassHandler;
import com.velmetia.obf.ast.Variable;
import com.velmetia.modelmapping.Diagnostics;
import com.velmetia.modelmapping.EvaluationOptions;
import com.velmetia.modelmapping.InfoNode;
import com.velmetia.obf.matching.ObjectValue;
import com.velmetia.obf.registry.ModelRegistry;
import com.velmetia.values.StringValue;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Namespace;

public class ImportFeature extends ClassHandlerMatcher
{

	public static final String IMPORTED_ELEMENT = "importedElement";

	public static final String STATIC_TEXT = "staticText";

	public ImportFeature()
	{
		super("UMLLabProfile::Import", true );
	}

	@Override
	public Object createAccess( ClassHandler handler, Variable feature, InfoNode node )
	{
		return new ImportEvaluator( handler );
	}

	private final class ImportEvaluator extends AbstractMarkedBuilder
	{

		private ImportEvaluator( ClassHandler handler )
		{
			super( handler );
		}

		@Override
		protected Object build( InfoNode node, EvaluationOptions options, Diagnostics diags )
		{
			EObject importation = null;
			// Any parameter at all lets the build go on; importedElement may still be missing, and
			// then the result stays null.
			if ( this.getParameters().size() >= 1 ) {
				ObjectValue importedRef = (ObjectValue) this.getParameters().get( IMPORTED_ELEMENT );
				Object importedElement = importedRef != null ? importedRef.getValue() : null;

				if ( importedElement instanceof NamedElement ) {
					String name = null;
					NamedElement referenced = null;
					// A second parameter switches to by-name import even when the static text is
					// not a string and name stays null.
					boolean byName = this.getParameters().size() > 1;
					if ( byName ) {
						Object param = this.getParameters().get( STATIC_TEXT );
						if ( param instanceof StringValue ) {
							name = ( (StringValue) param ).getStringValue();
							if ( name != null && importedElement instanceof Namespace ) {
								// Only a namespace can supply the referenced member; for other
								// elements, or when no member has that name, referenced stays
								// null.
								referenced = ( (Namespace) importedElement ).getMember( name );
							}
						}
					}
					importation = ModelRegistry.getInstance().getImportAdapters().getAdapter( (NamedElement) importedElement, referenced, name, byName ).getImport();
				}
			}
			return importation;
		}

		@Override
		public boolean acceptsParameter( String parameter )
		{
			if ( IMPORTED_ELEMENT.equals( parameter ) || STATIC_TEXT.equals( parameter ) ) {
				return true;
			}
			return false;
		}
	}

}
