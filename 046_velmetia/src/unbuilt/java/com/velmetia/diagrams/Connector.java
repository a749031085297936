/*
 * An attribute-like classifier that links a source ClassifierBase to a target ClassifierBase.
 */
package com.velmetia.diagrams;

public interface Connector extends Attribute2, Classifier2
{
	ClassifierBase getSource();
	void setSource(ClassifierBase value);
	ClassifierBase getTarget();
	void setTarget(ClassifierBase value);
}
