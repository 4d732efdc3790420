package thunderheadeng.cad.out;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.DisplayGeom;

/**
 * Writes a {@code .geom} file: display geometry and background images for the results viewer.
 * <p>
 * The file is big-endian binary ({@link DataOutputStream}): the ASCII magic {@code TECIGEOM}, an int
 * format {@link #VERSION}, the edge and face tolerances (doubles, metres); an int object count and
 * per object its name and type name (modified UTF-8), an int count and the FDS repetition ids,
 * an int triangle count and per triangle its 3 corners as x, y, z doubles; then an int image count
 * and per image its name, the 16 doubles of its local-to-world transform row by row, its opacity
 * (float), width and height (ints) and its width*height ARGB pixels (ints) row by row from the top.
 */
public final class TeciGeomWriter {
	/** The file's first bytes. */
	public static final String MAGIC = "TECIGEOM";
	/** The format version written. */
	public static final int VERSION = 1;

	/** What an object is in the building model. */
	public enum Type {
		/** Geometry of no particular kind. */
		GENERIC
	}

	/** An object to write. */
	public interface IObject {
		/** Its triangles. */
		DisplayGeom getDisplay();

		/** Its name. */
		String getName();

		/** Its kind. */
		Type getType();

		/** The ids of the FDS obstructions it stands for. */
		Collection<Integer> getFDSRepIds();
	}

	/** A background image to write. */
	public interface BGImage {
		/** Places the image's unit square in the world. */
		Matrix4d getLWXform();

		/** Opacity, 0 to 1. */
		float getOpacity();

		/** Its name. */
		String getName();

		/** Its pixels. */
		IImage getImage();
	}

	/** The tolerances the geometry was tessellated with. */
	public static class Options {
		/** Largest distance from a curved edge to its segments (m). */
		public final double edgeErr;
		/** Largest distance from a curved face to its triangles (m). */
		public final double faceErr;

		/** Options with the two tolerances. */
		public Options(double edgeErr, double faceErr) {
			this.edgeErr = edgeErr;
			this.faceErr = faceErr;
		}
	}

	/** Writes the objects and images to f, replacing it. */
	public static void writeVis(File f, Options opts, Collection<? extends IObject> objs,
			Collection<? extends BGImage> images) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) {
			out.writeBytes(MAGIC);
			out.writeInt(VERSION);
			out.writeDouble(opts.edgeErr);
			out.writeDouble(opts.faceErr);
			out.writeInt(objs.size());
			for (IObject obj : objs) {
				out.writeUTF(obj.getName());
				out.writeUTF(obj.getType().name());
				out.writeInt(obj.getFDSRepIds().size());
				for (int id : obj.getFDSRepIds())
					out.writeInt(id);
				DisplayGeom g = obj.getDisplay();
				out.writeInt(g.getTriangleCount());
				for (int t = 0; t < g.getTriangleCount(); t++) {
					for (int k = 0; k < 3; k++) {
						Point3d p = g.getCorner(t, k);
						out.writeDouble(p.x);
						out.writeDouble(p.y);
						out.writeDouble(p.z);
					}
				}
			}
			out.writeInt(images.size());
			for (BGImage img : images) {
				out.writeUTF(img.getName());
				Matrix4d m = img.getLWXform();
				for (int r = 0; r < 4; r++)
					for (int c = 0; c < 4; c++)
						out.writeDouble(m.getElement(r, c));
				out.writeFloat(img.getOpacity());
				IImage pix = img.getImage();
				out.writeInt(pix.getWidth());
				out.writeInt(pix.getHeight());
				for (int argb : pix.getARGB())
					out.writeInt(argb);
			}
		}
	}
}
