/*
 * Two values choosing the source or target end for MoveAnchorRequest.
 */
package com.velmetia.obf.requests;

public enum AnchorTerminal {

    SOURCE,
    TARGET
}
