/*
 * Manages one text writer per agent, fanning the open, header, frame and close calls out to each
 * of them. The constructor creates writers only for agents that pass AOccDataWriter.testOutput.
 * Agents added later get a writer straight away, which is opened, given a header and written its
 * first frame. Each writer's print stream stays null until open runs, so open must come before
 * writeHeader or writeFrame.
 */
package inferno.sim;

import inferno.data2.Tag;
import inferno.io.SerializedOutputStream;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;

public class OccDataWriterMultiple extends AOccDataWriter {
	
	private static final long serialVersionUID = 1L;

	private final KB d_kb;
	private Map<OccAgent, Writer> d_occDataWriters;
	
	public OccDataWriterMultiple(KB kb) {
		d_kb = kb;
		d_occDataWriters = new LinkedIdentityHashMap<>();
		for (OccAgent oa : d_kb.getAgents()) {
			if (AOccDataWriter.testOutput(oa)) {
				d_occDataWriters.put(oa, new Writer(d_kb, oa));
			}
		}
	}
	
	@Override
	public void open(Param p) throws FileNotFoundException {
		for (Writer writer : d_occDataWriters.values()) {
			writer.open(p);
		}
	}
	
	@Override
	public void close() {
		for (Writer writer : d_occDataWriters.values()) {
			writer.close();
		}
	}

	@Override
	public void writeHeader() {
		for (Writer writer : d_occDataWriters.values()) {
			writer.writeHeader();
		}
	}
	
	@Override
	public void writeFrame(double t, boolean removeFinished) {
		// The iterator's remove is used so that writers for finished agents can be closed and
		// dropped in the same pass that writes their frame.
		for (Iterator<Writer> it = d_occDataWriters.values().iterator(); it.hasNext(); ) {
			Writer writer = it.next();
			writer.writeFrame(t);
			if (removeFinished && writer.getAgent().isDone()) {
				writer.close();
				it.remove();
			}
		}
	}
	
	/**
	 * Writes agent outputs until they are finished.
	 * Certain agents (ie. those emitted during simulation)
	 * are not known at the beginning and must be added during running.
	 */
	@Override
	public void addAgents(double t, Collection<OccAgent> newAgents) {
		Param param = d_kb.getParams();
		for (OccAgent newAgent : newAgents) {
			Writer newWriter = new Writer(d_kb, newAgent);
			try {
				newWriter.open(param);
				newWriter.writeHeader();
				newWriter.writeFrame(t);
				// An agent that is already done after its first frame has its writer closed at
				// once and never stored, so it gets exactly one frame.
				if (!newWriter.getAgent().isDone()) {
					d_occDataWriters.put(newWriter.getAgent(), newWriter);
				} else {
					newWriter.close();
				}
			} catch (FileNotFoundException e) {
				param.err.println(e.getLocalizedMessage());
			}
		}
	}
	
	
	private static class Writer implements Serializable, Closeable {
		private KB d_kb;
		private OccAgent d_oa;
		private SerializedOutputStream d_stream;
		/**
		 * After deserialization d_out is null until open is called again, and readObject rebuilds
		 * d_tags.
		 */
		private transient PrintStream d_out;
		private transient List<Tag> d_tags;
		
		public Writer(KB kb, OccAgent oa) {
			d_kb = kb;
			d_oa = oa;
			d_out = null;
			
			String fn = kb.getParams().out_occ_individual;
			// The id is zero-padded to five digits and joined to the name, so id 7 with name "A"
			// fills {id} with "00007_A".
			fn = fn.replace("{id}", String.format("%05d_%s", d_oa.getOcc().id, d_oa.getOcc().name));
			d_stream = new SerializedOutputStream(fn);
			
			d_tags = calcPossibleTags();
		}
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			d_tags = calcPossibleTags();
		}
		private List<Tag> calcPossibleTags() {
			Set<Tag> tags = new LinkedIdentityHashSet<>();
			AOccDataWriter.calcPossibleTags(d_kb, Collections.singleton(d_oa), tags);
			return new ArrayList<>(tags);
		}
		private void writeHeader() {
			AOccDataWriter.writeHeader(d_out, d_kb, d_tags);
		}
		public OccAgent getAgent() {
			return d_oa;
		}
		public void open(Param p) throws FileNotFoundException {
			d_out = Output.openTxtStream(d_stream);
		}
		@Override
		public void close() {
			Output.close(d_out);
		}
		public void writeFrame(double t) {
			AOccDataWriter.writeFrame(d_out, d_kb, t, d_oa, d_tags);
			// Flushing after every frame pushes each frame to the stream as it is written.
			d_out.flush();
		}
	}

	
}
