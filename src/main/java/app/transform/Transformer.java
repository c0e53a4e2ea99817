/*
 * Defines a single-method contract that maps a TransformInput to a TransformResult.
 */
package app.transform;

import input.TransformInput;

public interface Transformer {
    TransformResult transform(TransformInput input);
}
