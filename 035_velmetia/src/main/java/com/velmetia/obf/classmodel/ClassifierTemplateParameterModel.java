package com.velmetia.obf.classmodel;

import com.velmetia.diagrams.DiagramObject;

/**
 * A classifier's template parameter, shown by the classifier template parameter edit part.
 */
public interface ClassifierTemplateParameterModel extends DiagramObject {
}
