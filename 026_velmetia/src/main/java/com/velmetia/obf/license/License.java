package com.velmetia.obf.license;

import java.util.Calendar;
import java.util.Locale;

import com.velmetia.obf.key.Key;

/**
 * LicenseWrapper forwards only name, holder, serial and release of this interface; key, status and
 * validity are reached only here.
 */
public interface License {
    
    /**
     * Returns the holder of the bindings, not the list; call getBindings on the result for the
     * list.
     */
    public Bindable getBindings();
    
    public Key getKey();
    
    public void refresh();
    
    /**
     * Returns <tt>true</tt> if bindings/key are verified successfully.
     */
    public boolean isValid();
    
    /**
     * Releases handle acquired by bindings.
     */
    public void release();
    
    /**
     * Retuns the current status of this license.
     */
    public short getStatus();
    
    /**
     * Current code which was encoded into the binary license object.
     */
    public String getCode();
    
    /**
     * Current serial which was encoded into the binary license object.
     */
    public String getSerial();
    
    /**
     * Returns a human readable text identifying this license.
     */
    public String getLicenseText();
    
    /**
     * Returns localized name of the product for which this license grants usage rights. 
     */
    public String getLocalizedName(final Locale locale);
    
    /**
     * Returns a Calendar object that represents the expiry of this license.
     */
    public Calendar getExpiry();
    
    /**
     * Returns the name of the license creator/vendor.
     * <br>
     * This is intendend to be used for prompting a license holder who to contact when his/her license is invalid.
     */
    public String getOwner();
    
    /**
     * Returns the name of the license holder.
     */
    public String getHolder();
    
    /**
     * Returns <tt>true</tt> if this is a trial license.
     */
    public boolean isTrial();

}
