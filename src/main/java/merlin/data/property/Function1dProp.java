/*
 * Describes a property whose value is a one-dimensional function. The key and default value go to
 * the IPropertySet.Prop base, alongside text labels, descriptors for the x and y variables (each
 * with a unit type and a filter), optional predefined functions built from a Component, and
 * bounds. The shorter constructor delegates to the longer one. getDisplayName serves INamedProp.
 */
package merlin.data.property;

import java.awt.Component;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.data.value.IFunction1d;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;

public class Function1dProp extends IPropertySet.Prop<IFunction1d> implements INamedProp {
	public final String desc,longDesc,displayName;
	public final Var x,y;
	public PredefFunction[] predef;
	/**
	 * The constructor stores the caller's array itself, not a copy, so later changes by the caller
	 * show up here.
	 */
	public UnitDouble[] bounds;
	
	public Function1dProp(Object key, IFunction1d defVal, String desc, String longDesc, String displayName, Var x, Var y, PredefFunction... predef)
			{this(key,defVal,desc,longDesc,displayName,x,y,new UnitDouble[]{null,null,null,null},predef);}
	public Function1dProp(Object key, IFunction1d defVal, String desc, String longDesc, String displayName, Var x, Var y, UnitDouble[] bounds, PredefFunction... predef)
	{
		super(key, defVal);
		this.desc = desc;
		this.longDesc = longDesc;
		this.displayName = displayName;
		this.x = x;
		this.y = y;
		this.predef = predef;
		this.bounds = bounds;
	}
	
	public static class Var          
	{
		final public String desc;        
		final public int unitType;       
		public final Predicate<UnitDouble> filter;
		
		public Var(String desc, int unitType)
			{this(desc, unitType, Filters.acceptAll());}
		public Var(String desc, int unitType, Predicate<UnitDouble> filter)          
		{
			this.desc = desc;        
			this.unitType = unitType;       
			this.filter = filter;
		}              
	}

	public static class PredefFunction
	{                          
		final public String shortDesc;
		final public String longDesc;
		/**
		 * Produces a function from the Component supplied by whoever applies it.
		 */
		final public Function<Component, IFunction1d> func;
		
		public PredefFunction(String shortDesc, String longDesc, Function<Component, IFunction1d> func)
		{                  
			this.shortDesc = shortDesc;
			this.longDesc = longDesc;
			this.func = func;
		}              
	}
	@Override
	public String getDisplayName() {
		return displayName;
	}           

}
