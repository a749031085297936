package com.velmetia.diagrams.util;

import com.velmetia.diagrams.xmi.EvolutionXMLHelper;
import com.velmetia.diagrams.xmi.ModelEvolutionStep;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;

/**
 * The resource of diagram files. While loading, its XML helper passes features, types and values
 * through the model evolution steps attached for the file's content type, so files written by an
 * older version of the diagrams model load into the current one.
 */
public class DiagramsResource2 extends XMIResourceImpl {
	private ModelEvolutionStep handlerChain;

	public DiagramsResource2(URI uri) {
		super(uri);
	}

	@Override
	protected XMLHelper createXMLHelper() {
		return new EvolutionXMLHelper(this);
	}

	/**
	 * The evolution steps applied while loading, or null when there are none.
	 */
	public ModelEvolutionStep getHandlerChain() {
		return handlerChain;
	}

	public void addHandlerChain(ModelEvolutionStep step) {
		handlerChain = step;
	}
}
