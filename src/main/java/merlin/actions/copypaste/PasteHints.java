/*
 * Holds mutable hints passed from getPasteHints to pasteApply; by default there is no
 * geometry-transform prompt and the transform is the identity.
 */
package merlin.actions.copypaste;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;

public class PasteHints {
	public boolean geomTransformShouldPrompt = false;
	public TransformInfo geomTransform = TransformUtil.IDENTITY_INFO;
}
