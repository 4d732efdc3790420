/*
 * Saves the document's camera views and camera tours as one JSON array in a UTF-8 file the user
 * picks. run asks for a save path, suggesting a name ending in _views.json, and hands it to
 * writeInputFile. The app overload of writeInputFile turns an IOException into an error dialog and
 * a false result. The writing overload walks the camera tree between beginRead and endRead, and
 * the toJSON overloads build each entry, sharing the CameraRecord and tuple helpers.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.vecmath.Tuple2d;
import javax.vecmath.Tuple3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraTour;
import merlin.data.camera.CameraTourKeyFrame;
import merlin.data.camera.ICameraObj;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.io.IOUtil;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;

public class WriteViews extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new WriteViews(), Intl.intl("Save Views File...,-,Update the 3D Results Views file"));
	
	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		File f = guiUtil.getSaveFile(
				app,
				md,
				MerlinPrefs.OPEN_DIR_PREF,
				md.getNewFilename("_views.json"),
				"json", 
				Intl.intl("JSON files"));
		
		// A null file means no file was chosen, so nothing is written.
		if (f == null)
			return;
		
		writeInputFile(app, md, f.getAbsolutePath());
	}
		
	public static boolean writeInputFile(MerlinApp app, MerlinData md, String fn)
	{
		try
		{
			writeInputFile(md, fn);
			return true;
		}
		catch (IOException e)
		{
			guiUtil.showError(
					app,
					Intl.intl("File Error"), 
					String.format(Intl.intl("Could not write file: %s"), fn),
					e); 
			
			return false;
		}
	}
	
	public static void writeInputFile(MerlinData md, String fn) throws IOException
	{
		// try-with-resources closes the writer even when serialization throws, and the inner
		// finally runs endRead before that close.
		try (PrintWriter fWrite = IOUtil.newPrintWriterUTF8(fn);)
		{
			md.beginRead();
			try
			{
				JSONArray objects = new JSONArray();
			
				for (ICameraObj obj : md.cameras.flatten(ICameraObj.class))
				{
					// Cameras with the PROP_SECURITY flag set are left out of the file, and
					// ICameraObj objects that are neither Camera nor CameraTour are skipped.
					if (obj instanceof Camera && !((Camera)obj).get(Camera.PROP_SECURITY))
					{
						objects.add(toJSON((Camera)obj));
					}
					else if (obj instanceof CameraTour)
					{
						objects.add(toJSON((CameraTour)obj));
					}
				}
				
				// The whole array is written as a single line of text.
				fWrite.println(objects.toJSONString());
			}
			finally
			{
				md.endRead();
			}
		}
	}

	public static JSONObject toJSON(Camera view)
	{
		JSONObject obj = new JSONObject();
		obj.put("type", "camera_view");
		obj.put("name", view.getName());
		obj.put("state", toJSON(view.getCameraState()));
		return obj;
	}
	
	public static JSONObject toJSON(CameraTour cscript)
	{
		JSONObject obj = new JSONObject();
		obj.put("type", "camera_script");
		obj.put("name", cscript.getName());
		// Times are written as plain seconds, so a start of 2 minutes becomes 120.0.
		obj.put("tstart", cscript.get(CameraTour.TSTART).get(SI.SECOND));
		obj.put("loop", cscript.get(CameraTour.LOOP));
		obj.put("repeat", cscript.get(CameraTour.REPEAT));
		obj.put("crsalpha", cscript.get(CameraTour.CRSTYPE).alpha);
		JSONArray nodes = new JSONArray();
		for (CameraTourKeyFrame node : cscript.flatten(CameraTourKeyFrame.class))
		{
			// Each keyframe is written as its camera record plus its reach and wait times in
			// seconds.
			JSONObject jsnode = toJSON(node.get(CameraTourKeyFrame.CAMDATA));
			jsnode.put("treach", node.get(CameraTourKeyFrame.TREACH).get(SI.SECOND));
			jsnode.put("twait", node.get(CameraTourKeyFrame.TWAIT).get(SI.SECOND));
			nodes.add(jsnode);
		}
		obj.put("nodes", nodes);
		return obj;
	}
	
	private static JSONObject toJSON(CameraRecord cr)
	{
		JSONObject jsnode = new JSONObject();
		jsnode.put("loc", toArray(cr.loc));
		jsnode.put("ref", toArray(cr.ref));
		jsnode.put("up", toArray(cr.up));
		jsnode.put("zoom", cr.zoom);
		jsnode.put("zoomloc", toArray(cr.zoomLoc));
		jsnode.put("near", cr.near);
		jsnode.put("far", cr.far);
		// A frustum that is not a perspective frustum still gets a fov key, fixed at 45 degrees in
		// radians (about 0.785), so every record has the same fields.
		if (cr.frustum instanceof PerspectiveCamera.FrustumRecord)
		{
			PerspectiveCamera.FrustumRecord pfr = (PerspectiveCamera.FrustumRecord)cr.frustum;
			jsnode.put("fov", pfr.fov);
		}
		else
		{
			jsnode.put("fov", Math.toRadians(45.0));
		}
		return jsnode;
	}

	/**
	 * Each tuple becomes an [x, y, z] array, so (1, 2, 3) gives [1.0,2.0,3.0].
	 */
	private static JSONArray toArray(Tuple3d t)
	{
		JSONArray arr = new JSONArray();
		arr.add(t.x);
		arr.add(t.y);
		arr.add(t.z);
		return arr;
	}

	private static JSONArray toArray(Tuple2d t)
	{
		JSONArray arr = new JSONArray();
		arr.add(t.x);
		arr.add(t.y);
		return arr;
	}
	
}
