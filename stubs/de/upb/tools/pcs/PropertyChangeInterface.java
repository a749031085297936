// Stand-in for de.upb.tools.pcs.PropertyChangeInterface (unserved library): an object that
// hands out its property change support.
package de.upb.tools.pcs;

import java.beans.PropertyChangeSupport;

public interface PropertyChangeInterface {

    PropertyChangeSupport getPropertyChangeSupport();
}
