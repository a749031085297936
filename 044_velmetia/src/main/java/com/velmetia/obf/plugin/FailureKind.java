/*
 * Enumerates the template workbench's failure kinds as ErrorCode values, each pairing a
 * String.format-style message (one or two %s placeholders) with a category, while getPlugin ties
 * every kind to the workbench plug-in's ID.
 */
package com.velmetia.obf.plugin;

import com.velmetia.obf.errors.ErrorCode;

/**
 * Identifies the failures of the template workbench, each with a message
 * format and an error level.
 */
public enum FailureKind implements ErrorCode {
    
    FAIL_BROWSE_PROJECT(
            "Cannot browse project %s.",
            ErrorCode.ErrorCategory.ERROR),
    FAIL_FIND_CODESTYLE(
            "No code style profile found in project %s.",
            ErrorCode.ErrorCategory.ERROR),
    /**
     * The only kind raised as a WARNING; its message takes the stereotype name first and the
     * profile project second.
     */
    FAIL_FIND_STEREOTYPE(
            "Did not find stereotype '%s' in profile project %s.",
            ErrorCode.ErrorCategory.WARNING),
    FAIL_OBTAIN_CONTENTTYPE(
            "Cannot obtain content type of resource %s.",
            ErrorCode.ErrorCategory.ERROR);

    private String message;
    private ErrorCategory category;

    private FailureKind(String message, ErrorCode.ErrorCategory category) {
        this.message = message;
        this.category = category;
    }

    
    /** 
     * @see com.velmetia.obf.errors.ErrorCode#getMessage()
     */
    public String getMessage() {
        return message;
    }

    /** 
     * @see com.velmetia.obf.errors.ErrorCode#getCategory()
     */
    public ErrorCategory getCategory() {
        return category;
    }

    /** 
     * @see com.velmetia.obf.errors.ErrorCode#getPlugin()
     */
    public String getPlugin() {
        return TemplateWorkbenchPlugin.PLUGIN_ID;
    }

}
