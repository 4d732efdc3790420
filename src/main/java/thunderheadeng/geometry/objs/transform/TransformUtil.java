package thunderheadeng.geometry.objs.transform;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.Util;

/**
 * Factories of transforms.
 */
public final class TransformUtil {
	/** The record of the transform that leaves everything in place. */
	public static final TransformInfo IDENTITY_INFO = new TransformInfo(Util.translateMat(0, 0, 0));

	/** A translation by (x, y, z). */
	public static ITransform translate(double x, double y, double z) {
		return new MatrixTransform(Util.translateMat(x, y, z));
	}

	/** The transform info records. */
	public static ITransform fromInfo(TransformInfo info) {
		return new MatrixTransform(info.getMatrix());
	}

	/** An affine transform given by its matrix. */
	private static class MatrixTransform implements ITransform {
		private final Matrix4d d_matrix;

		MatrixTransform(Matrix4d matrix) {
			d_matrix = matrix;
		}

		@Override
		public void transform(Point3d p) {
			d_matrix.transform(p);
		}

		@Override
		public TransformInfo getInfo() {
			return new TransformInfo(d_matrix);
		}
	}
}
