/*
 * Lays out the update-check dialog: a splash image on the left and, on the right, a version panel
 * built from the license manager, a build version and a remote version source. The check-on-start
 * checkbox and the dialog buttons share a bottom row. init fills the superclass's d_updates field
 * and sets the checkbox.
 */
package merlin.gui;

import common.PathfinderLM;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;

import javax.swing.Box;

import merlin.Intl;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.VersionUtil;

/**
 * Version that exists in Pathfinder for checking version IDs and getting newer versions.
 */
public class CheckForUpdatesDlg extends VersionUtil.ACheckForUpdatesDlg {
    public CheckForUpdatesDlg(Window owner, boolean isCheckOnStart) {
        super(owner, Intl.intl("Check For Updates"), isCheckOnStart);
    }

    @Override
    protected void init(boolean isCheckOnStart) {
        d_updates = VersionUtil.buildPanel(PathfinderLM.getInstance(), "2019.3.1204", new VersionUtil.URLVersionSource("https://updates.example/version.json", "Pathfinder"));
        d_checkOnStartCB.setSelected(isCheckOnStart);
                
        guiPanel c = getDialogPane();
        c.setLayout(new GridBagLayout());
        guiLabel labelImg = new guiLabel(guiUtil.loadMerlinIcon("pathfinderSplash2.png"));
        GridBagUtil.add(c, labelImg, 0, 0, 1, 1, 0, 0, 0, 18, 0, 0.0, 0.0, GridBagConstraints.NORTHWEST);
        GridBagUtil.add(c, d_updates, 1, 0, 1, 1, 0, 0, 0, 0, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST);
        GridBagUtil.addGlue(c);
        
        // Moves the default button panel out of the content pane into a custom south row, at the
        // right after glue, so the checkbox sits at the left of the same row.
        super.getContentPane().remove(super.getButtonPanel());
        guiPanel southPnl = new guiPanel(new GridBagLayout());
        GridBagUtil.add(southPnl, d_checkOnStartCB, 0, 0, 1, 1, 6, 12, 0, 12, 0, 0.0, 0.0);
        GridBagUtil.add(southPnl, Box.createGlue(), 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
        GridBagUtil.add(southPnl, getButtonPanel(), 2, 0, 1, 1, 0, 12, 0, 0, 0, 0.0, 0.0);
        super.getContentPane().add(southPnl, BorderLayout.SOUTH);
        // Sizes the dialog to fit the rebuilt layout.
        pack();
    }
}
