package com.velmetia.checks;

import com.velmetia.diagrams.DiagramGraph;

/**
 * Implementers answer isExpired plus checks on a DiagramGraph and a name.
 */
public interface DiagramChecks {
    
    
    boolean isExpired();


    boolean isSupported(DiagramGraph type);


    boolean isValidName(String name);
}
