package com.velmetia.layout;

/**
 * The layout details restored for one generated file: a snapshot that a
 * {@link LayoutSnapshotProcessor} keeps under the file's layout key.
 */
public class LayoutTracker {
}
