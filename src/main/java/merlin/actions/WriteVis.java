/*
 * Exports the model's imported geometry and background images to a geom file. run asks the user
 * for a save path, defaulting to the model's file name with a .geom ending. It then calls writeVis
 * and shows an error dialog if writing fails. writeVis collects every nested ImportedGeom and
 * BGImage under sceneGeom between beginRead and endRead. It wraps each one in a small adapter for
 * TeciGeomWriter and writes them with edge and face tolerances taken from preferences.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import javax.vecmath.Matrix4d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.image.BGImage;
import merlin.gui.guiUtil;

import thunderheadeng.cad.out.TeciGeomWriter;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.DisplayGeom;

public class WriteVis extends AMerlinOp
{
	/**
	 * Shared menu hook that pairs one instance of this action with its localized menu labels.
	 */
	public static final UIHook UI_HOOK = new UIHook(new WriteVis(), Intl.intl("Save Imported Geometry file...,-,Write Imported Geometry file"));
	
	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		File f = guiUtil.getSaveFile(
				app,
				md,
				MerlinPrefs.OPEN_DIR_PREF,
				md.getNewFilename(".geom"),
				"geom", 
				Intl.intl("Egress Geom Files"));
		
		// A null file means the save dialog was cancelled, so nothing is written.
		if (f == null)
			return;
		
		try
    	{
    		// force is true here, so a file is written even when the scene has no geometry or
    		// images.
    		writeVis(md, f, true);
    	}
    	catch (IOException e)
    	{
    		guiUtil.showError(
    				app,
    				Intl.intl("Geom File Error"),
    				Intl.intl("Could not create file"),
    				e);
    		
    		return;
    	}
	}
	
	/**
	 * Adapter that passes an ImportedGeom's display geometry and name to the writer; every object
	 * is reported as GENERIC with an empty rep id list.
	 */
	private static class GeomWrapper implements TeciGeomWriter.IObject
	{
		public final ImportedGeom ig;
		public GeomWrapper(ImportedGeom ig)
		{
			this.ig = ig;
		}
		
		@Override
		public DisplayGeom getDisplay()
		{
			return ig.getDisplayGeom();
		}
		@Override
		public String getName()
		{
			return ig.getName();
		}
		@Override
		public TeciGeomWriter.Type getType()
		{
			// TODO: determine type
			return TeciGeomWriter.Type.GENERIC;
		}
		@Override
		public Collection<Integer> getFDSRepIds()
		{
			// TODO: determine rep ids
			return Collections.emptyList();
		}
	}

	/**
	 * Returns true when a file was written and false when it was skipped; an IOException from the
	 * writer propagates only after endRead has run.
	 */
	public static boolean writeVis(MerlinData md, File f, boolean force)
		throws IOException
	{
		// Collecting and writing both happen inside the read section; the finally block pairs
		// endRead with this call even when the writer throws.
		md.beginRead();
		try
		{
			Collection<BGImage> bgImages = md.sceneGeom.getDeepMembers(BGImage.class);
			Collection<ImportedGeom> geoms = md.sceneGeom.getDeepMembers(ImportedGeom.class);
			Collection<GeomWrapper> displays = geoms.stream().map(GeomWrapper::new).collect(Collectors.toList());
			Collection<BGWrapper> bgWrappers = bgImages.stream().map(BGWrapper::new).collect(Collectors.toList());
			
	        // Example: with force false, zero geoms and zero images, the else branch runs and
	        // nothing is written.
	        if (force || !displays.isEmpty() || !bgWrappers.isEmpty())
	        {
	        	TeciGeomWriter.writeVis(
	        			f, 
	        			new TeciGeomWriter.Options(
	        					MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR),
	        					MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR)), 
	        			displays, 
	        			bgWrappers);
	        	
	        	return true;
	        }
	        else
	        {
	        	// Removes any file already at the path, so an empty scene leaves no file behind;
	        	// the boolean result of delete is ignored.
	        	f.delete();
	        	return false;
	        }
		}
		finally
		{
			md.endRead();
		}
	}

	/**
	 * Adapter that forwards a background image's transform, opacity, name and image to the writer.
	 */
	private static class BGWrapper implements TeciGeomWriter.BGImage
	{
		public final BGImage img;
		
		public BGWrapper(BGImage img)
		{
			this.img = img;
		}
		
		@Override
		public Matrix4d getLWXform()
		{
			return img.getLWXform();
		}

		@Override
		public float getOpacity()
		{
			return img.getOpacity();
		}

		@Override
		public String getName()
		{
			return img.getName();
		}

		@Override
		public IImage getImage()
		{
			return img.getImage();
		}
	}
}
