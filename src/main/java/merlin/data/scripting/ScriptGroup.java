/*
 * Names a Composite of ScriptObj elements, whose getFilter returns a TypeFilter on
 * ScriptObj.class.
 */
package merlin.data.scripting;

import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

public class ScriptGroup extends Composite<ScriptObj> {

	static final long serialVersionUID = 1L;
	
	public ScriptGroup(String name) {
		super(name);
	}
	
	/**
	 * Built once per instance and returned by every getFilter call.
	 */
	private final Predicate<ICompElement> FILTER = new TypeFilter(ScriptObj.class);
	@Override
	public Predicate<ICompElement> getFilter() {return FILTER;}

}
