/*
 * Provides a form field for an avatar property: a button whose text lists the chosen avatar names,
 * and which opens an AvatarChooser on click and stores the result. The option bits decide whether
 * a null hidden entry and the shape avatar are offered and whether several avatars may be chosen.
 * The chooser is built on the first click and reused, with setValue loading the current value
 * before each opening.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.ShapeAvatar;
import merlin.gui.value.AValEditor;
import merlin.util.BitOptions;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

/**
 * Field editor for models field.
 */
public class AvatarEditor extends AValEditor<Property<IUrn<IAvatar>>> {
    /**
     * Bit flags combined with OR into the options argument; each is a distinct power of two, so
     * they are tested independently.
     */
    public static final int OPT_MULTI_SELECT = 1;
    public static final int OPT_NULL_AVATAR = 2;
    public static final int OPT_SHAPE_AVATAR = 4;
    private final File d_modelsDir;
    private final HTMLBtn d_btn;
    /**
     * Built on the first click and then kept, so the model list is read from the models directory
     * only once.
     */
    private AvatarChooser d_chooser;
    private final BitOptions d_options;
    
    public AvatarEditor(File modelsDir, int options) {
        super(IUrn.class);
        d_options = new BitOptions(options);
        d_modelsDir = modelsDir;
        GridBagHelper gb;
        
        d_btn = new HTMLBtn("");
        d_chooser = null;
        
        d_btn.addActionListener(e -> {
            if (d_chooser == null) {
                // Uses the button's window as the dialog owner, or null if the event source is not
                // a Component.
                Window parent = (e.getSource() instanceof Component) ? SwingUtilities.getWindowAncestor((Component)e.getSource()) : null;
                List<IAvatar> avatars = new ArrayList<>();
                if (d_options.get(OPT_NULL_AVATAR))
                    avatars.add(null);
                if (d_options.get(OPT_SHAPE_AVATAR))
                    avatars.add(ShapeAvatar.INSTANCE);
                avatars.addAll(ResourceAvatar.getValidAvatars(modelsDir));
                Collections.sort(avatars, new AvatarComparator());
                // Multi-select allows zero to any number of models; otherwise exactly one must be
                // chosen.
                int min = d_options.get(OPT_MULTI_SELECT) ? 0 : 1;
                int max = d_options.get(OPT_MULTI_SELECT) ? Integer.MAX_VALUE : 1; //if allowing multiple allow user to clear all
                d_chooser = new AvatarChooser(parent, min, max, avatars);
            }
            d_chooser.setValue(getValue());
            // Only OK stores the chooser's value; an unmodified chooser hands back the very value
            // it was given.
            if (d_chooser.doModal() == guiDialog.OK) {
                setValue(d_chooser.getValue());
            }
        });
        d_btn.setPreferredWidth(100);
        d_btn.setWrapEnabled(false);
        
        gb = new GridBagHelper(this);
        add(gb);
        gb.nextRow();
    }
    
    /**
     * Orders null first, then the shape avatar, then the rest by name ignoring case; e.g. [Bob,
     * null, shape, alice] sorts to [null, shape, alice, Bob].
     */
    private static class AvatarComparator implements Comparator<IAvatar> {
        @Override
        public int compare(IAvatar o1, IAvatar o2) {
            boolean o1null = o1 == null;
            boolean o2null = o2 == null;
            if (o1null && o2null) {
                return 0;
            } else if (o1null) {
                return -1;
            } else if (o2null) {
                return 1;
            }
            
            boolean o1shape =  o1 instanceof ShapeAvatar;
            boolean o2shape =  o2 instanceof ShapeAvatar;
            // Any two ShapeAvatar instances compare equal, whatever their names.
            if (o1shape && o2shape) {
                return 0;
            } else if (o1shape) {
                return -1;
            } else if (o2shape) {
                return 1;
            }
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }
    
    @Override
    public void add(GridBagHelper gb) {
        gb.add(d_btn, 1.0);
    }
    
    @Override
    protected void loadValue(Property<IUrn<IAvatar>> value) {
        if (value.isUniform()) {
            List<IAvatar> values = new ArrayList<>();
            value.get().getUnique(values);
            Collections.sort(values, new AvatarComparator());
            // Names go through guiUtil.escapeHTML because the button renders HTML; the null avatar
            // shows as an escaped hidden marker.
            Collection<String> names = theUtil.map(values, a -> a == null ? "&lt;" + Intl.intl("hidden") + "&gt;" : guiUtil.escapeHTML(a.getName()));
            // An empty uniform value shows a none marker, and a non-uniform property shows a
            // multiple marker.
            String txt = values.isEmpty() ? "&lt;" + Intl.intl("none") + "&gt;" : String.join(", ", names);
            d_btn.setText(txt);
        } else {
            d_btn.setText("&lt;" + Intl.intl("multiple") + "&gt;");
        }
    }

    @Override
    protected Property<IUrn<IAvatar>> saveValue() {
        // Returns the editor's current value, which the button handler updates with setValue after
        // OK.
        return getValue();
    }
}
