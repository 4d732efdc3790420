/*
 * Reads copied objects from the system clipboard and inserts them into the model as one undoable
 * step. run turns the clipboard bytes into objects; if that fails, it uses an empty list. prePaste
 * then picks a handler and its hints for each object under a read lock. If any hint asks for it,
 * prePaste prompts once for an offset. doPaste then lets each handler apply its object under the
 * write lock and selects what the handlers report.
 */
package merlin.actions.copypaste;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.mv.gui.LocationPanel;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.ADomainObject;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;

public class Paste extends AMerlinOp implements IEventObserver {
	public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Paste16.gif");
	/**
	 * Building UI_HOOK creates a Paste, so the constructor's observer registration happens when
	 * this class loads.
	 */
	public static final UIHook UI_HOOK = new UIHook(new Paste(), Intl.intl("&Paste...,V,Paste selected objects"), ICON);

	public Paste() {
		// Registers for selection events of any type so update re-runs on each change, and
		// update(null) sets the enabled state right away.
		SelectionObserver.add(this, Object.class);
		update(null);
	}

	public boolean canPaste(final MerlinSelectionModel selection) {
		// Returns true for any selection, so update always leaves the action enabled.
		return true;
	}

	@Override
	public void run(final MerlinApp app, final MerlinData md) {
		final Clipboard sysClip = Toolkit.getDefaultToolkit().getSystemClipboard();
		PthCopyDataContainer pasteData = null;
		try {
			// Throws UnsupportedFlavorException when the clipboard holds no copied model data,
			// such as plain text; the catch then pastes an empty list.
			final Object clipboardData = sysClip.getData(PthCopyDataContainer.DATAFLAVOR_BINARY);
			pasteData = PthCopyDataContainer.deserialize((byte[]) clipboardData);
		} catch (UnsupportedFlavorException | IOException e) {
			e.printStackTrace();
			// With no objects, doPaste still runs and sets the selection to an empty set.
			pasteData = new PthCopyDataContainer(Collections.emptyList());
		}

		final PasteHandler[] handlers = new PasteHandler[] {
				new GeomPasteHandler(),
				new DefaultPasteHandler()
		};

		// prepare paste under a read lock, since it may trigger a UI call, before taking the write lock
		md.beginRead();
		final Map<ADomainObject, Pair<PasteHandler, PasteHints>> handlerMap = Paste.prePaste(app, md, handlers, pasteData.getObjs());
		md.endRead();
		// Undo.begin before the write lock and Undo.end in the finally block make the whole paste
		// one undo step, closed even if a handler throws.
		Undo.begin(Intl.intl("Paste"));
		md.beginWrite();
		try {
			Paste.doPaste(app, md, handlerMap, pasteData.getObjs());
		} finally {
			md.endWrite();
			Undo.end(md);
		}
	}

	@Override
	public void update(final Events events) {
		final MerlinData md = MerlinApp.getApp().getData();
		setEnabled(canPaste(md.selection));
	}

	public static Map<ADomainObject, Pair<PasteHandler, PasteHints>> prePaste(final MerlinApp app, final MerlinData md, final PasteHandler[] handlers, final Collection<? extends ADomainObject> pasteObjs) {
		boolean shouldPromptForTransform = false;
		final Map<ADomainObject, Pair<PasteHandler, PasteHints>> handlerMap = new HashMap<>();
		for (final ADomainObject obj : pasteObjs) {
			// findAny takes one handler that accepts the object; an object no handler accepts is
			// left out of the map, and the assert only fires when assertions are enabled.
			final Optional<PasteHandler> result = Arrays.stream(handlers).filter(ph -> ph.isHandlerFor(obj)).findAny();
			if (result.isPresent()) {
				final PasteHandler ph = result.get();
				final PasteHints hints = ph.getPasteHints(md, pasteObjs, obj);
				// The OR means a single object asking for a prompt is enough to ask once for the
				// whole paste.
				shouldPromptForTransform |= hints.geomTransformShouldPrompt;
				handlerMap.put(obj, new Pair<>(ph, hints));
			} else {
				assert false : "No paste handler for type " + obj.getClass().getName();
			}
		}

		if (shouldPromptForTransform) {
			final TransformInfo moveInfo = promptForTransformParameter(app, md);
			// The chosen transform goes into every hint, including those that did not ask for a
			// prompt.
			handlerMap.values().forEach(pair -> pair.v2.geomTransform = moveInfo);
		}
		return handlerMap;
	}

	public static void doPaste(final MerlinApp app, final MerlinData md, final Map<ADomainObject, Pair<PasteHandler, PasteHints>> handlerMap, final Collection<? extends ADomainObject> pasteObjs) {
		final DomainObjectMetaLookup lookup = new DomainObjectMetaLookup(md);
		final Collection<ADomainObject> objsToSelect = new HashSet<>();
		for (final Map.Entry<ADomainObject, Pair<PasteHandler, PasteHints>> e : handlerMap.entrySet()) {
			final Pair<PasteHandler, PasteHints> handlerAndResolve = e.getValue();
			final DomainObjectMetaLookup.DomainObjectMeta meta = lookup.getMeta(e.getKey());
			// Handlers add what should end up selected to objsToSelect; the HashSet drops
			// duplicates across handlers.
			handlerAndResolve.v1.pasteApply(md, meta, pasteObjs, e.getKey(), handlerAndResolve.v2, objsToSelect);
		}
		md.selection.set(objsToSelect);
	}

	private static TransformInfo promptForTransformParameter(final MerlinApp app, final MerlinData md) {
		// asks for an offset; the identity transform is used if the user declines or cancels
		final Callable<TransformInfo> uiFunc = () -> {
			final int option = JOptionPane.showConfirmDialog(app.getMainFrame(),
				Intl.intl("Geometry intersection detected.\nOffset pasted geometry?"),
				Intl.intl("Paste Offset"), JOptionPane.YES_NO_OPTION);
			// Closing the dialog gives CLOSED_OPTION rather than YES_OPTION, so it also yields the
			// identity transform.
			if (option != JOptionPane.YES_OPTION) return TransformUtil.IDENTITY_INFO;

			final guiDialog dlg = new guiDialog(app.getMainFrame(), Intl.intl("Offset"), guiDialog.OK);
			final LocationPanel panel = new LocationPanel();
			dlg.getDialogPane().add(panel, BorderLayout.CENTER);
			if (dlg.doModal() == guiDialog.OK) {
				final UnitPoint3D xformUpt3d = (UnitPoint3D) panel.getValue();
				// The entered point is converted to meters before it becomes a translation,
				// whatever unit the panel used.
				final Point3d xformMeters = xformUpt3d.getValue(SI.METER);
				final ITransform xform = TransformUtil.translate(xformMeters.x, xformMeters.y, xformMeters.z);
				return xform.getInfo();
			} else {
				return TransformUtil.IDENTITY_INFO;
			}
		};
		return md.ui(uiFunc);
	}
}
