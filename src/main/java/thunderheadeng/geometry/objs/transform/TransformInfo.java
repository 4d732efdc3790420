package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Matrix4d;

/**
 * A serializable record of an affine transform, as its matrix.
 */
public class TransformInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Matrix4d d_matrix;

	/** The record of the transform with this matrix. */
	public TransformInfo(Matrix4d matrix) {
		d_matrix = new Matrix4d(matrix);
	}

	/** A copy of the transform's matrix. */
	public Matrix4d getMatrix() {
		return new Matrix4d(d_matrix);
	}
}
