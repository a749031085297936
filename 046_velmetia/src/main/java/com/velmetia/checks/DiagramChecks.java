package com.velmetia.checks;

import com.velmetia.diagrams.Graph;

/**
 * Implementers answer isExpired plus checks on a Graph and a name.
 */
public interface DiagramChecks {
    
    
    boolean isExpired();


    boolean isSupported(Graph type);


    boolean isValidName(String name);
}
