package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.util.filters.EQBiquadFilter;
import thunderheadeng.util.filters.ISignalFilter;
import thunderheadeng.util.theUtil;

/**
 * This class just facilitates storage of door queue info
 */
public class DoorQueueEstimate implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public final ANode door;
	public final OccQueue posQueue, negQueue;
	
	
	public DoorQueueEstimate(KB kb, ANode door)
	{
		this.door = door;
		posQueue = new OccQueue(kb, door, DoorDir.POSITIVE);
		negQueue = new OccQueue(kb, door, DoorDir.NEGATIVE);
	}
	
	
	public OccQueue getQueue(DoorDir dir) {
		switch(dir) {
		case POSITIVE : return posQueue;
		case NEGATIVE : return negQueue;
		}
		assert false;
		return null;
	}
	
	
	public void reset(KB kb) {
		posQueue.reset(kb);
		negQueue.reset(kb);
	}
	
	
	public void finish(KB kb) {
		posQueue.finish(kb, door);
		negQueue.finish(kb, door);
	}
	
	
	public static class OccDist implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public final OccAgent occ;
		public final double dist;
		
		public OccDist(OccAgent occ, double dist) {
			this.occ = occ;
			this.dist = dist;
		}
	}
	
	
	public static class OccQueue implements Serializable
	{
		private static final long serialVersionUID = 2347127239847234234L;
		
		public OccQueue(KB kb, ANode door, DoorDir dir) {
			this.door = door;
			this.dir = dir;
			doorOpen = !door.isPhysicallyClosed();
			d_flowrate = createFlowrate(kb, door, dir);
			reset(kb);
		}
		
		private DoorFlowrate createFlowrate(KB kb, ANode door, DoorDir dir) {
			double f0 = kb.getParams().door_flowrate_f0;
			double Q = kb.getParams().door_flowrate_Q;
			
			return new DoorFlowrate(kb, door, dir, f0, Q);
		}
		
		/**
		 * Creates a new DoorFlowrate with custom params
		 */
		public DoorFlowrate newFilteredFlowrate(KB kb, double f0, double Q) {
			return new DoorFlowrate(kb, door, dir, f0, Q);
		}
		
		public DoorFlowrate getFlowrate() {
			return d_flowrate;
		}
		
		/**
		 * @return the first queuing occ position
		 */
		public int getQueueBegin() {
			return d_queueBegin;
		}

		public int find(OccDist dist) {
			return Collections.binarySearch(d_occs, dist, EdgeDistanceComparator.INSTANCE);
		}

		public int indexOf(OccAgent agent) {
			Integer ix = d_positions.get(agent);
			return ix == null ? -1 : ix;
		}
	
		public OccDist get(int ix) {
			return d_occs.get(ix);
		}
		
		public int size() {
			return d_occs.size();
		}
		
		public int getQueuePosition(OccAgent agent, double distToDoor) {
			int pos = find(new OccDist(agent, distToDoor));
			if (pos < 0) {
				// try to get it from our dictionary, then
				int cachedPos = indexOf(agent);
				if (cachedPos >= 0) {
					int ipos = -pos-1;
					// if pos is in front, then pos should be
					// incremented by one (to yield the slot
					// in front of the door)
					if (cachedPos < ipos) ++pos;
				}
			}
			return pos;
		}
		
		
		public void reset(KB kb) {
			if (d_occs == null || !d_occs.isEmpty() || d_occs == Collections.EMPTY_LIST ) {
				d_queueBegin = -1;
				d_occs = new ArrayList<>(); //allocate a new list because other ones might be pointing to it
				d_positions = Collections.emptyMap();
			}
			
			if (door.isPhysicallyClosed()==doorOpen) {
				doorOpen = !door.isPhysicallyClosed();
				if (doorOpen) {
					//create a new flowrate to clear the old one.
					//we'd rather keep the old one instead of resetting it if it remains closed, though.
					//otherwise, it'd be stuck at 0 flowrate permanently
					d_flowrate = createFlowrate(kb, door, dir);
				}
			}
		}
		

		protected void add(OccAgent agent, double dist) {
			d_occs.add(new OccDist(agent, dist));
		}
		
		
		protected void finish(KB kb, ANode door) {
			Collections.sort(d_occs, EdgeDistanceComparator.INSTANCE);
			d_positions = !d_occs.isEmpty() ? new IdentityHashMap<OccAgent,Integer>(d_occs.size()) : Collections.<OccAgent,Integer>emptyMap();
			
			//map occs' positions to their positions in the queue
			int ix = 0;
			for (OccDist od : d_occs) {
				d_positions.put(od.occ, ix++);
			}
			
			if (d_occs.isEmpty()) d_occs = Collections.emptyList();
			
			//find first non-moving (or almost standstill) occupancy
			int begin = findFirstNonMoving(kb, d_occs, 0, d_occs.size(), 1, door);
			if (begin==d_occs.size()) begin = -1; //no queuing occ found
			d_queueBegin = begin;
			
			//record measurements
			d_flowrate.record(kb, d_queueBegin!=-1);
		}
		
		/**
		 * Searches the list for the first non-moving (queuing) occ, starting with 
		 * list.get(beginIx), and incrementing by dir until finding a non-moving one
		 * or reaching the endIx.
		 * 
		 * @param dir  +1 or -1, indicates the direction in which to search the list
		 * @return the ix where this function found its target; if it didn't find anything, just <code>endIx</code>
		 */
		private static int findFirstNonMoving(KB kb, List<OccDist> occs, int beginIx, int endIx, int dir, ANode door) {
			for (int m=beginIx; m!=endIx; m+=dir) {
				OccDist od = occs.get(m);
				if (isQueuing(kb, od.occ, door)) {
					return m;
				}
			}
			return endIx;
		}
		
		
		public boolean occsCloserThan(double dist) {
			if (d_occs.isEmpty()) return false;
			return d_occs.get(0).dist <= dist;
		}
		
		
		public static boolean isQueuing(KB kb, OccAgent agent, ANode door) {
			return isQueuing(kb, agent, 0, 0.1, 2, door);
		}
		
		
		/**
		 * @param tCurrQueueChosen  the timestamp of when the queue was first considered 
		 * @param tVelScale  [0, 1] the percentage of the occupancy's maxVel, under which it's considering queueing 
		 * @param tVAvg  how long to average their speed over, in seconds
		 */
		public static boolean isQueuing(KB kb, OccAgent agent, double tCurrQueueChosen, double tVelScale, double tVAvg, ANode door) {
			//don't know why an occ would be moving out of the way of a closed door.
			//and this also avoids any accidental collisions with doors that only occur during closing.
			if (kb.getParams().handle_collisions && agent.getAvoidOcc()==null) {
				if (door!=null && !door.isClosed(kb, agent)) return false;
			}
			
			// we take as additional delta time the entire time it takes for the occ
			// to speed up to top speed and then the averaging time tVAvg.
			double tSpeedup = OccAgent.calcSpeedupTime(-agent.getOcc().maxVel, agent.getOcc().maxVel, agent.getMaxStartAccel(kb));
			double tCurr = kb.getCurrentSimTime();
			if (tCurr - tCurrQueueChosen < tSpeedup+tVAvg) return false;
			
			double speed = agent.getAverageSpeedAlongPath(kb, tVAvg);
			//an occ counts as queuing when its average speed is at most
			// the given fraction of its max speed
			return theUtil.le(speed, tVelScale*agent.getOcc().maxVel, 1e-06);
		}

		
		private final ANode door;
		private final DoorDir dir;
		private DoorFlowrate d_flowrate;
		private List<OccDist> d_occs;
		private Map<OccAgent,Integer> d_positions;
		private int d_queueBegin;
		private boolean doorOpen;
	}
	
	
	private static class EdgeDistanceComparator implements Comparator<OccDist>
	{
		public static final EdgeDistanceComparator INSTANCE = new EdgeDistanceComparator();
		@Override public int compare(OccDist o1, OccDist o2) {
			int comp = Double.compare(o1.dist, o2.dist);
			return comp==0 ? o1.occ.getOcc().id - o2.occ.getOcc().id : comp;
		}
	}


	/**
	 * JUST AN ESTIMATE
	 * 
	 * This class maintains a filtered timeseries of a door queue's effective flowrate
	 */
	public static class DoorFlowrate implements Serializable {
		
		private static final long serialVersionUID = 2347127239847234234L;
		
		
		public DoorFlowrate(KB kb, ANode door, DoorDir dir, double f0, double Q) 
		{
			this.door = door;
			this.dir = dir;
			
			d_dt = kb.getParams().door_queue_update_interval;
			
			d_lastUsage = door.doorQueue.getUsage(dir).get();
			d_lastRecordTime = kb.getCurrentSimTime();
			
			d_nominalFlowrate = door.doorQueue.getNominalFlowrate(kb, dir);
			d_optimisticFlowrate = new QueueFlowrate(f0, Q, d_dt, d_nominalFlowrate, d_nominalFlowrate);
			d_actualFlowrate = new QueueFlowrate(f0, Q, d_dt, 0, 0);
		}
	

		public double getNominal() {
			return d_nominalFlowrate;
		}
		
		public double getActual() {
			return d_actualFlowrate.get();
		}
		
		public double getOptimistic() {
			return d_optimisticFlowrate.get();
		}
		
		
		/**
		 * Records a door queue's usage over discrete chunks of time,
		 * where a chunk of time is defined by the kb's door_queue_update_interval
		 * param.  The flowrate over that chunk of time is treated as a single sample value.
		 * Whether a queue currently exists must be provided to this function
		 * as a boolean parameter.
		 */
		public void record(KB kb, boolean queueExists) {
			double timeElapsed = kb.getCurrentSimTime() - d_lastRecordTime;
			//get the number of update intervals in that chunk of time between latest record & this record
			double numDt = timeElapsed/d_dt;
			
			if (theUtil.eq(numDt, Math.ceil(numDt), 1e-06))
				numDt = Math.ceil(numDt);
			else
				numDt = Math.floor(numDt);
			
			if (numDt > 0) {
				double newUsage = door.doorQueue.getUsage(dir).get() - d_lastUsage;
				double flowrate = newUsage / timeElapsed;
				
				//record one sample per update interval
				for (int m=0; m<(int)numDt; m++)
				{
					d_actualFlowrate.record(flowrate, queueExists);
					d_optimisticFlowrate.record(flowrate, queueExists);
				}
				
				double adjustedTimeElapsed = d_dt*numDt;
				
				d_lastRecordTime += adjustedTimeElapsed;
				d_lastUsage += adjustedTimeElapsed * flowrate;
			}
		}
		

		public final ANode door;
		public final DoorDir dir;
		
		/** interval of time between updates */
		final private double d_dt;
		/** time of last recorded sampling */
		private double d_lastRecordTime;
		/** door usage at last recorded sampling */
		private double d_lastUsage;
		
		/** the fixed, nominal flowrate of the door */
		final private double d_nominalFlowrate;
		/** the filtered flowrate, at least the nominal flowrate while no queue exists */
		final private QueueFlowrate d_optimisticFlowrate;
		/** the filtered measured flowrate */
		final private QueueFlowrate d_actualFlowrate;
	}
	
	
	/**
	 * JUST AN ESTIMATE
	 * 
	 * Not to be used as reliable, sole source of information.
	 * It merely maintains a low-pass filtered timeseries of
	 * the probable flowrate, raised to at least the default
	 * flowrate while no queue exists.
	 * @see DoorFlowrate
	 */
	protected static class QueueFlowrate implements Serializable {
		static final long serialVersionUID = 1L;
		

		public QueueFlowrate(double f0, double Q, double dt, double defFlowrate, double initFlowrate) 
		{
			d_filter = EQBiquadFilter.lfp(f0, 1/dt, Q, initFlowrate);
			d_defFlowrate = defFlowrate;
			d_flowrate = initFlowrate;
		}
	
	
		public double record(double flowrate, boolean queueExists) {
			if (!queueExists) {
				flowrate = Math.max(flowrate, d_defFlowrate);
			}
			
			d_flowrate = d_filter.filter(flowrate);
			
			return d_flowrate;
		}
		
		
		public double get() {
			return d_flowrate;
		}
		

		/** lowpass frequency filter */
		private final ISignalFilter d_filter;
		/** the fixed, predetermined default flowrate  */
		private final double d_defFlowrate;
		/** the latest filtered flowrate */
		private double d_flowrate;
	}
}
