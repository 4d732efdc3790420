package merlin.actions.copypaste;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.geom.IEgressComp;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.ADomainObject;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;

/**
 * Pastes any egress component, asking for a transform when it would overlap existing egress
 * geometry.
 */
public class GeomPasteHandler implements PasteHandler<ADomainObject>
{
	@Override
	public boolean isHandlerFor(ADomainObject obj)
	{
		// generic paste for all egress components
		return obj instanceof IEgressComp;
	}
	
	@Override
	public PasteHints getPasteHints(MerlinData md, Collection<? extends ADomainObject> pasteObjs, ADomainObject pasteObj)
	{
		PasteHints hints = new PasteHints();
		IEgressComp pasteEgressComp = (IEgressComp)pasteObj;
		
		// test for hits on bounds
		ITest<AABox> test = new AABoxTest(pasteEgressComp.getBounds(), 1e-06);
		
		// search
		List<IEgressComp> hitComps = new ArrayList<>();
		// Only egress components count as hits; other displayable geometry in the locator is
		// ignored.
		IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>()
		{
			@Override
			public void mark(IDisplayableGeomSrc src, Containment ctmt)
			{
				if (src instanceof IEgressComp)
					hitComps.add((IEgressComp)src);
			}
		};

		md.geomLocation.getLocator().find(test, result, 3);
		
		// prompt for a transform when the pasted bounds overlap existing components
		hints.geomTransformShouldPrompt = !hitComps.isEmpty();
		
		return hints;
	}
	
	@Override
	public void pasteApply(MerlinData md, DomainObjectMetaLookup.DomainObjectMeta meta, Collection<? extends ADomainObject> pasteObjs, ADomainObject pasteObj, PasteHints hints,
			Collection<ADomainObject> selectAccum)
	{
		// determine destination parent
		Composite insertRoot = meta.parentRoot; // just paste into parent at top level
		
		// Paste a clone so the clipboard object stays unchanged and can be pasted again.
		IEgressComp newObj = (IEgressComp)pasteObj.clone();
		
		newObj.transform(hints.geomTransform); // apply the transform from the paste hints
		// Must follow the transform, since the floor is chosen from the moved bounds.
		insertRoot = floorAt(md, newObj.getBounds(), insertRoot); // the floor at the pasted height
		DefaultPasteHandler.setCopyName(insertRoot, newObj);
		
		// Each pasted object gets its own undo entry.
		Undo.UndoOp op = new Undo.AddOp(insertRoot, Arrays.asList(newObj)); // all are individual UNDO operations
		Undo.insertEntry(md, op.perform(md.selection));
		
		selectAccum.add((ADomainObject)newObj);
	}

	/** The highest floor whose working height is at or below the bottom of bounds (else the lowest floor, else dflt). */
	private static Composite floorAt(MerlinData md, AABox bounds, Composite dflt)
	{
		Floor best = null;
		Floor lowest = null;
		for (Floor f : md.floors.getDeepMembers(Floor.class))
		{
			double z = f.getWorkingZ().get(SI.METER);
			// The 1e-6 tolerance lets a floor exactly at the bottom count. For example, with
			// bounds min z 3.0 and floors at 0, 3.0 and 6.0, the 3.0 floor wins. With min z -1, no
			// floor qualifies and the 0 floor is used.
			if (z <= bounds.min.z + 1e-6 && (best == null || z > best.getWorkingZ().get(SI.METER)))
				best = f;
			if (lowest == null || z < lowest.getWorkingZ().get(SI.METER))
				lowest = f;
		}
		// With no floors at all, the meta's parent root is kept.
		return best != null ? best : lowest != null ? lowest : dflt;
	}
}
