/*
 * Declares the licensing queries the application uses, keyed by feature name strings. The string
 * constants are those names, and Feature wraps each one so typed code can pass getFeatureName() to
 * these methods.
 */
package com.velmetia.licensing;

import com.velmetia.licensing.error.LicenseException;

import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;

import org.joda.time.DateTime;

public interface LicenseService {
  public static final String multiuserFeature = "de.ixveza.feature.multiuser";
  public static final String commandLineFeature = "de.ixveza.feature.commandline";
  public static final String roundtripFeature = "de.ixveza.feature.roundtrip";
  public static final String corediagramsFeature = "de.ixveza.feature.corediagrams";
  public static final String classdiagramsFeature = "de.ixveza.feature.classdiagrams";
  public static final String objectdiagramsFeature = "de.ixveza.feature.objectdiagrams";
  public static final String emfFeature = "de.ixveza.feature.emf";

  public enum Feature {
    FEATURE_MULTIUSER(multiuserFeature),
    FEATURE_COMMAND_LINE(commandLineFeature),
    FEATURE_ROUNDTRIP(roundtripFeature),
    FEATURE_CLASS_DIAGRAM_CORE(corediagramsFeature),
    FEATURE_CLASS_DIAGRAM(classdiagramsFeature),
    FEATURE_OBJECT_DIAGRAM(objectdiagramsFeature),
    FEATURE_EMF_EDITOR(emfFeature);
    

    private final String featureName;
    
    Feature(String name) {
      this.featureName = name;
    }
    
    public String getFeatureName() {
      return this.featureName;
    }
  }


  /**
   * LicenseManager returns null here when there is no response or the response maps to no trial
   * state.
   */
  public LicenseStatus getStatus(String feature);

  /**
   * In LicenseManager this is true only when the fetched validity is LICENSED; a missing client
   * counts as not licensed.
   */
  public boolean isLicensed(String feature);

  public LicenseResponse getLicenseResponse(String feature);

  public LicenseResponse.Validity getValidity(String feature);

  public void validateAt(DateTime date) throws LicenseException;
  
  public String getProductName();
}
