package merlin.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.stat.CurveUtil;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.unitsystem.SIUS;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

/** The edits Edit Profiles applies: undoable, and kept through save and reopen. */
public class EditorWindowsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static List<String> names(IUrn<IAvatar> urn) {
		List<IAvatar> avatars = new ArrayList<>();
		urn.getUnique(avatars);
		List<String> names = new ArrayList<>();
		avatars.forEach(a -> names.add(a == null ? null : a.getName()));
		return names;
	}

	@Test
	public void profileModelsAndSpeedKindSurviveSaveAndUndo() throws Exception {
		MerlinData md = new MerlinData(true);
		OccProfile p = md.profiles.getMembers(OccProfile.class).iterator().next();
		assertEquals(14, names(p.get(OccProfile.PROP_AVATARS)).size());

		Undo.begin("Edit Profiles");
		Undo.insertEntry(md, new Undo.SetPropOp(p, OccProfile.PROP_AVATARS,
				new Urn<IAvatar>(Arrays.asList(null, new ResourceAvatar("md5/BMan0002/BMan0002.bea")))).perform(md.selection));
		Undo.insertEntry(md, new Undo.SetPropOp(p, OccProfile.PROP_MAXVEL,
				CurveUtil.toDiscreteCurve(p.get(OccProfile.PROP_MAXVEL), SIUS.VELOCITY)).perform(md.selection));
		Undo.end(md);

		File f = new File(tmp.getRoot(), "m.pth");
		MerlinIO.writeModel(f.getPath(), md);
		OccProfile q = MerlinIO.readModel(f.getPath(), new MerlinOIS.DecisionMaker()).profiles.getMembers(OccProfile.class).iterator().next();
		assertEquals(Arrays.asList(null, "BMan0002"), names(q.get(OccProfile.PROP_AVATARS)));
		assertTrue(q.get(OccProfile.PROP_MAXVEL) instanceof IUrn);

		assertTrue(Undo.undo(md));
		assertEquals(14, names(p.get(OccProfile.PROP_AVATARS)).size());
		assertEquals(OccProfile.PROP_MAXVEL.defVal, p.get(OccProfile.PROP_MAXVEL));
	}
}
