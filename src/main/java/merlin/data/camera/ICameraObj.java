package merlin.data.camera;

import merlin.data.ICompElement;

/** A camera or a camera tour in the model's camera list. */
public interface ICameraObj extends ICompElement {
}
