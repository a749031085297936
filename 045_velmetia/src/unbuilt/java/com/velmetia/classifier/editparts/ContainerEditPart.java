/*
 * Classifier edit part drawn with an InterfaceFigure. Under the "tentacleRole" key it installs a
 * palette-entries policy that offers a single connection-creation entry for generalizations
 * starting from the host.
 */
package com.velmetia.classifier.editparts;

import java.util.ArrayList;
import java.util.Collection;

import com.velmetia.classdiagram.editpart.ConnectionCreationEditPart;
import com.velmetia.obf.editpolicies.PaletteEntriesBase;
import com.velmetia.classdiagram.figure.InterfaceFigure;
import com.velmetia.obf.figures.AbstractNodeFigure;
import com.velmetia.obf.tentacle.TentacleEntry;
import com.velmetia.obf.types.ElementTypes;

public class ContainerEditPart extends ClassifierEditPart {
  @Override
  protected AbstractNodeFigure createEditPolicyProvider() {
    return new InterfaceFigure(this);
  }

  @Override
  protected void createEditPolicies() {
    super.createEditPolicies();
    installEditPolicy("tentacleRole", new PaletteEntriesBase() {
      public Collection<TentacleEntry<?>> createPaletteEntries() {
        Collection<TentacleEntry<?>> ret = new ArrayList<TentacleEntry<?>>();
        // The string id and the GENERALIZATION element type pair the entry with its palette tool;
        // a new list is built on each call.
        ret.add(new ConnectionCreationEditPart(getHost(), "com.velmetia.diagrams.classdiagram.gef.PaletteGeneralization", ElementTypes.GENERALIZATION));
        return ret;
      }
    });
  }
}
