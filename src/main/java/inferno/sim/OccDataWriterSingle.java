/*
 * Writes detailed occupant rows for all tracked agents into one text stream. The constructor keeps
 * the agents that pass testOutput and computes the tag columns. open creates the print stream,
 * writeHeader and writeFrame print through it, addAgents writes and registers late arrivals, and
 * close ends it, so open must come before any write. The tag list is transient and is rebuilt from
 * the saved KB and agents on deserialization.
 */
package inferno.sim;

import inferno.data2.Tag;
import inferno.io.SerializedOutputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public class OccDataWriterSingle extends AOccDataWriter {

	private static final long serialVersionUID = 1L;
	
	private final KB d_kb;
	/**
	 * Shrinks when writeFrame drops finished agents and grows through addAgents with unfinished
	 * ones.
	 */
	private Set<OccAgent> d_agents;
	private final SerializedOutputStream d_stream;
	// transients: d_out is set at open, d_tags is rebuilt after deserialization
	private transient PrintStream d_out;
	private transient List<Tag> d_tags;
		
	public OccDataWriterSingle(final KB kb) {
		d_kb = kb;
		d_agents = new LinkedIdentityHashSet<>(theUtil.filter(kb.getActiveAgents(), AOccDataWriter::testOutput));
		d_tags = calcSingleFileTags(d_kb, d_agents);
		
		String fn = kb.getParams().out_occ_detailed;
		d_stream = new SerializedOutputStream(fn);
		d_out = null;
	}
	
	private boolean oneFile() {
		return d_kb.getParams().occ_csv_file_as_one;
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Without this, d_tags would stay null after deserialization and every header or row write
		// would receive no tags.
		d_tags = calcSingleFileTags(d_kb, d_agents);
	}
	
	private static List<Tag> calcSingleFileTags(final KB kb, final Collection<OccAgent> agents) {
		Set<Tag> tags = new LinkedIdentityHashSet<>();
		AOccDataWriter.calcPossibleTags(kb, agents, tags);
		
		// addPossibleTags from experiments that might be overriding agent params
		for (OccSource source : kb.getOccSources()) {
			// A one-element array lets the lambda set the flag, since captured locals must be
			// effectively final.
			boolean[] mayOutput = new boolean[]{false};
			try {
				// the exception stops the iteration once extra output is found
				source.getFutureProfileValues(OccProfileSim.PROP_PRINT_EXTRA_OUTPUT,
						printExtra->{
							HashSet<Boolean> hash = printExtra.getUnique(HashSet.class);
							if (hash.contains(true)) {
								mayOutput[0] = true;
								throw new RuntimeException();
							}
						});
			} catch (RuntimeException e) {}
			
			// One true print-extra-output value is enough to add the tags of every behavior of
			// that source.
			if (mayOutput[0]) {
				for (BehaviorSim behavior : source.getBehaviors()) {
					getPossibleTags(behavior, tags);
				}
			}
		}
	
		return new ArrayList<>(tags);
	}
	
	
	@Override
	public void open(Param p) throws FileNotFoundException {
		d_out = Output.openTxtStream(d_stream);
	}
	
	@Override
	public void close() {
		// Does nothing if open was never called.
		if (d_out != null) {
			Output.close(d_out);
		}
	}
	
	@Override
	public void writeHeader() {
		AOccDataWriter.writeHeader(d_out, d_kb, d_tags);
	}
	
	@Override
	public void writeFrame(double t, boolean removeFinished) {
		for (Iterator<OccAgent> it=d_agents.iterator(); it.hasNext(); ) {
			OccAgent agent = it.next();
			writeFrame(d_out, d_kb, t, agent, d_tags);
			// The row is written before removal, so an agent's finishing frame still appears.
			if (removeFinished && agent.isDone()) {
				it.remove();
			}
		}
	}
	
	private void writeFrame(double t, OccAgent agent) {
		writeFrame(d_out, d_kb, t, agent, d_tags);
	}
	
	@Override
	public void addAgents(double t, Collection<OccAgent> newAgents) {
		for (OccAgent agent : newAgents) {
			writeFrame(t, agent);
			// Each new agent gets one row at t; finished ones are not kept for later frames.
			if (!agent.isDone()) {
				d_agents.add(agent);
			}
		}
	}
	
	
}
