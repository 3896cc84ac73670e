/*
 * Small Swing and formatting helpers: a message dialog with a button that opens a URL in the
 * desktop browser, short suffixes for TimeUnit values, and a number format in the default locale.
 */
package gcla.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public final class Utilities {

    private Utilities() {
    }

    /**
     * A message dialog with a button that opens the URL in the browser.
     */
    public static void showMessageWithURL(String title, String message, String urlText, String url, int messageType, Icon icon) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        JTextArea text = new JTextArea(message);
        text.setEditable(false);
        text.setOpaque(false);
        panel.add(text);
        JButton link = new JButton(urlText);
        link.setToolTipText(url);
        // A failed open is only logged, so the dialog stays and the user sees no error;
        // UnsupportedOperationException covers desktops without a browse action.
        link.addActionListener(e -> {
            try {
                Desktop.getDesktop().browse(URI.create(url));
            } catch (IOException | UnsupportedOperationException ex) {
                Logger.getLogger(Utilities.class.getName()).log(Level.WARNING, "Cannot open " + url, ex);
            }
        });
        panel.add(link);
        // A null parent centres the dialog on the screen; the call blocks until the dialog is
        // closed.
        JOptionPane.showMessageDialog(null, panel, title, messageType, icon);
    }

    public static String getTimeUnitSuffix(TimeUnit unit) {
        switch (unit) {
            case NANOSECONDS:
                return "ns";
            case MICROSECONDS:
                return "us";
            case MILLISECONDS:
                return "ms";
            case SECONDS:
                return "s";
            case MINUTES:
                return "min";
            case HOURS:
                return "h";
            // Of TimeUnit's seven constants, only DAYS reaches the default branch.
            default:
                return "d";
        }
    }

    /**
     * A new format each time, so the caller may set its digits.
     */
    public static NumberFormat getNumberFormat() {
        // Follows the default locale, e.g. 1234.5 shows as 1,234.5 in US English.
        return NumberFormat.getNumberInstance();
    }
}
