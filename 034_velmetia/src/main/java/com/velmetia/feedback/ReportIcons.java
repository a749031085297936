/*
 * Holds the icon folder path and the report icon file name.
 */
package com.velmetia.feedback;

public interface ReportIcons {
 static final String BASE = "icons/";

 static final String REPORT_ICON = "ReportBug.gif";
}
