/*
 * Resolves icon paths by key under an icon scheme chosen in the plugin preferences. The public
 * string constants serve as lookup keys. A static block fills one ordered map per scheme and
 * registers both maps in iconSchemes under their scheme ids. getIconPath reads the current scheme
 * id from the preference store and passes it, with the key, to lookupIconPath. That method returns
 * the mapped value, a fallback file name for a key the scheme lacks, or null for an unknown
 * scheme. The maps are filled once when the class loads and are only read afterwards.
 */
package com.velmetia.diagrams.classdiagram.editor;

import java.util.LinkedHashMap;
import java.util.Map;

import com.velmetia.diagrams.editor.DiagramsEditorPlugin;

/**
 * Icon paths of palette tools and diagram elements, per icon scheme.
 */

public class IconPaths
{
	/**
	 * Neither cardinality key is put into either scheme map below, so lookupIconPath returns the
	 * fallback name unknownIcon16x16.png for them under both schemes.
	 */
	public static final String sourceRoleCardinalityClass = "com.velmetia.diagrams.classdiagram.gef.DefaultSourceRoleCardinality";
	public static final String targetRoleCardinalityClass = "com.velmetia.diagrams.classdiagram.gef.DefaultTargetRoleCardinality";

	/**
	 * These five element keys are likewise absent from both scheme maps, so each resolves to the
	 * fallback name.
	 */
	public static final String classClass = "com.velmetia.diagrams.classdiagram.gef.Class";
	public static final String packageClass = "com.velmetia.diagrams.classdiagram.gef.Package";
	public static final String interfaceClass = "com.velmetia.diagrams.classdiagram.gef.Interface";
	public static final String stereotypeClass = "com.velmetia.diagrams.classdiagram.gef.Stereotype";
	public static final String dataTypeClass = "com.velmetia.diagrams.classdiagram.gef.DataType";
	
	/**
	 * The eight visibility keys, operations here and properties below, map to comma-joined path
	 * pairs under UML Lab and to null entries under NoIcons.
	 */
	public static final String packageOperationClass = "com.velmetia.diagrams.classdiagram.gef.PackageOperation";
	public static final String privateOperationClass = "com.velmetia.diagrams.classdiagram.gef.PrivateOperation";
	public static final String protectedOperationClass = "com.velmetia.diagrams.classdiagram.gef.ProtectedOperation";
	public static final String publicOperationClass = "com.velmetia.diagrams.classdiagram.gef.PublicOperation";
	
	
	public static final String packagePropertyClass = "com.velmetia.diagrams.classdiagram.gef.PackageProperty";
	public static final String privatePropertyClass = "com.velmetia.diagrams.classdiagram.gef.PrivateProperty";
	public static final String protectedPropertyClass = "com.velmetia.diagrams.classdiagram.gef.ProtectedProperty";
	public static final String publicPropertyClass = "com.velmetia.diagrams.classdiagram.gef.PublicProperty";

	/**
	 * Palette keys name palette tool icons, and each one is put into both scheme maps with the
	 * same value.
	 */
	public static final String paletteClass = "com.velmetia.diagrams.classdiagram.gef.PaletteClass";
	public static final String paletteDataType = "com.velmetia.diagrams.classdiagram.gef.PaletteDataType";
	public static final String palettePrimitiveType = "com.velmetia.diagrams.classdiagram.gef.PalettePrimitiveType";
	public static final String paletteInterface = "com.velmetia.diagrams.classdiagram.gef.PaletteInterface";
	public static final String paletteEnumeration = "com.velmetia.diagrams.classdiagram.gef.PaletteEnumeration";
	public static final String paletteEnumerationLiteral = "com.velmetia.diagrams.classdiagram.gef.PaletteEnumerationLiteral";
	public static final String paletteAssociation = "com.velmetia.diagrams.classdiagram.gef.PaletteAssociation";
	public static final String paletteBiAssociation = "com.velmetia.diagrams.classdiagram.gef.PaletteAssociationBi";
	public static final String paletteProperty = "com.velmetia.diagrams.classdiagram.gef.PaletteProperty";
	public static final String paletteOperation = "com.velmetia.diagrams.classdiagram.gef.PaletteOperation";
	public static final String paletteComment = "com.velmetia.diagrams.classdiagram.gef.PaletteComment";
	public static final String paletteAggregation = "com.velmetia.diagrams.classdiagram.gef.PaletteAggregation";
	public static final String paletteGeneralization = "com.velmetia.diagrams.classdiagram.gef.PaletteGeneralization";
	public static final String paletteComposition = "com.velmetia.diagrams.classdiagram.gef.PaletteComposition";
	public static final String paletteParameter = "com.velmetia.diagrams.classdiagram.gef.PaletteParameter";
	public static final String palettePackage = "com.velmetia.diagrams.classdiagram.gef.PalettePackage";
	public static final String paletteRealization = "com.velmetia.diagrams.classdiagram.gef.PaletteRealization";
	public static final String paletteStereotype = "com.velmetia.diagrams.classdiagram.gef.PaletteStereotype";
	public static final String paletteExtension = "com.velmetia.diagrams.classdiagram.gef.PaletteExtension";
	public static final String palettePackageImport = "com.velmetia.diagrams.classdiagram.gef.PalettePackageImport";
	public static final String palettePackageMerge = "com.velmetia.diagrams.classdiagram.gef.PalettePackageMerge";
	public static final String paletteDependency = "com.velmetia.diagrams.classdiagram.gef.PaletteDependency";
	public static final String paletteUsage = "com.velmetia.diagrams.classdiagram.gef.PaletteUsage";

	//	template bulk
	public static final String paletteTemplateSignature = "com.velmetia.diagrams.classdiagram.gef.PaletteTemplateSignature";
	public static final String paletteTemplateParameter = "com.velmetia.diagrams.classdiagram.gef.PaletteTemplateParameter";
	public static final String paletteTemplateBinding = "com.velmetia.diagrams.classdiagram.gef.PaletteTemplateBinding";

	/**
	 * No scheme map holds this key, so it resolves to the fallback name.
	 */
	public static final String paletteRectangleShape = "com.velmetia.diagrams.classdiagram.gef.PaletteRectangleShape";
	
	public static final String paletteComponent = "com.velmetia.diagrams.classdiagram.gef.PaletteComponent";

	/**
	 * Maps a scheme id to that scheme's key-to-path map. Only the static block writes it; after
	 * that it is only read. The LinkedHashMap keeps insertion order, NoIcons before UMLLabIcons.
	 * An id must equal the preference value exactly, because lookup is a plain map get.
	 */
	private static final Map<String, Map<String, String>> iconSchemes = new LinkedHashMap<>();

	/**
	 * Each visibility value is two relative paths joined by a comma, element icon first and
	 * visibility icon second. lookupIconPath returns the string whole, so splitting it is up to
	 * the caller.
	 */
	private static final String operationPackageVisibilityIcons = "productDesign/Operation-umllab-Var2.gif,productDesign/VisibilityKind_package-umllab.gif";
	private static final String operationPrivateVisibilityIcons = "productDesign/Operation-umllab-Var2.gif,productDesign/VisibilityKind_private-umllab.gif";
	private static final String operationProtectedVisibilityIcons = "productDesign/Operation-umllab-Var2.gif,productDesign/VisibilityKind_protected-umllab.gif";
	private static final String operationPublicVisibilityIcons = "productDesign/Operation-umllab-Var2.gif,productDesign/VisibilityKind_public-umllab.gif";
	private static final String propertyPackageVisibilityIcons = "productDesign/Property-umllab.gif,productDesign/VisibilityKind_package-umllab.gif";
	private static final String propertyPrivateVisibilityIcons = "productDesign/Property-umllab.gif,productDesign/VisibilityKind_private-umllab.gif";
	private static final String propertyProtectedVisibilityIcons = "productDesign/Property-umllab.gif,productDesign/VisibilityKind_protected-umllab.gif";
	private static final String propertyPublicVisibilityIcons = "productDesign/Property-umllab.gif,productDesign/VisibilityKind_public-umllab.gif";
	/**
	 * Single icons are paths relative to a productDesign folder. The usage, dependency and
	 * component entries in the static block are full platform:/plugin URIs instead, so callers
	 * receive both forms from the same lookup.
	 */
	private static final String propertyIcon = "productDesign/Property-umllab.gif";
	private static final String operationIcon = "productDesign/Operation-umllab-Var2.gif";
	private static final String classIcon = "productDesign/Class.gif";
	private static final String dataTypeIcon = "productDesign/DataType.gif";
	private static final String primitiveTypeIcon = "productDesign/PrimitiveType.gif";
	private static final String interfaceIcon = "productDesign/Interface.gif";
	private static final String enumerationIcon = "productDesign/Enumeration.gif";
	private static final String enumerationLiteralIcon = "productDesign/EnumerationLiteral.gif";
	/**
	 * This icon is used for the paletteAssociation key; paletteBiAssociation gets associationIcon
	 * instead.
	 */
	private static final String controlFlowIcon = "productDesign/ControlFlow.gif";
	private static final String associationIcon = "productDesign/Association.gif";
	private static final String commentIcon = "productDesign/Comment.gif";
	private static final String sharedAssociationIcon = "productDesign/Association_shared.gif";
	private static final String compositeAssociationIcon = "productDesign/Association_composite.gif";
	private static final String generalizationIcon = "productDesign/Generalization.gif";
	private static final String parameterIcon = "productDesign/Parameter.gif";
	private static final String packageIcon = "productDesign/Package.gif";
	private static final String interfaceRealizationIcon = "productDesign/InterfaceRealization.gif";
	private static final String stereotypeIcon = "productDesign/Stereotype.gif";
	private static final String extensionIcon = "productDesign/Extension.gif";
	// template bulk
	private static final String templateSignatureIcon = "productDesign/TemplateSignature.gif";
	/**
	 * This icon is given to the paletteTemplateParameter key in both schemes.
	 */
	private static final String templateParameterSubstitutionIcon = "productDesign/TemplateParameterSubstitution.gif";
	private static final String templateBindingIcon = "productDesign/TemplateBinding.gif";
	private static final String packageImportIcon = "productDesign/PackageImport.gif";
	private static final String packageMergeIcon = "productDesign/PackageMerge.gif";

	/**
	 * Builds the icon maps of the two icon schemes.
	 */

	static
	{
		// The raw maps hold only String values, which the (String) cast in lookupIconPath relies
		// on. A value of another type put here would fail there with a ClassCastException.
		Map umlLabIcons = new LinkedHashMap();
		umlLabIcons.put(packageOperationClass, operationPackageVisibilityIcons);
		umlLabIcons.put(privateOperationClass, operationPrivateVisibilityIcons);
		umlLabIcons.put(protectedOperationClass, operationProtectedVisibilityIcons);
		umlLabIcons.put(publicOperationClass, operationPublicVisibilityIcons);
		umlLabIcons.put(packagePropertyClass, propertyPackageVisibilityIcons);
		umlLabIcons.put(privatePropertyClass, propertyPrivateVisibilityIcons);
		umlLabIcons.put(protectedPropertyClass, propertyProtectedVisibilityIcons);
		umlLabIcons.put(publicPropertyClass, propertyPublicVisibilityIcons);

		umlLabIcons.put( paletteClass, classIcon );
		umlLabIcons.put( paletteDataType, dataTypeIcon );
		umlLabIcons.put( palettePrimitiveType, primitiveTypeIcon );
		umlLabIcons.put( paletteInterface, interfaceIcon );
		umlLabIcons.put( paletteEnumeration, enumerationIcon );
        umlLabIcons.put( paletteEnumerationLiteral, enumerationLiteralIcon );
        umlLabIcons.put( paletteAssociation, controlFlowIcon );
        umlLabIcons.put( paletteBiAssociation, associationIcon );
        umlLabIcons.put( paletteProperty, propertyIcon );
		umlLabIcons.put( paletteOperation, operationIcon );
		umlLabIcons.put( paletteComment, commentIcon );
		umlLabIcons.put( paletteAggregation, sharedAssociationIcon );
		umlLabIcons.put( paletteComposition, compositeAssociationIcon );
		umlLabIcons.put( paletteParameter, parameterIcon );
		umlLabIcons.put( palettePackage, packageIcon );
		umlLabIcons.put( paletteRealization, interfaceRealizationIcon );
		umlLabIcons.put( paletteGeneralization, generalizationIcon );
		umlLabIcons.put( paletteStereotype, stereotypeIcon );
        umlLabIcons.put( paletteExtension, extensionIcon );
        
        umlLabIcons.put( paletteTemplateSignature, templateSignatureIcon );
        umlLabIcons.put( paletteTemplateParameter, templateParameterSubstitutionIcon );
        umlLabIcons.put( paletteTemplateBinding, templateBindingIcon );
        
        umlLabIcons.put( palettePackageImport, packageImportIcon );
        umlLabIcons.put( palettePackageMerge, packageMergeIcon );

		// These three values are absolute platform:/plugin URIs, the last one pointing into
		// org.eclipse.uml2.uml.edit. They are returned unchanged, just like the relative paths.
		umlLabIcons.put(paletteUsage, "platform:/plugin/com.velmetia.diagrams.editor/icons/productDesign/Usage.gif");
		umlLabIcons.put(paletteDependency, "platform:/plugin/com.velmetia.diagrams.editor/icons/productDesign/Dependency.gif");        
		umlLabIcons.put(paletteComponent, "platform:/plugin/org.eclipse.uml2.uml.edit/icons/full/obj16/Component.gif");
		

		// NoIcons keeps the visibility keys but gives them null values. Because containsKey is
		// true for them, lookupIconPath returns null rather than the fallback name.
		Map noIcons = new LinkedHashMap();
		noIcons.put(packageOperationClass, null);
		noIcons.put(privateOperationClass, null);
		noIcons.put(protectedOperationClass, null);
		noIcons.put(publicOperationClass, null);
		noIcons.put(packagePropertyClass, null);
		noIcons.put(privatePropertyClass, null);
		noIcons.put(protectedPropertyClass, null);
		noIcons.put(publicPropertyClass, null);
		

		// Palette tools keep their icons in this scheme.
		noIcons.put( paletteClass, classIcon );
		// From here on the entries copy the UML Lab map entry for entry. Changing a palette icon
		// means editing both maps, since a palette key present in only one map resolves to the
		// fallback name under the other scheme.
		noIcons.put( paletteDataType, dataTypeIcon );
		noIcons.put( palettePrimitiveType, primitiveTypeIcon );
		noIcons.put( paletteInterface, interfaceIcon );
		noIcons.put( paletteEnumeration, enumerationIcon );
        noIcons.put( paletteEnumerationLiteral, enumerationLiteralIcon );
        noIcons.put( paletteAssociation, controlFlowIcon );
        noIcons.put( paletteBiAssociation, associationIcon );
        noIcons.put( paletteProperty, propertyIcon );
		noIcons.put( paletteOperation, operationIcon );
		noIcons.put( paletteComment, commentIcon );
		noIcons.put( paletteAggregation, sharedAssociationIcon );
		noIcons.put( paletteComposition, compositeAssociationIcon );
		noIcons.put( paletteParameter, parameterIcon );
		noIcons.put( palettePackage, packageIcon );
		noIcons.put( paletteRealization, interfaceRealizationIcon );
		noIcons.put( paletteGeneralization, generalizationIcon );
		noIcons.put( paletteStereotype, stereotypeIcon );
        noIcons.put( paletteExtension, extensionIcon );
        
        noIcons.put( paletteTemplateSignature, templateSignatureIcon );
        noIcons.put( paletteTemplateParameter, templateParameterSubstitutionIcon );
        noIcons.put( paletteTemplateBinding, templateBindingIcon );
        
        noIcons.put( palettePackageImport, packageImportIcon );
        noIcons.put( palettePackageMerge, packageMergeIcon );

		noIcons.put(paletteUsage, "platform:/plugin/com.velmetia.diagrams.editor/icons/productDesign/Usage.gif");
		noIcons.put(paletteDependency, "platform:/plugin/com.velmetia.diagrams.editor/icons/productDesign/Dependency.gif");
		noIcons.put(paletteComponent, "platform:/plugin/org.eclipse.uml2.uml.edit/icons/full/obj16/Component.gif");
		
		
		
		// The ids registered here are the only preference values that yield a map. Any other
		// stored scheme id makes every lookup return null.
		iconSchemes.put("com.velmetia.diagrams.editor.NoIcons", noIcons );
		iconSchemes.put("com.velmetia.diagrams.editor.UMLLabIcons", umlLabIcons );
	}

	/**
	 * Reads the scheme id from the plugin preference store on every call instead of caching it, so
	 * a changed preference takes effect on the next lookup. For example, with the preference set
	 * to com.velmetia.diagrams.editor.UMLLabIcons, getIconPath(paletteClass) returns
	 * productDesign/Class.gif.
	 */
	public static String getIconPath( String path )
	{
		String iconSchemeId = DiagramsEditorPlugin.getDefault()
			.getPreferenceStore()
			.getString("com.velmetia.diagrams.editor.IconScheme");

		return lookupIconPath( iconSchemeId, path );
	}

	/**
	 * There are three outcomes. If the scheme has the key, the mapped value is returned, and that
	 * value may itself be null. If the scheme lacks the key, unknownIcon16x16.png is returned. If
	 * the scheme id is unknown, null is returned. For publicOperationClass, UMLLabIcons gives the
	 * Operation-umllab-Var2 and VisibilityKind_public pair and NoIcons gives null; classClass
	 * gives the fallback name under both schemes.
	 */
	public static String lookupIconPath(
		String iconSchemeId,
		String lookupPath )
	{
		Map scheme = iconSchemes.get( iconSchemeId );

		if ( scheme != null )
		{
			// The code tests containsKey instead of checking the result of get for null. An
			// explicit null entry, as in NoIcons, therefore stays null instead of turning into the
			// fallback name.
			String iconPath = (String)
				(scheme.containsKey( lookupPath ) ?
				scheme.get( lookupPath ) :
				"unknownIcon16x16.png");// default icon

			return iconPath;
		}

		// An unknown scheme yields null, not the fallback name, so callers get null both here and
		// for keys whose value is null.
		return null;
	}
}
