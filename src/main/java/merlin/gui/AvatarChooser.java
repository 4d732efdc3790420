/*
 * Shows a resizable dialog of toggle buttons, one per avatar model, each labelled with its name
 * and a preview image, and reports the picked models as a Property of an IUrn. The constructor
 * builds one button per model in a map that keeps the given order. When at most one model may be
 * chosen, it also puts the buttons in a ButtonGroup, and it then sets an initial value. setValue
 * records the loaded value and syncs the buttons; getValue returns that loaded value until a click
 * or Clear All marks the dialog modified, then builds a new Urn from the selected buttons. When
 * the dialog is shown, images load on a background thread, and the buttons are then sized and
 * scrolled on the event thread.
 */
package merlin.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import merlin.Intl;
import merlin.data.egress.agents.IAvatar;

import thunderheadeng.gui.FilteredIcon;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.ImageFilterToBufferedImageOp;
import thunderheadeng.gui.NoIcon;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

/**
 * Allows user to select one or more models.
 */
public class AvatarChooser extends guiDialog implements ComponentListener {
    /**
     * Target height in pixels for every preview icon; images of any other height are scaled to it
     * keeping their aspect ratio, and the placeholder icon uses it too.
     */
    private static final int IMAGE_HEIGHT = 200;

    //gui
    private guiPanel d_selectorPanel;
    
    private JButton d_btnClearAll;
    private guiLabel d_info;
    /**
     * Preferred size of the first button built in the constructor, or of a placeholder button when
     * the model list is empty.
     */
    private Dimension d_szBtn;
    /**
     * Gaps passed to the WrapLayout; the horizontal gap also enters the two-column width sum in
     * loadImages.
     */
    private int d_vgap;
    private int d_hgap;
    /**
     * Maps each model to its button in the order the constructor received them; selection reads,
     * clearing and image loading all walk this map, so that order is both the display order and
     * the result order.
     */
    private Map<IAvatar, ModelImageButton> d_buttonMap;
    private boolean d_loaded;

    /**
     * A d_max of 1 switches to single-choice mode: a ButtonGroup, a hidden Clear All button and a
     * different prompt; d_min is enforced in validateData.
     */
    private final int d_min, d_max;
    private final ButtonGroup d_btnGroup;
    private final JScrollPane d_imageScroll;
    
    /**
     * Value last passed to setValue, returned unchanged by getValue while nothing is modified, so
     * a non-uniform value survives an OK with no clicks.
     */
    private Property<IUrn<IAvatar>> d_loadedValue;
    /**
     * Own modified flag kept alongside the superclass one; isModified reports true if either is
     * set.
     */
    private boolean d_modified = false;
    
    /**
     * Constructs the panel showing all the models and allowing the user to select some of them.
     * @param owner parent window
     * @param minCount Minimum number of models allowed to be selected.
     * @param maxCount Maximum number of models allowed to be selected. Must be at least 1 and not less than minCount.
     * @param models All possible models that can be chosen.
     */
    public AvatarChooser(Window owner, int minCount, int maxCount, Collection<? extends IAvatar> models) {
        super(owner, Intl.intl("3D Model"), OK | CANCEL);
        // These bounds are only checked when the JVM runs with assertions enabled.
        assert (minCount <= maxCount);
        assert (maxCount >= 1);

        d_min = minCount;
        d_max = maxCount;
        d_btnGroup = new ButtonGroup();
        d_loaded = false;
        
        d_szBtn = null;

        d_hgap = 6;
        d_vgap = 4;
        d_buttonMap = new LinkedHashMap<>();
        
        d_selectorPanel = new guiPanel(new WrapLayout(0, d_hgap, d_vgap));
        // Each model gets a button in iteration order; a null model gets a placeholder button
        // labelled with the localized hidden text.
        for (IAvatar model : models) {
            ModelImageButton btn = newBtn(model);
            d_buttonMap.put(model, btn);
            d_selectorPanel.add(btn);

            if (d_szBtn == null) {
                d_szBtn = btn.getPreferredSize();
            }
            
            // In single-choice mode the ButtonGroup makes the toggles mutually exclusive, so
            // selecting one deselects the previous one.
            if (d_max==1) {
                d_btnGroup.add(btn);
            } else {
                d_btnGroup.remove(btn);
            }
        }
        
        // With no models, a placeholder button is built only to get a button size; it is not added
        // to the panel or the map.
        if (models.isEmpty()) {
            ModelImageButton btn = newBtn(null);
            d_szBtn = btn.getPreferredSize();
        }

        String info = (d_max==1) ? Intl.intl("Select a 3D model.") : Intl.intl("Click to enable or disable 3D models.");
        d_info = new guiLabel(info);

        d_btnClearAll = new JButton(new ClearAllAction());
        d_btnClearAll.setVisible(d_max > 1);
        
        // adjust selector Panel
        setPreferredWidth(d_selectorPanel, 640);
        // the dialog is resizable, so scroll bars appear when the buttons don't fit
        setSize(640, 480);

        d_imageScroll = new JScrollPane(d_selectorPanel);
        // Scrolls 16 pixels per arrow or wheel unit step.
        d_imageScroll.getVerticalScrollBar().setUnitIncrement(16);
        guiPanel p = getDialogPane();
        p.setLayout(new GridBagLayout());
        // The info label sits at the left and Clear All at the right of row 0. The scroll pane
        // spans both columns below it and takes all extra space when the dialog is resized.
        GridBagUtil.add(p, d_info, 0, 0, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
        GridBagUtil.add(p, d_btnClearAll, 1, 0, 1, 1, 0, 0, 6, 0, 0, 0.0, 0.0, GridBagConstraints.EAST);
        GridBagUtil.add(p, d_imageScroll, 0, 1, 2, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);

        setResizable(true);
        // Listens to its own events: showing starts image loading, and each resize rewraps the
        // buttons.
        addComponentListener(this);
        
        // Starts with an empty selection when none is required; otherwise the first d_min models
        // in iteration order are preselected, capped at the list size, e.g. d_min 1 with models
        // [a, b, c] preselects [a].
        if (d_min == 0) {
            setValue(Property.of(new Urn<IAvatar>(new IAvatar[0])));
        } else if (!models.isEmpty()) {
            Iterator<? extends IAvatar> it = models.iterator();
            List<IAvatar> iniSel = new ArrayList<>();
            for (int m = 0; m < Math.min(d_min, models.size()); m++) {
                iniSel.add(it.next());
            }
            setValue(Property.of(new Urn<>(iniSel)));
        }
    }

    /**
     * Called with 640 in the constructor and with the dialog width on each resize.
     */
    private void setPreferredWidth(Component c, int width) {
        //trick to get components to be their preferred width but to also submit to resizing the 
        //component if the setting is smaller. Height is arbitrary, we don't care about that.
        c.setSize(new Dimension(width, 1));
    }
    
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (!super.validateData(showWarn, allowModify))
            return false;
        
        List<IAvatar> sel = getSelectedModels();
        if (sel.size() < d_min) {
            String msg = (d_min==1) ? Intl.intl("Select at least one 3D model.") : String.format(Intl.intl("Select at least %d 3D models."), d_min);
            showMessageBox(msg);
            return false;
        }
        return true;
    }

    /**
     * Only a uniform property contributes avatars; a non-uniform one selects nothing yet is still
     * kept. Modified is reset so getValue returns this value until the next click, which matters
     * when the same dialog is reused across openings.
     */
    public void setValue(Property<IUrn<IAvatar>> models) {
        d_loadedValue = models;
        Set<IAvatar> avatars = new HashSet<>();
        if (models.isUniform()) {
            models.get().getUnique(avatars);
        }
        selectModels(avatars);
        setModified(false);
    }

    private void selectModels(Set<? extends IAvatar> models) {
        // In single-choice mode only the first element from the set's iterator is kept, so which
        // one survives depends on the set's iteration order.
        if (d_max == 1 && models.size()>1) {
            models = Collections.singleton(models.iterator().next());
        }
        // Clearing needs clearSelection here, because a ButtonGroup ignores setSelected(false) on
        // its selected member.
        if (models.isEmpty() && d_max==1) {
            d_btnGroup.clearSelection();
        } else {
            // Every button is set, so models missing from the set get deselected; set members with
            // no button are ignored.
            for (Map.Entry<IAvatar, ModelImageButton> entry : d_buttonMap.entrySet()) {
                boolean select = models.contains(entry.getKey());
                entry.getValue().setSelected(select);
            }
        }
    }
    
    public Property<IUrn<IAvatar>> getValue() {
        // An unmodified dialog returns the exact object it was given; otherwise it returns a fresh
        // Urn of the selected models in map order.
        if (!isModified())
            return d_loadedValue;

        return Property.of(new Urn<>(getSelectedModels()));
    }
    
    private List<IAvatar> getSelectedModels() {
        List<IAvatar> selected = new ArrayList<>();
        for (Map.Entry<IAvatar, ModelImageButton> entry : d_buttonMap.entrySet()) {
            IAvatar avatar = entry.getKey();
            ModelImageButton btn = entry.getValue();
            if (btn.isSelected())
                selected.add(avatar);
        }
        return selected;
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
        super.setModified(modified);
    }

    @Override
    public boolean isModified() {
        return d_modified || super.isModified();
    }
    
    private ModelImageButton newBtn(IAvatar model) {
        ModelImageButton btn = new ModelImageButton(model);
        // User clicks mark the dialog modified; selectModels uses setSelected, which fires no
        // action event, so it leaves the flag alone.
        btn.addActionListener(e -> setModified(true));
        return btn;
    }
    
    /**
     * Toggle button for one model, with its name under its icon; the icon is a grayed copy when
     * unselected and the full image when selected.
     */
    private static class ModelImageButton extends JToggleButton {
        public final IAvatar model;

        public ModelImageButton(IAvatar model) {
            super(model == null ? Intl.intl("<hidden>") : model.getName());
            this.model = model;
            setVerticalTextPosition(JLabel.BOTTOM);
            setHorizontalTextPosition(JButton.CENTER);
            Insets m = getMargin();
            m.top = m.left; //make top margin same as left
            setMargin(m);
        }

        /**
         * Called off the event thread from loadImages. A null model gets solid placeholders of 100
         * by IMAGE_HEIGHT: red when selected and a disabled-filtered red when not.
         */
        public void initImage() {
            if (model == null) {
                Function<Color, NoIcon> newIcon = color -> new NoIcon(color, 100, IMAGE_HEIGHT);
                Color selColor = Color.RED;
                Color notSelColor = new Color(thunderheadeng.gui.guiUtil.DISABLED_FILTER.filterRGB(0, 0, selColor.getRGB()));
                setIcons(newIcon.apply(selColor), newIcon.apply(notSelColor));
            } else {
                setImage(model.getPreviewImage());
            }
        }

        private void setImage(Image img) {
            // Scaling keeps the aspect ratio: a 300 by 150 image gets width round(300 / 150 * 200)
            // = 400 at height 200.
            int height = img.getHeight(this);
            if (height != IMAGE_HEIGHT) {
                int width = img.getWidth(this);
                width = (int)Math.round((double)width / height * IMAGE_HEIGHT);
                img = img.getScaledInstance(width, IMAGE_HEIGHT, Image.SCALE_SMOOTH);
            }
            // The unselected icon is a GrayFilter copy of the scaled image, made through this
            // button's createImage.
            ImageFilter filter = getFilter();
            ImageProducer producer = new FilteredImageSource(img.getSource(), filter);
            Image blkWht = this.createImage(producer);
            setIcons(new ImageIcon(img), new ImageIcon(blkWht));
        }

        /**
         * Builds the unselected icon by wrapping the selected one in a FilteredIcon that uses the
         * same gray filter.
         */
        private void setIcons(Icon selectedIcon) {
            GrayFilter filter = getFilter();
            ImageFilterToBufferedImageOp op = new ImageFilterToBufferedImageOp(filter);
            FilteredIcon blkWht = new FilteredIcon(selectedIcon, op);
            setIcons(selectedIcon, blkWht);
        }

        private void setIcons(Icon selectedIcon, Icon notSelectedIcon) {
            EventQueue.invokeLater(() -> { // the images load on a background thread; the button changes on the EDT
                setIcon(notSelectedIcon);
                setSelectedIcon(selectedIcon);
            });
        }

        private static GrayFilter getFilter() {
            // Returns a new brightened filter on each call, with 50 as GrayFilter's percent gray
            // level.
            return new GrayFilter(true, 50);
        }
    }
    
    @Override
    public void componentHidden(ComponentEvent e) {
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    /**
     * Keeps the selector panel as wide as the dialog so the buttons wrap to the new size.
     * @param e 
     */
    @Override
    public void componentResized(ComponentEvent e) {        
        // Uses the whole dialog width, including its border, as the selector panel width.
        Dimension szControlling = getSize();
        //fit d_selectorPanel in this container
        setPreferredWidth(d_selectorPanel, szControlling.width);
    }
    
    /**
     * Runs on the thread started by componentShown.
     */
    private void loadImages() {
        //1. set images for all buttons (their icons are set on the EDT, before step 3)
        // loading them on bg thread even if it takes longer, so the program can still run/be responsive
        for (ModelImageButton mib : d_buttonMap.values()) {
            mib.initImage();
        }
        
        //2. move onto EDT for rest of method
        EventQueue.invokeLater(() -> {
            //3. make all buttons have the same width
            int maxWidth = 0;
            // Every button gets the widest preferred width so they line up in columns, while each
            // keeps its own preferred height. This runs after the icon updates queued in step 1,
            // so the widths include the images.
            for (ModelImageButton mib : d_buttonMap.values()) {
                maxWidth = Math.max(maxWidth, mib.getPreferredSize().width);
            }
            for (ModelImageButton btn : d_buttonMap.values()) {
                btn.setPreferredSize(new Dimension(maxWidth, btn.getPreferredSize().height));
            }
            
            //4. widen the scroll pane if two columns of buttons don't fit in its preferred width
            int scrollWidth = maxWidth * 2 + d_hgap * 3 + d_imageScroll.getInsets().left + d_imageScroll.getInsets().right + d_imageScroll.getVerticalScrollBar().getWidth();
            if (scrollWidth > d_imageScroll.getPreferredSize().width) {
                // Keeps the current height and repacks the dialog around the wider scroll pane.
                d_imageScroll.setPreferredSize(new Dimension(scrollWidth, d_imageScroll.getSize().height));
                pack();
            }
            
            //5. recalculate scrollpane contents
            d_selectorPanel.invalidate();
            
            //6. scroll to selected button
            EventQueue.invokeLater(() -> {
                //ensure the selected model is visible
                d_buttonMap.values().stream().filter(AbstractButton::isSelected).findFirst().ifPresent(b -> {
                    if (b.getParent() instanceof JComponent) {
                        ((JComponent)b.getParent()).scrollRectToVisible(b.getBounds());
                    }
                });
            });
        });
    }
    
    @Override
    public void componentShown (ComponentEvent e) {
        // Image loading starts on a new thread whenever the dialog is shown while d_loaded is
        // false.
        if (!d_loaded) {
            new Thread(this::loadImages).start();
        }
    }
    
    /**
     * Clears every selection (through clearSelection in single mode) and marks the dialog
     * modified, so getValue then returns an empty Urn; its button is only visible when d_max is
     * above 1.
     */
    private class ClearAllAction extends AbstractAction {
        public ClearAllAction() {
            super(Intl.intl("Clear All"));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            selectModels(Collections.EMPTY_SET);
            setModified(true);
        }
    }
}
