/*
 * Holds localized message strings for the modelling tooling as public static fields that the
 * Eclipse NLS mechanism fills in when the class is first loaded. The static initializer binds each
 * field to the entry with the same key in the properties bundle named by BUNDLE_NAME, so callers
 * read plain fields such as UmlLabMessages.UMLLabPlugin_0 rather than looking keys up. Some values
 * are format patterns: the plug-in passes UMLLabPlugin_0 to String.format with a profile URI. The
 * class is never instantiated and exists only to own these fields.
 */
package com.velmetia.uml.messages;

import org.eclipse.osgi.util.NLS;

public class UmlLabMessages extends NLS {

	/**
	 * Base name of the properties bundle, resolved through the class loader as
	 * com/velmetia/umllab/messages.properties plus any locale-specific variants. It names a
	 * different package from this class, so the properties file must live under that path, not
	 * next to this class.
	 */
	private static final String BUNDLE_NAME = "com.velmetia.umllab.messages"; //$NON-NLS-1$

	/**
	 * Each field name must match a key in the bundle exactly, because NLS assigns values by
	 * reflection on field names. Renaming a field without renaming its key breaks the binding. The
	 * fields are not final because NLS writes them after class loading. Keys follow the pattern
	 * ClassName_index, and the indices need not be contiguous.
	 */
	public static String AddAttributeAssignmentValueOperation_0;
	public static String AddKeywordOperation_0;
	public static String AlterQualifiedNameOperation_0;
	public static String AlterQualifiedNameOperation_1;
	public static String ClassifierNameConstraint_0;
	public static String ClassifierNameFix_0;
	public static String ClassifierNameFix_1;
	public static String ConstraintsValidationAdapter_0;
	public static String ConstraintsValidationAdapter_1;
	public static String ConstraintsValidationJob_0;
	public static String ConstraintsValidationJob_1;
	public static String ConstraintsValidationJob_2;
	public static String ConstraintsValidationJob_3;
	public static String ConstraintsValidationJob_4;
	public static String ConstraintsValidationJob_5;
	public static String ConstraintsValidationJob_6;
	public static String ConstraintsValidationJob_7;
	public static String ConstraintsValidationJob_8;
	public static String ConstraintsValidationJob_9;
	public static String ConstraintsValidationJob_10;
	/**
	 * Only the even indices exist for ContentProposal, so a lookup of an odd index such as
	 * ContentProposal_1 has no field to bind to.
	 */
	public static String ContentProposal_0;
	public static String ContentProposal_2;
	public static String ContentProposal_4;
	public static String ContentProposal_6;
	public static String ContentProposal_8;
	public static String CreateAndSetDataTypeOperation_0;
	public static String CreateAttributeWithNewTypeOperation_0;
	public static String CreateDataTypeOperation_0;
	public static String CreateOperationOperation_0;
	public static String EclipseUMLUtil_0;
	public static String EclipseUMLUtil_1;
	public static String EclipseUMLUtil_2;
	public static String EclipseUMLUtil_3;
	public static String EclipseUMLUtil_4;
	public static String EclipseUMLUtil_5;
	public static String EclipseUMLUtil_6;
	public static String EclipseUMLUtil_7;
	public static String EclipseUMLUtil_8;
	public static String EclipseUMLUtil_9;
	public static String EclipseUMLUtil_10;
	public static String EditConstraintOperation_0;
	public static String EditConstraintOperation_1;
	public static String EditConstraintOperation_2;
	public static String EditConstraintOperation_3;
	public static String EditConstraintOperation_4;
	public static String ElementQuickFix_0;
	public static String ElementQuickFix_1;
	public static String ElementsFilter_0;
	/**
	 * The Licensing entries use descriptive suffixes rather than numeric ones. A key added to the
	 * properties file without a matching field is never read through this class.
	 */
	public static String Licensing_floating;
	public static String Licensing_ErrorInternalServer;
	public static String Licensing_ErrorInvalidFloatingRequest;
	public static String Licensing_ErrorCertificateChainFailure;
	public static String Licensing_ErrorLicenseManagerSuspended;
	public static String Licensing_LicenseUpdateJobName;
	public static String Licensing_ErrorProviderNotConfigured;
	public static String GenericSetPropertyOperation_0;
	public static String ImportProjectOperation_0;
	public static String Licensing_ErrorDebugFrameExpired;
	public static String Licensing_ErrorExpired;
	public static String Licensing_ErrorDesktopLicenseSCMFolder;
	public static String Licensing_ErrorCommandLine;
	public static String Licensing_ErrorClassDiagram;
	public static String Licensing_ErrorEmfEditor;
	public static String Licensing_ErrorObjectDiagram;
	public static String Licensing_ErrorReverseEngineering;
	public static String Licensing_ErrorForwardEngineering;
	public static String Licensing_ErrorFloatingClientType;
	public static String Licensing_ErrorFloatingMalformedResult;
	public static String Licensing_ErrorFloatingNoResult;
	public static String Licensing_ErrorFloatingObtain;
	public static String Licensing_ErrorFloatingProlong;
	public static String Licensing_ErrorFloatingServerUnavailable;
	public static String Licensing_ErrorFloatingUnknown;
	public static String Licensing_ErrorNoLicense;
	public static String Licensing_ErrorNotValidYet;
	public static String Licensing_ErrorStaticLicenseType;
	public static String Licensing_ErrorStaticNotConfigured;
	public static String Licensing_ErrorTrialExpired;
	public static String Licensing_TrialExtendExpired;
	public static String Licensing_ErrorWrongProduct;
	public static String Licensing_FloatingJobConnect;
	public static String Licensing_FloatingJobValidate;
	public static String Licensing_LicenseTypeName;
	public static String Licensing_StaticTypeName;
	public static String Licensing_TrialLicenseType;
	public static String LoadOrCreateResourceOperation_0;
	public static String MarkerRegistry_0;
	public static String MarkerRegistry_1;
	public static String MarkerResolutionGenerator_0;
	public static String MarkerResolutionGenerator_1;
	public static String MarkerResolutionGenerator_2;
	public static String MarkerResolutionGenerator_3;
	public static String MarkerResolutionGenerator_4;
	public static String MemberNameFix_0;
	public static String MemberNameFix_1;
	public static String OCLConstraint_0;
	public static String OCLConstraint_1;
	public static String OCLConstraint_2;
	public static String OCLConstraint_3;
	public static String OCLConstraint_4;
	public static String OCLConstraint_5;
	public static String OCLConstraint_6;
	public static String OCLValidationJob_0;
	public static String OCLValidationJob_1;
	public static String OCLValidationJob_2;
	public static String OCLValidationJob_3;
	public static String OCLValidationJob_4;
	public static String OperationUtil_0;
	public static String OperationWithResult_0;
	public static String PrimitivesHandler_0;
	/**
	 * The RegistrationData entries hold salutation labels, one per form of address.
	 */
	public static String RegistrationData_Dr;
	public static String RegistrationData_Mr;
	public static String RegistrationData_Mrs;
	public static String RegistrationData_Ms;
	public static String RemoveAttributAssignmentValue_0;
	public static String RenameAction_0;
	public static String Scope_0;
	public static String Scope_4;
	public static String ScopeHandler_0;
	public static String ScopeHandler_1;
	public static String SetAbstractOperation_0;
	public static String SetAggregationKindOperation_0;
	public static String SetConstrainingClassifiersOperation_0;
	public static String SetDefaultOperation_0;
	public static String SetDerivedOperation_0;
	public static String SetKeywordsOperation_0;
	public static String SetLeafOperation_0;
	public static String SetStaticOperation_0;
	public static String SetTypeOperation_0;
	public static String SetTypeOperation_1;
	public static String SetVisibilityOperation_0;
	public static String SetVisibilityOperation_1;
	public static String SetVisibilityOperation_2;
	public static String SetVisibilityOperation_3;
	public static String SetVisibilityOperation_4;
	public static String TypeSearchUtil_0;
	public static String UMLLabPlugin_0;
	public static String UMLLabTreeView_0;
	public static String UMLLabTreeView_1;
	public static String UnloadResourceOperation_0;
	public static String ValidateModelConstraintsHandler_0;
	public static String ValidJavaIdentifierFix_0;
	public static String ValidJavaIdentifierFix_1;
	/**
	 * This is the only key without a class-name prefix, so it is matched exactly as written.
	 */
	public static String NoContentAssistAvailable;

	static {
		// This must run before any field is read. It runs once, when the class is initialized, and
		// from then on every declared field holds either its bundle text or NLS's placeholder text
		// for a missing key.
		NLS.initializeMessages(BUNDLE_NAME, UmlLabMessages.class);
	}

	/**
	 * The private constructor blocks instantiation, since all access goes through the static
	 * fields.
	 */
	private UmlLabMessages() {
	}
}
