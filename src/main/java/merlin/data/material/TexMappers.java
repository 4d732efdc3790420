package merlin.data.material;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.function.Function;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.geom.Geometry;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.PlanarCoordMapper;

public class TexMappers {
	
	static final long serialVersionUID = 1L;
	
	/**
	 * @param texOrigin origin of texture for plane
	 * @return new planar coord mapper that takes the texture size from the material
	 * (1 x 1 for materials that are not a {@link Material}).
	 */
	public static PlanarCoordMapper newPlanarCoordMapper(Point3d texOrigin)    {
		return new PlanarCoordMapper(MatSizeRetriever.INSTANCE, texOrigin);
	}
	
	private static class MatSizeRetriever implements Serializable, Function<IMaterial, Point2d> {

		public static final MatSizeRetriever INSTANCE = new MatSizeRetriever();
		
		@Override
		public Point2d apply(IMaterial m) {
			if(!(m instanceof Material)) return new Point2d(1,1);
			Material mat = (Material)m;
			return new Point2d(mat.getWidth().getValue(Geometry.LENGTH_UNIT), mat.getHeight().getValue(Geometry.LENGTH_UNIT));
		}

		private Object readResolve() throws ObjectStreamException {
			//replace de-serialized instance with actual singleton
			return INSTANCE;
		}
		
	}
	
}
