/*
 * Shows an About dialog with a fixed build string followed by one line per registered GCLAPlugin
 * version, plus a button that opens online help. One shared action instance backs every menu item
 * that getMenuPresenter creates.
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
    private static final AboutAction INSTANCE = new AboutAction();
    private static final String onlineHelpURL = "https://docs.vendor.example/gcla/overview.htm";
    private static final String openOnlineHelp = "Open Online Help";
    
    private AboutAction() {
        super("About");
    }
    
    public static JComponent getMenuPresenter() {
        return new JMenuItem(INSTANCE);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The icon is reloaded from the classpath each time the dialog opens.
        ImageIcon icon = new ImageIcon(getClass().getResource("/gcla/resources/azlogo.48x48.png"));
        StringBuilder sb = new StringBuilder();
        sb.append("GCLogAnalyzer2 development version from 06/29/21 (m-21.06.0.0-5)");
        // If a plugin's getVersion throws, the failure is logged as a warning and that plugin is
        // skipped, so the dialog still opens.
        for (GCLAPlugin plugin : GCLAContext.getLookup().lookupAll(GCLAPlugin.class)) {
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
