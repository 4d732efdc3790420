package merlin.actions.copypaste;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.io.MerlinOIS;

import thunderheadeng.gui.ADomainObject;

/**
 * Clipboard content: the binary flavor gives the serialized container as bytes, and the string
 * flavor gives its text form.
 */
public class PthCopyDataContainer implements Transferable, Serializable {
	public static final DataFlavor DATAFLAVOR_BINARY = new DataFlavor(PthCopyDataContainer.class, Intl.intl("Copied Pathfinder Data"));
	public static final DataFlavor DATAFLAVOR_STRING = DataFlavor.stringFlavor;
	/** The model objects that copied objects refer to, by the number their {@link Ref} carries. */
	private static final List<WeakReference<Object>> s_refs = new ArrayList<>();
	private final Collection<? extends ADomainObject> d_objs;

	public PthCopyDataContainer(final Collection<? extends ADomainObject> objs) {
		// Copies the objects, so later changes to the caller's collection do not reach the
		// clipboard.
		d_objs = new ArrayList<>(objs);
	}

	public Collection<? extends ADomainObject> getObjs() {
		return d_objs;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[]{DATAFLAVOR_BINARY, DataFlavor.stringFlavor};
	}

	@Override
	public boolean isDataFlavorSupported(final DataFlavor flavorReq) {
		final DataFlavor[] flavorsAvail = getTransferDataFlavors();
		for (final DataFlavor flavorAvail : flavorsAvail) {
			if (flavorAvail.equals(flavorReq)) {
				return true;
			}
		}
		return false;
	}

	public static Object serialize(final PthCopyDataContainer obj) {
		try {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final ObjectOutputStream serializer = new RefOutputStream(baos, obj.d_objs);
			serializer.writeObject(obj);
			return baos.toByteArray();
		} catch (final IOException e) {
			e.printStackTrace();
			// An empty array fails to deserialize, so a failed write pastes as an empty container.
			return new byte[0];
		}
	}

	public static PthCopyDataContainer deserialize(final byte[] bytes) {
		try {
			final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			final ObjectInputStream reader = new ObjectInputStream(bais);
			// Only classes allowed by the model filter can be read; any other class fails the
			// read, and the result is an empty container.
			reader.setObjectInputFilter(MerlinOIS.MODEL_CLASSES);
			return (PthCopyDataContainer) reader.readObject();
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
			// The paste goes on with nothing rather than failing.
			return new PthCopyDataContainer(Collections.EMPTY_LIST);
		}
	}

	@Override
	public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (flavor.equals(DataFlavor.stringFlavor)) return toString();
		// Every flavor other than string gets the bytes.
		return serialize(this);
	}

	@Override
	public String toString() {
		return String.format("PthCopyDataContainer[d_objs=%s]", Arrays.toString(d_objs.toArray()));
	}

	/** Tells the {@link Ref}s written by this running editor from those of another one, whose numbers mean nothing here. */
	private static final long s_instance = new SecureRandom().nextLong();

	/**
	 * Stands on the clipboard for a model object that the copied objects refer to but do not hold; it reads back as that
	 * object. Copied in another running editor, it cannot be read here, and the paste holds nothing.
	 */
	private static final class Ref implements Serializable {
		private final long d_instance = s_instance;
		private final int d_index;

		Ref(final Object obj) {
			synchronized (s_refs) {
				// The index is taken and the entry added under one lock, so each Ref's index is
				// its own slot in s_refs.
				d_index = s_refs.size();
				s_refs.add(new WeakReference<>(obj));
			}
		}

		private Object readResolve() throws InvalidObjectException {
			if (d_instance != s_instance) throw new InvalidObjectException("Copied in another running editor: the objects it refers to are not in this one");
			synchronized (s_refs) {
				return s_refs.get(d_index).get();
			}
		}
	}

	/** Writes the copied objects, and a {@link Ref} for each object of the model outside them that they refer to. */
	private static final class RefOutputStream extends ObjectOutputStream {
		private final Collection<?> d_roots;

		RefOutputStream(final OutputStream out, final Collection<?> roots) throws IOException {
			super(out);
			d_roots = roots;
			enableReplaceObject(true);
		}

		@Override
		protected Object replaceObject(final Object obj) {
			// Non-model objects and objects without a parent are written in full.
			if (!(obj instanceof AMerlinObj) || ((AMerlinObj) obj).getParent() == null) return obj;
			// An object that is one of the copied objects, or lies anywhere beneath one, is part
			// of the copy and is written in full.
			for (AMerlinObj o = (AMerlinObj) obj; o != null; o = o.getParent()) {
				if (d_roots.contains(o)) return obj;
			}
			return new Ref(obj);
		}
	}
}
