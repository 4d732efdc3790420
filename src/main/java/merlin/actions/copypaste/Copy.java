/*
 * A Copy action that puts clones of the selected domain objects on the system clipboard and is
 * enabled only while the selection is non-empty. The constructor registers the action as a
 * selection observer, so a selection change calls update. update reads the app's current data and
 * ignores the events passed in.
 */
package merlin.actions.copypaste;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;

import thunderheadeng.gui.ADomainObject;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Predicates;

public class Copy extends AMerlinOp implements IEventObserver
{
	public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Copy16.gif");
    public static final UIHook UI_HOOK = new UIHook(new Copy(), Intl.intl("&Copy...,C,Copy selected objects"), ICON);
	
	public Copy()
	{
		SelectionObserver.add(this, Object.class);
		update(null); // initial enabled state from the current selection
	}
	
	public static boolean canCopy(MerlinSelectionModel selection)
	{
		return !selection.isEmpty();
	}
	
	@Override
    public void run(MerlinApp app, MerlinData md)
	{
		Clipboard systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		
		md.beginRead();
		try
		{
			// Collects every selected ADomainObject, since the always-true predicate filters
			// nothing out.
			Collection<ADomainObject> rootObjs = md.selection.get(ADomainObject.class, Predicates.alwaysTrue());
			
			// clone everything
			Collection<ADomainObject> clones = rootObjs.stream().map(obj -> (ADomainObject)obj.clone()).collect(Collectors.toList());
					
			// The clipboard holds clones, so later edits to the originals do not change what gets
			// pasted. No owner is passed, so there is no callback when the clipboard contents are
			// replaced.
			PthCopyDataContainer data = new PthCopyDataContainer(clones);
			systemClipboard.setContents(data, null);
		}
		finally
		{
			md.endRead();
		}
	}

	@Override
	public void update(Events events)
	{
		MerlinData md = MerlinApp.getApp().getData();
		setEnabled(canCopy(md.selection));
	}
}
