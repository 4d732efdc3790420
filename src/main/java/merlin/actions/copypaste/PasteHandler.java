/*
 * Declares type-specific paste logic: a handler says which domain objects it accepts, derives
 * PasteHints from the pasted objects and a reference object, and then applies the paste, with
 * those hints passed back in.
 */
package merlin.actions.copypaste;

import java.util.Collection;

import merlin.data.MerlinData;

import thunderheadeng.gui.ADomainObject;

public interface PasteHandler<T> {
	boolean isHandlerFor(final ADomainObject obj);

	PasteHints getPasteHints(final MerlinData md, final Collection<? extends ADomainObject> pasteObjs, T refObj);

	void pasteApply(final MerlinData md, final DomainObjectMetaLookup.DomainObjectMeta meta, final Collection<? extends ADomainObject> pasteObjs, T refObj, PasteHints hints, Collection<ADomainObject> objsToSelect);
}
