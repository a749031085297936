package com.velmetia.obf.context;

/**
 * Something a repository is told about and processes, such as a notification of a change.
 */
public interface Context {
}
