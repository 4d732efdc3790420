package merlin.actions.copypaste;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.INamed;
import merlin.data.MerlinData;

import thunderheadeng.gui.ADomainObject;

public class DefaultPasteHandler implements PasteHandler<ADomainObject>
{
	@Override
	public boolean isHandlerFor(ADomainObject obj)
	{
		// all domain objects should be supported 
		// specialized handlers for geom components as good example
		// check here in circumstances where the type is ADomainObject but object is non-core
		return true;
	}

	@Override
	public PasteHints getPasteHints(MerlinData md, Collection<? extends ADomainObject> pasteObjs, ADomainObject pasteObj)
	{
		return new PasteHints(); // no specific hints yet
	}

	@Override
	public void pasteApply(MerlinData md, DomainObjectMetaLookup.DomainObjectMeta meta, Collection<? extends ADomainObject> pasteObjs, ADomainObject pasteObj, 
			PasteHints hints, Collection<ADomainObject> selectAccum)
	{
		// determine destination parent
		Composite insertRoot = meta.parentRoot; // just paste into parent at top level
		
		// clone - paste can be used multiple times
		ADomainObject newObj = (ADomainObject)pasteObj.clone();
		setCopyName(insertRoot, newObj);
		
		Undo.UndoOp op = new Undo.AddOp(insertRoot, Arrays.asList(newObj)); // all are individual UNDO operations
		Undo.insertEntry(md, op.perform(md.selection));
		
		selectAccum.add(newObj);
	}

	/** Names newObj "X - Copy" or "X - Copy (n)" when its name X is taken in insertRoot. */
	static void setCopyName(Composite insertRoot, Object newObj)
	{
		if (newObj instanceof INamed)
		{
			// generate a new name using -Copy to distinguish
			Collection<String> inUseNames = new HashSet<>();
			Collection<INamed> siblingsToBe = insertRoot.getMembers(INamed.class);
			for (INamed siblingToBe : siblingsToBe)
			{
				inUseNames.add(siblingToBe.getName());
			}

			String srcName = ((INamed)newObj).getName();
			String dstName = srcName; // first choice to destination name
			
			if (inUseNames.contains(dstName)) // s
			{
				// s-Copy
				dstName = String.format("%s - Copy", srcName);
			}

			int n = 2;
			while (inUseNames.contains(dstName)) // s-Copy (n)
			{
				dstName = String.format("%s - Copy (%d)", srcName, n);
				++n;
			}
			
			((INamed)newObj).setName(dstName);
		}
	}
}
