/*
 * Converts a distributed value between constant, uniform, normal, lognormal and discrete urn
 * forms. Each toX method tests the input's concrete type in a fixed order and returns it unchanged
 * if it already has the target form. Otherwise it rebuilds the value from min, max, average and
 * standard deviation. Urn inputs are first summarised by getUrnStats. A null input yields a
 * zero-valued curve in unitType, and any other type throws RuntimeException.
 */
package merlin.data.stat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.UrnUtil;

public class CurveUtil {

	public static ConstantCurve toConstantCurve(IDistributedVal<UnitDouble> val, int unitType) {
		if(val instanceof ConstantCurve) 
			return (ConstantCurve)val;
		if(val instanceof UniformCurve) {
			UniformCurve uc = (UniformCurve) val;
			// A uniform range collapses to its midpoint; for example, min 2 and max 6 give 4.
			return new ConstantCurve(uc.getMax().add(uc.getMin()).scale(0.5));
		}
		if(val instanceof StdNormCurve)
			return new ConstantCurve(((StdNormCurve)val).getAvg());
		if(val instanceof LogNormCurve)
			return new ConstantCurve(((LogNormCurve)val).getAvg());
		if(val instanceof IUrn)
			return new ConstantCurve(getUrnStats((IUrn)val,unitType).avg);
		// This test comes last because instanceof is false for null; the zero is built in the
		// requested unit type.
		if(val==null)
			return new ConstantCurve(SIUS.newud(0,unitType));

		throw new RuntimeException("No conversion exists for type "+val.getClass().getName());
	}

	public static UniformCurve toUniformCurve(IDistributedVal<UnitDouble> val, int unitType) {
		if(val instanceof ConstantCurve) {        
			ConstantCurve cc = (ConstantCurve)val;
			// A constant becomes a degenerate range with both ends at its single value.
			return new UniformCurve(cc.getMax(), cc.getMax());
		}
		if(val instanceof UniformCurve)
			return (UniformCurve)val;		
		if(val instanceof StdNormCurve) {        
			StdNormCurve snc = (StdNormCurve)val;
			return new UniformCurve(snc.getMin(), snc.getMax());
		}
		if(val instanceof LogNormCurve) {        
			LogNormCurve lc = (LogNormCurve)val;
			return new UniformCurve(lc.getMin(), lc.getMax());
		}
		if(val instanceof IUrn) {        
			UrnStats urnStats = getUrnStats((IUrn)val,unitType);
			return new UniformCurve(urnStats.min, urnStats.max);
		}
		if(val==null)        
			return new UniformCurve(SIUS.newud(0,unitType), SIUS.newud(0,unitType));
		
		throw new RuntimeException("No conversion exists for type "+val.getClass().getName());
	}

	public static StdNormCurve toStdNormCurve(IDistributedVal<UnitDouble> val, int unitType) {
		if(val instanceof ConstantCurve) {        
			ConstantCurve cc = (ConstantCurve)val;
			return new StdNormCurve(cc.getMax(), cc.getMax(), cc.getMax(), SIUS.newud(0,unitType));
		}
		if(val instanceof UniformCurve) {        
			UniformCurve uc = (UniformCurve)val;
			// The mean is the midpoint and the deviation is a sixth of the width, so the range
			// spans plus or minus three deviations. For example, 2..8 gives mean 5 and deviation
			// 1.
			return new StdNormCurve(uc.getMin(), uc.getMax(), uc.getMax().add(uc.getMin()).scale(0.5), uc.getMax().sub(uc.getMin()).scale(1d/6d));
		}
		if(val instanceof StdNormCurve) 
			return (StdNormCurve) val;
		if(val instanceof LogNormCurve) {        
			LogNormCurve lc = (LogNormCurve)val;
			// Lognormal parameters are copied over as they are, with no transformation.
			return new StdNormCurve(lc.getMin(), lc.getMax(), lc.getAvg(), lc.getStDev());
		}
		if(val instanceof IUrn) {        
			UrnStats urnStats = getUrnStats((IUrn)val,unitType);
			// An urn is treated like a uniform range over its extreme values, so the mean here is
			// the midpoint of min and max, not the urn's own average.
			return new StdNormCurve(urnStats.min, urnStats.max, urnStats.max.add(urnStats.min).scale(0.5), urnStats.max.sub(urnStats.min).scale(1d/6d));
		}
		if(val==null) {
			UnitDouble zero = SIUS.newud(0,unitType);
			return new StdNormCurve(zero, zero, zero, zero);
		}
		throw new RuntimeException("No conversion exists for type "+val.getClass().getName());
	}

	public static LogNormCurve toLogNormCurve(IDistributedVal<UnitDouble> val, int unitType) {
		if(val instanceof ConstantCurve) {        
			ConstantCurve cc = (ConstantCurve)val;
			// A constant maps to a curve with zero deviation.
			return new LogNormCurve(cc.getMax(), cc.getMax(), cc.getMax(), SIUS.newud(0,unitType));
		}
		if(val instanceof UniformCurve) {        
			UniformCurve uc = (UniformCurve)val;
			return new LogNormCurve(uc.getMin(), uc.getMax(), uc.getMax().add(uc.getMin()).scale(0.5), uc.getMax().sub(uc.getMin()).scale(1d/6d));
		}
		if(val instanceof StdNormCurve) {        
			StdNormCurve sc = (StdNormCurve)val;
			return new LogNormCurve(sc.getMin(), sc.getMax(), sc.getAvg(), sc.getStdDev());
		}
		if(val instanceof LogNormCurve)        
			return (LogNormCurve)val;
		if(val instanceof IUrn) {        
			UrnStats urnStats = getUrnStats((IUrn)val,unitType);
			return new LogNormCurve(urnStats.min, urnStats.max, urnStats.max.add(urnStats.min).scale(0.5), urnStats.max.sub(urnStats.min).scale(1d/6d));
		}
		if(val==null) {
			UnitDouble zero = SIUS.newud(0,unitType);
			return new LogNormCurve(zero, zero, zero, zero);
		}
		throw new RuntimeException("No conversion exists for type "+val.getClass().getName());
	}

	/**
	 * A non-urn input collapses to a one-value urn of weight 1 at toConstantCurve's average. That
	 * means null yields a zero, and unsupported types throw.
	 */
	public static IUrn<UnitDouble> toDiscreteCurve(IDistributedVal<UnitDouble> val, int unitType) {
		if(val instanceof IUrn)
			return (IUrn<UnitDouble>)val;    
		
		ConstantCurve cc = toConstantCurve(val,unitType);

		return UrnUtil.newUrn(Collections.singletonMap(cc.getAvg(), 1d));
	}

	/**
	 * Each value put into the list by getUnique counts once, with no weighting, in the min, max
	 * and mean.
	 */
	public static UrnStats getUrnStats(IUrn<UnitDouble> urn, int unitType) {

		List<UnitDouble> vals = new ArrayList<>();
		urn.getUnique(vals); //linear processing

		// An empty urn reports zero for all three statistics, in unitType.
		if(vals.isEmpty()) return new UrnStats(SIUS.newud(0,unitType), SIUS.newud(0,unitType), SIUS.newud(0,unitType));
		// The first value's unit fixes the unit in which the sum and the mean are computed.
		Unit unit = vals.get(0).getUnit();

		UnitDouble avg = new UnitDouble(0,unit);
		UnitDouble min = vals.get(0);
		UnitDouble max = vals.get(0);

		for(UnitDouble v:vals) {
			avg = avg.add(v);
			if(v.lt(min, 0))
				min = v;
			if(v.gt(max,0))
				max = v;
		}

		// The mean is the sum divided by the count; for example, values 2, 3 and 7 give 12 / 3 =
		// 4.
		avg = new UnitDouble(avg.get(unit)/vals.size(),unit);

		return new UrnStats(min, max, avg);                   
	}

	/**
	 * An immutable holder returned by getUrnStats.
	 */
	public static class UrnStats {
		final public UnitDouble min, max, avg;                                         
		
		public UrnStats(UnitDouble min, UnitDouble max, UnitDouble avg)
		{                                    
			this.min = min;
			this.max = max;
			this.avg = avg;
		}
	}

}
