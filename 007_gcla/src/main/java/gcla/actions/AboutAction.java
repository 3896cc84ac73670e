/*
 * Builds an "About" menu item whose action shows a dialog with a fixed build string, then one line
 * per plugin version found through the context lookup, plus an online help link.
 */
package gcla.actions;

import gcla.model.GCLAContext;
import gcla.plugin.spi.GCLAPlugin;
import gcla.util.Utilities;

import java.awt.event.ActionEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

public final class AboutAction extends AbstractAction {
    /**
     * One shared action: every menu item from getMenuPresenter wraps this same instance.
     */
    private static final AboutAction INSTANCE = new AboutAction();
    private static final String onlineHelpURL = "https://docs.vendor.example/gcla/GCLogAnalyser_Overview.htm";
    private static final String openOnlineHelp = "Open Online Help";

    private AboutAction() {
        super("About");
    }

    public static JComponent getMenuPresenter() {
        return new JMenuItem(INSTANCE);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ImageIcon icon = new ImageIcon(getClass().getResource("/gcla/resources/azlogo.48x48.png"));

        StringBuilder sb = new StringBuilder("GCLogAnalyzer2 development version from 05/26/21 (m-21.05.0.0-6)");
        for (GCLAPlugin plugin : GCLAContext.getLookup().lookupAll(GCLAPlugin.class)) {
            // A plugin whose getVersion throws is logged and skipped, so one failing plugin never
            // keeps the dialog from opening.
            try {
                String version = plugin.getVersion();
                sb.append('\n').append(version);
            } catch (Exception ex) {
                Logger.getLogger(AboutAction.class.getName()).warning(ex.getMessage());
            }
        }

        Utilities.showMessageWithURL("About", sb.toString(), openOnlineHelp, onlineHelpURL, 0, icon);
    }
}
