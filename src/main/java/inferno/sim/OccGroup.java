/*
 * Maintains a simulated group of occupant agents. Members are queued from any thread through
 * joinDynamically or seeded at setup, then merged during the per-tick update, which also drops
 * members that finished or left, tracks the lowest member max velocity and ranks members by goals
 * completed since joining. Readiness comes either from a minimum head count or from per-profile
 * minimum counts; it only flips from false to true on its own, and only setIsReady clears it. A
 * speed state built from readiness, a per-sim-time disconnection flag and the members reported in
 * the way tells agents to go, slow down or stop.
 */
package inferno.sim;

import inferno.data2.Occupant;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class OccGroup implements IOccGroup, Serializable {

	static final long serialVersionUID = 1L;
	private final int groupID;
	private OccAgent leader;
	private Occupant leaderInitOcc;
	/**
	 * Filled by the synchronized joinDynamically and drained, sorted and cleared by addNewMembers
	 * at the start of each update.
	 */
	private List<OccAgent> newDynamicMembers = new ArrayList<>();
	private FinishedGoalsCounter finishedGoalCounter;
	private boolean initialized = false;
	private boolean active = false;
	public final double maxDistance;
	public final double slowdownTime;
	public final boolean requiresLeader;
	private final Set<OccAgent> activeAgents = new LinkedHashSet<>(); //currently active members
	/**
	 * Only members dropped because isDone returned true; members that moved to another group are
	 * not recorded.
	 */
	private final Set<OccAgent> finishedAgents = new HashSet<OccAgent>();
	
	public BehaviorSim behavior;
	
	private Integer minSize;
	private boolean isReady = false;
	public OccGroupType type;
	private Map<OccProfileSim, Integer> minSizeProfMap; //how many of each profiles is needed in a group
	private Map<OccProfileSim, Integer> prefSizeProfMap; //how many of each profiles is preferred in a group
	private Map<OccProfileSim, Integer> usedProfilesMap; //the current profiles in the group
	public final OccProfileSim leaderProfile;
	private SpeedState speedState;
	public double slowDownStart;
	private boolean isDisconnected = false;
	/**
	 * Sim time of the last reset in setDisconnected; negative infinity makes the first call at any
	 * time reset the flag.
	 */
	private double lastDisconnectedReset = Double.NEGATIVE_INFINITY;
	private Set<OccAgent> occsInTheWay;
	private double minSpeed = Double.MAX_VALUE; //max speed among the member with lowest max speed
	public final OccProfileSim.CompRestrictions componentRestrictions;
	private List<Occupant> initOccs;
	public final Color color;
	public final Color templateColor;
	
	public OccGroup(int groupID, double maxDistance, double slowdownTime, boolean requiresLeader, Color color, Color templateColor) {
		// minSize 0 and no profile maps, so isReady() is true on its first call even with no
		// members, because 0 >= 0.
		this(groupID, maxDistance, slowdownTime, requiresLeader, 0, null, null, null, color, templateColor);
	}

	public OccGroup(int groupID, double maxDistance, double slowdownTime, boolean requiresLeader, Integer minSize, 
			Map<OccProfileSim, Integer> minSizeProfMap, Map<OccProfileSim, Integer> prefSizeProfMap, OccProfileSim leaderProfile, Color color, Color templateColor) {
		super();
		this.groupID = groupID;
		this.maxDistance = maxDistance;
		this.slowdownTime = slowdownTime;
		this.requiresLeader = requiresLeader;
		this.minSize = minSize;
		this.minSizeProfMap = minSizeProfMap;
		this.prefSizeProfMap = prefSizeProfMap;
		this.leaderProfile = leaderProfile;
		this.color = color;
		this.templateColor = templateColor;
		this.occsInTheWay = new HashSet<>();
		
		// usedProfilesMap exists only with per-profile minima, and isReady() uses its null-ness to
		// choose between profile counts and minSize.
		if (minSizeProfMap != null) {
			usedProfilesMap = new LinkedHashMap<OccProfileSim, Integer>();
		}
		
		// The counter seeds its level 0 from the live member set, which is still empty here.
		finishedGoalCounter = new FinishedGoalsCounter(activeAgents, this);
		componentRestrictions = new OccProfileSim.CompRestrictions();
	}
	
	@Override
	public void update(KB kb) {
		// Seeded occupants are resolved and queued joins merged before activity is judged, so a
		// seeded group activates on its first update.
		init(kb);
		addNewMembers(kb);
		// Together these two lines make active equal to having at least one member.
		active |= shouldActivate();
		active &= !shouldDeactivate();
		if (!active) { //does not do anything unless activated/enabled
			return;
		}
		// Removals are collected and applied after the loop because removing from activeAgents
		// while iterating it would throw ConcurrentModificationException.
		List<OccAgent> toRemove = new ArrayList<>();
		for (OccAgent agent : activeAgents) {
			updateAgent(agent, toRemove);
		}
		activeAgents.removeAll(toRemove);
		// Rescan only when a departing member had exactly the current minimum; with members at 1.2
		// and 0.8, dropping the 0.8 one rescans to 1.2, while dropping 1.2 keeps 0.8.
		if (!toRemove.isEmpty() && toRemove.stream().anyMatch(a -> a.getOcc().maxVel == minSpeed)) {
			updateMinSpeed();
		}
		// Runs only while active, so an empty group keeps its last speed state.
		updateSpeedState(kb);
	}

	/**
	 * With no members left the minimum goes back to Double.MAX_VALUE.
	 */
	private void updateMinSpeed() {
		minSpeed = Double.MAX_VALUE;
		for (OccAgent a : activeAgents) {
			if (a.getOcc().maxVel < minSpeed) {
				minSpeed = a.getOcc().maxVel;
			}
		}
		
		
	}

	private void updateAgent(OccAgent agent, List<OccAgent> toRemove) {
		// A member whose occupant now points at another group is dropped without being marked
		// finished.
		if (agent.isDone() || agent.getOcc().occupantGroup != this) {
			if (agent.isDone())
				finishedAgents.add(agent);
			toRemove.add(agent);
			return;
		}
		finishedGoalCounter.updateAgent(agent);
	}

	private void addNewMembers(KB kb) {
		// Members join in ascending priority value, and the leader search below follows the same
		// order.
		newDynamicMembers.sort((a1, a2) -> (int) Math.signum(a1.getOcc().priority - a2.getOcc().priority));
		for (OccAgent a : newDynamicMembers) {
			addMember(a);
		}
		
		// Only queued agents already flagged isGroupLeader can become leader here; unlike
		// joinInstantly, no flag is set.
		if (requiresLeader && leader == null) {
			for (OccAgent agent : newDynamicMembers) {
				if (agent.getOcc().isGroupLeader) {
					leader = agent;
					break;
				}
			}
		}
		
		newDynamicMembers.clear();
	}

	/**
	 * Shared by dynamic and instant joins; pointing the occupant back at this group is what keeps
	 * updateAgent from dropping it.
	 */
	private void addMember(OccAgent a) {
		activeAgents.add(a);
		finishedGoalCounter.addAgent(a);
		if (usedProfilesMap != null) {
			usedProfilesMap.compute(a.getOcc().parentProfile, (prof, oldVal) -> {
				if (oldVal == null) {
					return 1;
				}
				return ++oldVal;
			});
		}
		if (a.getOcc().maxVel < minSpeed) {
			minSpeed = a.getOcc().maxVel;
		}
		componentRestrictions.add(a.getOcc().compRestrictions);
		a.getOcc().occupantGroup = this;
	}

	private boolean shouldActivate() {
		return !activeAgents.isEmpty();
	}
	
	private boolean shouldDeactivate() {
		return activeAgents.isEmpty();
	}
	
	
	/**
	 * Runs once; the seeded leader is set before seeded members join, so joinInstantly then skips
	 * choosing a leader by profile.
	 */
	private void init(KB kb) {
		if (!initialized) {
			if (leaderInitOcc != null) {
				OccAgent agent = kb.getAgent(leaderInitOcc.id);
				assert agent != null;
				setLeader(agent);
				leaderInitOcc = null;
			}
			if (initOccs != null) {
				for (Occupant occ : initOccs) {
					OccAgent agent = kb.getAgent(occ.id);
					assert agent != null;
					joinInstantly(agent);
				}
				initOccs = null;
			}
			initialized = true;
		}
	}
	public Set<OccAgent> getHighestRankingAgents() {
		return finishedGoalCounter.getHighestRankingAgents();
	}
	public int getMembersRanking(OccAgent agent) {
		return finishedGoalCounter.getMembersRanking(agent);
	}
	
	@Override
	public String toString() {
		// For example "Group 3:Leader:A;[A;B;]".
		StringBuilder sb = new StringBuilder();
		sb.append("Group ").append(groupID).append(":");
		if (leader != null) {
			sb.append("Leader:").append(leader.getName()).append(";");
		}
		sb.append("[");
		for (OccAgent member : activeAgents) {
			sb.append(member.getName()).append(";");
		}
		sb.append("]");
		return sb.toString();
	}
	/**
	 * Ranks the agents by the number of goals they finished since joining
	 */
	public static class FinishedGoalsCounter implements Serializable{

		static final long serialVersionUID = 1L;
		/**
		 * Level i holds agents that finished i goals since joining; level 0 always exists.
		 */
		private final ArrayList<Set<OccAgent>> ranking;
		/**
		 * Keyed by reference to each agent's goal index at its first update after joining.
		 */
		private final IdentityHashMap<OccAgent, Integer> startingGoalIDs;
		private final int groupID;
		private OccGroup group;

		public FinishedGoalsCounter(Collection<OccAgent> agents, OccGroup occGroup) {
			this.groupID = occGroup.groupID;
			this.group = occGroup;
			this.ranking = new ArrayList<>();
			ranking.add(new LinkedHashSet<>(agents));
			this.startingGoalIDs = new IdentityHashMap<>();
		}
		
		public void addAgent(OccAgent a) {
			ranking.get(0).add(a);
		}
		
		public void addAgents(List<OccAgent> newDynamicMembers) {
			ranking.get(0).addAll(newDynamicMembers);
		}
		public void updateAgent(OccAgent agent) {
			// The first call records the current goal index and yields 0; with a start of 2 and a
			// current index of 5, 3 goals are finished and levels are added up to index 3.
			int finishedGoals = agent.getGoalIx() - startingGoalIDs.computeIfAbsent(agent, (a) -> a.getGoalIx());
			if (finishedGoals >= ranking.size()) {
				for (int i = ranking.size(); i <= finishedGoals; i++) {
					ranking.add(new LinkedHashSet<>());
				}
			}
			// Agents are only moved upward: lower levels are cleared, higher levels are left as
			// they are.
			if (!ranking.get(finishedGoals).contains(agent)) { //this agent was not counted before
				for (int i = 0; i < finishedGoals; i++) { //remove from all lower levels
					ranking.get(i).remove(agent);
				}
				ranking.get(finishedGoals).add(agent);
			}
		}
		
		public Set<OccAgent> getHighestRankingAgents() { //OccAgents with highest number of FinishedGoals in the group
			Set<OccAgent> highestRanking = new LinkedHashSet<>();
			// Walks down from the top level, keeping only current members, and stops at the first
			// non-empty result; if level 2 holds only a departed agent, level 1's members are
			// returned.
			for (int i = ranking.size() - 1; i >= 0 && highestRanking.isEmpty(); i--) { //highest level with active members
				highestRanking.addAll(ranking.get(i));
				highestRanking.retainAll(group.activeAgents);
			}
			return Collections.unmodifiableSet(highestRanking);
		}
		
		public int getMembersRanking(OccAgent agent) {
			// Agents not yet seen by updateAgent rank 0.
			if (!startingGoalIDs.containsKey(agent)) {
				return 0;
			}
			int starting = startingGoalIDs.get(agent);  
			int current = agent.isDone() ? 0 : agent.getGoalIx();
			return current - starting;
		}
	}

	public OccAgent getLeader() {
		return leader;
	}
	
	public boolean hasLeader() {
		return leader != null;
	}
	
	public boolean isFinished(OccAgent agent) {
		return finishedAgents.contains(agent);
	}
	
	@Override
	public synchronized void joinDynamically(OccAgent agent) {
		newDynamicMembers.add(agent);
	}
	
	/**
	 * When a leader is required and missing, the first joiner whose profile is the leaderProfile
	 * instance, or any joiner when leaderProfile is null, becomes leader and gets the flag.
	 */
	public void joinInstantly(OccAgent member) {
		addMember(member);
		if (requiresLeader && leader == null) {
			if (leaderProfile == null || leaderProfile == member.getOcc().parentProfile) {
				setLeader(member);
				member.getOcc().isGroupLeader = true;
			}
		}
	}

	public Set<OccAgent> getMembers() {
		return Collections.unmodifiableSet(activeAgents);
	}

	@Override
	public int getID() {
		return groupID;
	}

	@Override
	public boolean requiresLeader() {
		return requiresLeader;
	}

	@Override
	public BehaviorSim getBehavior() {
		return behavior;
	}

	@Override
	public double getMaxDistance() {
		return maxDistance;
	}

	@Override
	public double getSlowdownTime() {
		return slowdownTime;
	}
	
	/**
	 * Without profile minima, readiness needs size >= minSize, so with minSize 3 two members give
	 * false and a third gives true; with them, every listed profile must reach its minimum, and
	 * absent profiles count as 0.
	 */
	public synchronized boolean isReady() {
		if (usedProfilesMap == null) {
			isReady = isReady || activeAgents.size() >= minSize;
		}
		else if (!isReady) {
			boolean profilesReady = true;
			for (OccProfileSim prof : minSizeProfMap.keySet()) {
				if (usedProfilesMap.getOrDefault(prof, 0) < minSizeProfMap.get(prof)) {
					profilesReady = false;
					break;
				}
			}
			isReady = isReady || profilesReady;
		}

		return isReady;
	}

	public void setIsReady(boolean isReady) {
		this.isReady = isReady;
	}

	public int getMinSize() {
		return minSize;
	}

	public void setMinSize(int minSize) {
		this.minSize = minSize;
	}

	public void setLeader(OccAgent leader) {
		this.leader = leader;
	}
	
	/**
	 * With preferred counts, the member's profile must be listed and still have room, so preferred
	 * 2 and used 2 returns false; otherwise joining is allowed until the group is ready.
	 */
	public boolean canJoin(OccAgent member) {
		if (prefSizeProfMap != null) {
			OccProfileSim prof = member.getOcc().parentProfile;
			if (!prefSizeProfMap.containsKey(prof)) {
				return false;
			}
			else {
				return prefSizeProfMap.get(prof) > usedProfilesMap.getOrDefault(prof, 0);
			}
		}
		else {
			return !isReady();
		}
	}
	
	public enum SpeedState {
		GO, SLOW_DOWN, STOP
	}
	
	/**
	 * Info for agents, if they should continue, slow down or stop.
	 */
	private void updateSpeedState(KB kb) {
		// Reads the field, which changes only when isReady(), canJoin or setIsReady runs.
		if (!isReady) {
			speedState = SpeedState.STOP;
		}
		else if (isDisconnected) {
			// While disconnected, any member reported in the way keeps the group moving.
			if(!occsInTheWay.isEmpty()) {
				speedState = SpeedState.GO;
			}
			else {
				// GO moves to SLOW_DOWN and records the time, and SLOW_DOWN becomes STOP once more
				// than slowdownTime passes; with 5 and a start of 10, STOP comes first after 15.
				if (speedState == SpeedState.GO) {
					speedState = SpeedState.SLOW_DOWN;
					slowDownStart = kb.getCurrentSimTime();
				}
				else if (speedState == SpeedState.SLOW_DOWN) {
					if (kb.getCurrentSimTime() - slowDownStart > slowdownTime) {
						speedState = SpeedState.STOP;
					}
				}
			}
		}
		else {
			speedState = SpeedState.GO;
		}
	}
	
	/**
	 * The first call at a new sim time resets the flag to true, and each later call that time ANDs
	 * in its value, so the group counts as disconnected only if every report that time says so.
	 */
	public synchronized void setDisconnected(boolean disconnected, double currentTime) {
		if (lastDisconnectedReset != currentTime) {
			isDisconnected = true;
			lastDisconnectedReset  = currentTime;
		}
		isDisconnected &= disconnected;
	}
	
	public SpeedState getSpeedState() {
		return speedState;
	}
	
	/**
	 * Entries stay until the same agent is reported with false.
	 */
	public synchronized void setInTheWay(OccAgent agent, boolean isInTheWay) {
		if (isInTheWay) {
			occsInTheWay.add(agent);
		}
		else {
			occsInTheWay.remove(agent);
		}
	}

	public int getCurrentSize() {
		return getMembers().size();
	}

	public double getMinVel() {
		return minSpeed;
	}

	/**
	 * Null is ignored; the list is created lazily and consumed and cleared by init on the first
	 * update.
	 */
	public void addOccOnInit(Occupant occ) {
		if (occ == null) {
			return;
		}
		if (initOccs == null) {
			initOccs = new ArrayList<>();
			
		}
		initOccs.add(occ);
	}

	public void addLeaderOnInit(Occupant occ) {
		leaderInitOcc = occ;
		
	}

	public List<Occupant> getInitOccs() {
		return initOccs;
	}
	
	public Occupant getInitLeader() {
		return leaderInitOcc;
	}

	/**
	 * Shuffling with the caller's Random picks among preferred profiles with room left; null when
	 * all are full or no preferred counts exist.
	 */
	public OccProfileSim getNextProfile(Random rnd) {
		if (prefSizeProfMap != null) {
			List<OccProfileSim> profs = new ArrayList<>(prefSizeProfMap.keySet());
			Collections.shuffle(profs, rnd);
			for (OccProfileSim prof : profs) {
				int remaining = prefSizeProfMap.get(prof) - usedProfilesMap.getOrDefault(prof, 0);
				if (remaining > 0) {
					return prof;
				}
			}
		}
		return null;
	}

	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public Color getColor() {
		return color;
	}
}
