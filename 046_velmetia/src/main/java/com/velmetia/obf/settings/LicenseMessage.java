/*
 * Fixed catalog of licensing log messages, each pairing a format template with a severity, all
 * reported under the same plugin id. getMessage returns the raw template with its %s placeholders
 * unfilled, so whoever formats it must pass as many arguments as that template has placeholders.
 */
package com.velmetia.obf.settings;

import com.velmetia.logging.LogMessage;

public enum LicenseMessage implements LogMessage {

    SUCCESS("Successfully acquired %s license.", Severity.INFO),

    FAIL_ACQUIRE_UNKNOWN("Failed to acquire %s license due to unknown cause.", Severity.WARNING),

    /**
     * Takes two arguments: the first fills the slot before the word license, the second the cause.
     */
    FAIL_ACQUIRE("Failed to acquire %s license: %s", Severity.WARNING),

    FAIL_RETURN_FLOATING("Failed to return floating license: %s", Severity.ERROR),

    FAIL_PROLONG_FLOATING("Failed to prolong floating license: %s", Severity.ERROR),

    /**
     * A retrying prolong failure is only a warning, while the final give-up and the plain prolong
     * failure are errors.
     */
    FAIL_PROLONG_FLOATING_RETRY("Failed to prolong floating license - still trying: %s", Severity.WARNING),

    FAIL_PROLONG_FLOATING_GAVEUP("Failed to prolong floating license - giving up: %s", Severity.ERROR),

    SUCCESS_PROLONG_FLOATING("Successfully prolonged floating license.", Severity.INFO),

    SUCCESS_RETURN_FLOATING("Successfully returned floating license.", Severity.INFO),

    FAIL_RESTORE_SETTINGS("Failed to restore settings - reverted to default values.", Severity.ERROR),

    FAIL_SWITCH_STATE("Failed to switch state of license provider: %s", Severity.ERROR),

    FAIL_SSL_SETUP("Failed to set up ssl context: %s", Severity.ERROR);

    private final String template;

    private final Severity severity;

    private LicenseMessage(String template, Severity severity) {
        this.template = template;
        this.severity = severity;
    }

    @Override
    public String getMessage() {
        return template;
    }

    @Override
    public Severity getSeverity() {
        return severity;
    }

    @Override
    public String getPlugin() {
        // Every constant reports this same plugin id, whatever its severity.
        return "com.velmetia.umllab";
    }

}
