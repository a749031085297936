/*
 * Answers feature-license questions by building LicenseRequest objects and sending them through
 * the shared LicensingClient, attaching the full secret when one is set and the trial secret
 * otherwise. Query results become validity values, booleans or LicenseStatus objects for
 * LicenseService callers. While a full secret is set, one listener is registered for every
 * feature, so a full-license answer that is not licensed triggers a forced re-query with the trial
 * secret. Most methods return null, a default, or do nothing when LicensingClient.get() yields no
 * client.
 */
package com.velmetia.licensing;

import com.velmetia.licensing.error.LicenseException;
import com.velmetia.platform.marketplace.client.CheckoutEnvironment;

import de.ixveza.platform.marketplace.licensing.client.LicenseRequest;
import de.ixveza.platform.marketplace.licensing.client.LicenseResponse;
import de.ixveza.platform.marketplace.licensing.client.LicenseResponse.Validity;
import de.ixveza.platform.marketplace.licensing.client.LicenseStateListener;
import de.ixveza.platform.marketplace.licensing.client.LicensingClient;
import de.ixveza.platform.marketplace.licensing.client.TrialActivation;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class LicenseManager implements LicenseService {
    private static final String applicationKey = "YOUR_APPLICATION_KEY";

    /**
     * Serves as the fallback secret when no full secret is set, as the secret for starting a
     * trial, and as the secret for listener re-queries.
     */
    final String trialSecret;
    private final int queryMinutes;

    /**
     * Null means no full license, so every query then uses the trial secret.
     */
    private String licenseSecret;

    private LicenseStateListener stateListener = new LicenseStateListener() {
        @Override
        public void stateChanged(LicenseResponse response) {
        	LicensingClient client = LicensingClient.get();
        	LicenseResponse.Validity validity = response.getValidity();
		    // Only responses outside LICENSED, UNKNOWN_FEATURE and WAIT are acted on, and only if
		    // they came from a FULL-secret request. The same request is then resent with the trial
		    // secret and forced refresh. Because the resent request is TRIAL, its answer doesn't
		    // start another retry.
		    switch (validity) {
		    case LICENSED:
		    case UNKNOWN_FEATURE:
		    case WAIT:
		    	break;
		    default:
		    	LicenseRequest newQuery = response.getLicenseRequest();
		    	if (newQuery != null && newQuery.getLicenseSecretType() == LicenseRequest.SecretType.FULL) {
	        		newQuery.setForceRefresh(true);
	        		newQuery.setLicenseSecret(trialSecret, LicenseRequest.SecretType.TRIAL);
	        		client.queryLicense(newQuery);
	        	}
		    }
        }
    };

    public LicenseManager(String trialSecret, String licenseSecret) {
        this.trialSecret = trialSecret;
        this.licenseSecret = licenseSecret;
        // Used as the request expiry in minutes for every query except extended ones.
        queryMinutes = 10080; // 7 days
    }
    
    public LicenseResponse getLicense(String feature) {
        LicenseRequest request = buildRequest(feature);
        return executeQuery(request);
    }
    
    private LicenseResponse queryLicenseWithMinutes(String feature, int requestExpiresAfterMinutes) {
        LicenseRequest request = buildRequestWithMinutes(feature, requestExpiresAfterMinutes);
        return executeQuery(request);
    }

    private LicenseRequest buildRequest(String feature) {
        return buildRequestWithMinutes(feature, queryMinutes);
    }

    private LicenseRequest buildRequestWithMinutes(String feature, int requestExpiresAfterMinutes) {
        // Every request uses the LIVE checkout environment and the same application key; only the
        // feature and expiry vary.
        return new LicenseRequest(feature, CheckoutEnvironment.LIVE, null,
                requestExpiresAfterMinutes, applicationKey);
    }

    /**
     * Secrets are attached here rather than in buildRequest, so a secret changed through
     * setLicenseSecret applies to the next query.
     */
    private LicenseResponse executeQuery(LicenseRequest request) {
        LicensingClient client = LicensingClient.get();
        if (client != null) {
        	if (licenseSecret != null) {
            	/* Mark this as a full license query when using a full secret and
        		 * as a trial license query when using the trial secret.
        		 */
        		request.setLicenseSecret(licenseSecret, LicenseRequest.SecretType.FULL);
            } else {
            	request.setLicenseSecret(trialSecret, LicenseRequest.SecretType.TRIAL);            
            }
            return client.queryLicense(request);
        }
    	// Callers treat this null as no license: getValidity2, addLicenseToMap and toStatus each
    	// handle it.
    	return null;
    }
    

    public void queryLicenseExtended(String feature, boolean extended) {
        int requestExpiresAfterMinutes = queryMinutes;
        if (extended) {
            // Extended requests expire after 4 × 10080 = 40320 minutes, which is 28 days; the
            // response is not returned.
            requestExpiresAfterMinutes *= 4;
        }
        queryLicenseWithMinutes(feature, requestExpiresAfterMinutes);
    }

    public void returnLicenses2() {
        LicensingClient client = LicensingClient.get();
        if (client != null) {
            client.returnLicenses(applicationKey);
        }
    }

    public void refreshAllLicenses() {
        LicensingClient client = LicensingClient.get();
        if (client != null) {
            // Each of the seven feature strings gets its own forced request, one after another.
            LicenseRequest request = buildRequest(LicenseService.corediagramsFeature);
            request.setForceRefresh(true);
            executeQuery(request);
            
            request = buildRequest(LicenseService.classdiagramsFeature);
            request.setForceRefresh(true);
            executeQuery(request);

            request = buildRequest(LicenseService.commandLineFeature);
            request.setForceRefresh(true);
            executeQuery(request);
            request = buildRequest(LicenseService.emfFeature);
            request.setForceRefresh(true);
            executeQuery(request);
            request = buildRequest(LicenseService.multiuserFeature);
            request.setForceRefresh(true);
            executeQuery(request);
            request = buildRequest(LicenseService.objectdiagramsFeature);
            request.setForceRefresh(true);
            executeQuery(request);
            request = buildRequest(LicenseService.roundtripFeature);
            request.setForceRefresh(true);
            executeQuery(request);
        }
    }

    private Validity getValidity2(String feature) {
        LicenseResponse response = getLicense(feature);
        if (response != null) {
            return response.getValidity();
        }
        // Without a client the result is INVALID_API_USAGE, which isLicensed treats as unlicensed.
        return Validity.INVALID_API_USAGE;
    }
    

    public TrialActivation startTrial() {
        LicensingClient client = LicensingClient.getSynchronous();
        if (client != null) {
            // Always asks for the trial on the core diagrams feature, using the trial secret; with
            // no synchronous client the result is TrialActivation.FAILURE.
            return client.startTrial(LicenseService.corediagramsFeature, null, trialSecret, applicationKey);
        } else {
            return TrialActivation.FAILURE;
        }
    }

    private Map<Validity, List<LicenseResponse>> getLicensesByValidity() {
        Map<Validity, List<LicenseResponse>> result = new EnumMap<Validity, List<LicenseResponse>>(Validity.class);

        // Six features are queried here, one request each, so each call to findLicensedResponse,
        // getValidUntil or getLocalCheckedOutUntil issues six queries.
        addLicenseToMap(result, corediagramsFeature);
        addLicenseToMap(result, classdiagramsFeature);
        addLicenseToMap(result, commandLineFeature);
        addLicenseToMap(result, emfFeature);
        addLicenseToMap(result, multiuserFeature);
        addLicenseToMap(result, roundtripFeature);
        return result;
    }

    /**
     * Null responses are skipped, so with no client the map stays empty; each validity's list is
     * created the first time that validity appears.
     */
    private void addLicenseToMap(Map<Validity, List<LicenseResponse>> result, String feature) {
        LicenseResponse responese = getLicense(feature);
        if (responese != null) {
            Validity validity = responese.getValidity();
            List<LicenseResponse> licenseList = result.get(validity);
            if (licenseList == null) {
                licenseList = new ArrayList<LicenseResponse>();
                result.put(validity, licenseList);
            }
            licenseList.add(responese);
        }
    }

    public boolean isLicensed(String feature) {
        Validity validity = getValidity2(feature);
        if (validity == Validity.LICENSED) {
            return true;
        }
        return false;
    }



    public LicenseResponse getLicenseResponse(String feature) {
        return getLicense(feature);
    }

    public Validity getValidity(String feature) {
        return getValidity2(feature);
    }


    public LicenseResponse findLicensedResponse() {
        Map<Validity, List<LicenseResponse>> validityMap = getLicensesByValidity();
        List<LicenseResponse> licensedList = validityMap.get(Validity.LICENSED);
        if (licensedList != null) {
            // The loop returns on its first pass, so it yields the first LICENSED response in
            // query order, such as core diagrams when that is licensed.
            for (LicenseResponse response : licensedList) {
                return response;
            }
        }
        return null;
    }


    public Date getValidUntil() {
        LicenseResponse response = findLicensedResponse();
        if (response == null) {
            // Date(0), the epoch, stands for no licensed feature, so any comparison with the
            // current time sees it as long past.
            return new Date(0);
        }
        return response.getValidUntil();
    }


    public Date getLocalCheckedOutUntil() {
        LicenseResponse response = findLicensedResponse();
        if (response == null) {
            return new Date(0);
        }
        return response.getLocalCheckedOutUntil();
    }


    public void validateAt(DateTime date) throws LicenseException {
    }


    public LicenseStatus getStatus(String feature) {
        LicenseResponse license = getLicense(feature);
        return toStatus(license);
    }


    /**
     * Static, so it converts any response without a manager instance. Null input, full licenses
     * and any other unmatched combination all give null.
     */
    public static LicenseStatus toStatus(LicenseResponse licenseResponse) {
        if (null == licenseResponse) {
            return null;
        }
         
        LicenseResponse.Validity validity = licenseResponse.getValidity();
        LicenseResponse.LicenseType licenseType = licenseResponse.getLicenseType();
        LicenseResponse.Authorization authorization = licenseResponse.getAuthorization();
        
        // trial license
        if (LicenseResponse.Validity.LICENSED == validity && LicenseResponse.LicenseType.TRIAL == licenseType) {
            // An authorized or not-verified trial becomes TRIAL_ACTIVE over the response's
            // validity range; any other authorization gives TRIAL_EXPANSION_AVAILABLE with the
            // same range.
            if (LicenseResponse.Authorization.AUTHORIZED == authorization || LicenseResponse.Authorization.NOT_VERIFIED == authorization) {
                return new LicenseStatus(
                        LicensePeriod.ofRange(licenseResponse.getValidFrom(), licenseResponse.getValidUntil()),
                        LicenseStatus.TrialState.TRIAL_ACTIVE);
            }
            
            return new LicenseStatus(LicensePeriod.ofRange(licenseResponse.getValidFrom(), licenseResponse.getValidUntil()), LicenseStatus.TrialState.TRIAL_EXPANSION_AVAILABLE);
        }
        
        
        // trial expired
        if (LicenseResponse.Validity.EXPIRED == validity
         && LicenseResponse.Authorization.NOT_AUTHENTICATED == authorization) {
            // An expired, unauthenticated response also maps to TRIAL_EXPANSION_AVAILABLE and
            // keeps its old range.
            return new LicenseStatus(LicensePeriod.ofRange(licenseResponse.getValidFrom(), licenseResponse.getValidUntil()), LicenseStatus.TrialState.TRIAL_EXPANSION_AVAILABLE);
        }
        
        // unknown
        if (LicenseResponse.Validity.WAIT == validity) {
            // UNKNOWN with no period, so LicenseStatus.isUsable returns false for it.
            return new LicenseStatus(null, LicenseStatus.TrialState.UNKNOWN);
        }        
        
        // not usable
        return null;
    }


    public String getLicenseSecret() {
        return licenseSecret;
    }

    public void setLicenseSecret(String licenseSecret) {
    	// A non-null secret registers stateListener for all seven features and null unregisters it
    	// from all seven, so the fallback listener only reacts while a full secret is in use.
    	this.licenseSecret = licenseSecret;                
        LicensingClient client = LicensingClient.get();

        if (licenseSecret != null) {
            client.registerLicenseStateListener(classdiagramsFeature, stateListener);
            client.registerLicenseStateListener(corediagramsFeature, stateListener);
            client.registerLicenseStateListener(commandLineFeature, stateListener);
            client.registerLicenseStateListener(emfFeature, stateListener);
            client.registerLicenseStateListener(multiuserFeature, stateListener);
            client.registerLicenseStateListener(objectdiagramsFeature, stateListener);
            client.registerLicenseStateListener(roundtripFeature, stateListener);
        } else {
            client.unregisterLicenseStateListener(classdiagramsFeature, stateListener);
            client.unregisterLicenseStateListener(corediagramsFeature, stateListener);
            client.unregisterLicenseStateListener(commandLineFeature, stateListener);
            client.unregisterLicenseStateListener(emfFeature, stateListener);
            client.unregisterLicenseStateListener(multiuserFeature, stateListener);
            client.unregisterLicenseStateListener(objectdiagramsFeature, stateListener);
            client.unregisterLicenseStateListener(roundtripFeature, stateListener);
        }
    }

	@Override
	public String getProductName() {
		return "UML Lab";
	}

	public void returnSynchronousLicenses() {
		// Returns licenses through the synchronous client for the same application key that
		// returnLicenses2 uses.
		LicensingClient.getSynchronous().returnLicenses(applicationKey);		
	}

	

}
