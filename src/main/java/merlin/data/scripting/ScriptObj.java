/*
 * Holds a named script's source text and exposes it in three ways: generic property access keyed
 * by the PROP_ constants, undo snapshots through getRestoreObj and restoreFrom, and a JSON export.
 * Changing the script goes through setScript, which raises a change event. Changing the name does
 * not raise one.
 */
package merlin.data.scripting;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;

import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IGetJson;
import merlin.data.IRestorable;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import thunderheadeng.util.Sets;

public class ScriptObj extends AMerlinObj implements ICompElement, Cloneable, IRestorable, IGetJson{

	static final long serialVersionUID = 1L;

	public static final Object PROP_NAME    = "ScriptObj.Name";
	public static final Object PROP_SCRIPT  = "ScriptObj.Script";
	                                                       
	public static final Set<Object> PROP_TYPES =         
			Sets.fromArrayHS(PROP_SCRIPT);

	private String d_name;
	private String d_script;
	                                                        
	public ScriptObj()	{
		d_name    = "";
		d_script  = "";
	}

	@Override
	public void restoreFrom(Object obj) {
		// The cast throws ClassCastException for anything but a ScriptObj. Copying through the
		// setters rather than the fields means the restore raises the same change event as a user
		// edit.
		ScriptObj c = (ScriptObj)obj;
		setName(c.d_name);
		setScript(c.d_script);
	}

	@Override
	public Object getRestoreObj() {return clone();}

	@Override
	public ScriptObj clone()   {return (ScriptObj) super.clone();}

	public void setScript(String src) {
		d_script = src;
		changedEvt();
	}

	public String getScript()
	{
		return d_script;
	}
	
	@Override
	public String getJson() {
		JSONObject obj = new JSONObject();
        // The script's UTF-8 bytes are Base64-encoded so that quotes and line breaks travel as a
        // plain JSON string; for example, "ab" becomes "YWI=". A null script would throw here.
        String encoded = Base64.getEncoder().encodeToString(d_script.getBytes(StandardCharsets.UTF_8));
		obj.put("src_base64", encoded);
		obj.put("name", getName());		
		JSONArray list = new JSONArray();
		list.add(obj);
		JSONObject root = new JSONObject();
		// The output has the shape {"custom-scripts":[{"src_base64":..., "name":...}]}, a
		// one-element array holding this script.
		root.put("custom-scripts", list);
		return root.toJSONString();  
	}
	
	// < ICompElement> ======================================================= /

	@Override public String    getName()           {return d_name;}
	@Override public void    setName(String name) {d_name = name;}

	// < IPropSetView> ======================================================= /

	@Override
	public Set<Object> getPropTypes(int options)
	{
		return PROP_TYPES;
	}

	@Override
	public <T> void setProperty(Object property, T value)                                           
	{
		// Keys are matched with ==, not equals, so callers should pass these constants themselves.
		// Unknown keys are silently ignored.
		if(property == PROP_NAME)
			setName((String)value);
		if(property == PROP_SCRIPT)
			setScript((String)value);
	}
	
	@Override
	public Object getProperty(Object property)
	{
		if(property == PROP_NAME)
			return getName();
		if(property == PROP_SCRIPT)
			return getScript();
		
		// Any key other than the two constants gets NOT_SUPPORTED rather than null.
		return NOT_SUPPORTED;
	}


}
