/*
 * Supplies quick fixes for the modeling tool's problem markers. On construction it reads every
 * provider registered under the quickfix extension point into a map from diagnostic code to
 * factories. For each marker it reads the resource path, the URI fragment and the diagnostic code,
 * adds the built-in fixes for that code, and then appends one fix from each registered factory for
 * the same code.
 */
package com.velmetia.obf.identifierfix;

import com.velmetia.logging.UmlLabLogger;
import com.velmetia.logging.StatusLog;
import com.velmetia.logging.LogMessage.Severity;
import com.velmetia.plugin.Messages;
import com.velmetia.obf.validation.DiagnosticCodes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IMarkerResolution;
import org.eclipse.ui.IMarkerResolutionGenerator;
import org.eclipse.ui.IMarkerResolutionGenerator2;

/**
 * Generates Quickfix proposals according to the diagnostic code of the marker.
 *
 */
public class QuickFixResolutionGenerator implements IMarkerResolutionGenerator,
        IMarkerResolutionGenerator2 {

    /**
     * Extension point whose configuration elements carry a markerCode attribute and a class
     * attribute naming an ElementQuickFixFactory.
     */
    private static final String extensionPointId = "com.velmetia.umllab.quickfixProvider";

    /**
     * Shared empty result, returned when reading the marker fails with a ClassCastException.
     */
    private static final IMarkerResolution[] noResolutions = new IMarkerResolution[0];

    /** This map holds a list of Quickfix factories for each diagnostic code (if any available) */
    private final Map<Integer, List<ElementQuickFixFactory>> quickFixFactories;

    public QuickFixResolutionGenerator() {
        super();
        // The map must exist before loading fills it. Within each code, factories keep their
        // registration order in the list.
        quickFixFactories = new LinkedHashMap<Integer, List<ElementQuickFixFactory>>();
        loadQuickFixFactories();
    }

    public IMarkerResolution[] getResolutions(IMarker marker) {
        List<IMarkerResolution> resolutionList = new ArrayList<IMarkerResolution>();
        try {
            // A missing URI fragment becomes the empty string. A missing code becomes -1, which
            // matches no built-in case, so such a marker only gets fixes from providers registered
            // for -1, if there are any.
            String resourcePath = marker.getResource().getFullPath().toString();
            String uriFragment = marker.getAttribute("umllab.marker.urifragment", "");
            int code = ((Integer) marker.getAttribute("umllab.marker.code", -1)).intValue();

            // Built-in fixes come first in the result. An unresolved type gets two alternatives:
            // remove the type, or keep it permanently as a data type.
            switch (code) {
            case DiagnosticCodes.UPPER_CASE_MEMBER:
                // MemberNameFix
                resolutionList.add(new MemberNameQuickFix(resourcePath, uriFragment));
                break;
            case DiagnosticCodes.CLASSIFIER_NAME:
                // ClassifierNameFix
                resolutionList.add(new ClassifierNameQuickFix(resourcePath, uriFragment));
                break;
            case DiagnosticCodes.UNRESOLVED_TYPE:
                resolutionList.add(new RemoveTypeQuickFix(resourcePath, uriFragment));
                resolutionList.add(new CreateDataTypeQuickFix(resourcePath, uriFragment));
                break;
            case DiagnosticCodes.JAVA_IDENTIFIER:
                // InvalidIdentifierFix
                resolutionList.add(new InvalidIdentifierFix(resourcePath, uriFragment));
                break;
            case DiagnosticCodes.ASSOCIATION_END_COUNT:
                // DeleteDefectAssociationQuickFix
                resolutionList.add(new DeleteDefectAssociationQuickFix(resourcePath, uriFragment));
                break;

            case DiagnosticCodes.CONSTRUCTOR:
                // ConvertToConstructorQuickFix
                resolutionList.add(new ConvertToConstructorQuickFix(resourcePath, uriFragment));
                break;

            default:
                break;
            }

            // Extension fixes follow the built-in ones in registration order. A factory that fails
            // to build its fix returns null and is left out.
            List<ElementQuickFixFactory> factories = quickFixFactories.get(code);
            if (factories != null) {
                for (ElementQuickFixFactory factory : factories) {
                    ElementQuickFix fix = factory.createQuickFix(resourcePath, uriFragment);
                    if (fix != null) {
                        resolutionList.add(fix);
                    }
                }
            }

            return resolutionList.toArray(new IMarkerResolution[resolutionList.size()]);
        } catch (ClassCastException ex) {
            UmlLabLogger.getInstance().log(Messages.MarkerResolutionGenerator_4, ex);
        }
        return noResolutions;
    }

    /**
     * Returns true for problem markers of the modeling tool.
     */
    public boolean hasResolutions(IMarker marker) {
        try {
            // Any other marker type gets false, even if the map holds factories for its code. A
            // CoreException while reading the type is rethrown unchecked.
            if (!"umllab.problem".equals(marker.getType())) {
                return false;
            }
        } catch (CoreException ex) {
            throw new RuntimeException(ex);
        }
        return true;
    }

    /**
     * Loads the registered Quickfix provider and puts them into a map grouping them according to
     * the corresponding diagnostic code.
     */
    public void loadQuickFixFactories() {
        // Without an extension registry the map stays empty and only built-in fixes are offered.
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        if (registry == null) {
            return;
        }

        // get the quickfix provider extensions
        IExtensionPoint extensionPoint = registry.getExtensionPoint(extensionPointId);
        IExtension[] extensions = extensionPoint.getExtensions();

        // process each quickfix provider extension
        for (IExtension extension : extensions) {
            IConfigurationElement[] configElements = extension.getConfigurationElements();

            for (IConfigurationElement element : configElements) {

                try {
                    // A missing or non-numeric markerCode throws NumberFormatException; that
                    // element is logged and skipped, and the loop continues with the next one.
                    // Example: markerCode "12" files the factory under key 12.
                    int markerCode = Integer.parseInt(element.getAttribute("markerCode"));
                    ElementQuickFixFactory port = (ElementQuickFixFactory) element
                            .createExecutableExtension("class");

                    // The first provider for a code creates its list, and later providers for the
                    // same code are appended, so several extensions can contribute fixes to one
                    // code.
                    List<ElementQuickFixFactory> factories = quickFixFactories.get(markerCode);
                    if (factories == null) {
                        factories = new ArrayList<ElementQuickFixFactory>();
                        quickFixFactories.put(markerCode, factories);
                    }

                    factories.add(port);

                } catch (CoreException ex) {
                    // A failure to create the factory from the class attribute is logged and only
                    // that element is skipped.
                    StatusLog
                            .getInstance()
                            .logWithException(Severity.ERROR, "Error registering quickfix extension.", ex);
                } catch (NumberFormatException ex) {
                    StatusLog
                            .getInstance()
                            .logWithException(Severity.ERROR,
                                    "Error registering quickfix extension: MarkerCode is not a valid number.",
                                    ex);
                }
            }
        }
    }

}
