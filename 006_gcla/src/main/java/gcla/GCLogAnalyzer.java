package gcla;

import gcla.ui.MainWindow;

import java.nio.file.Path;

import javax.swing.SwingUtilities;

/**
 * Starts the analyser's window, with the GC log given as the first argument opened.
 */
public final class GCLogAnalyzer {

    private GCLogAnalyzer() {
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            MainWindow window = new MainWindow();
            window.setVisible(true);
            if (args.length > 0) {
                window.open(Path.of(args[0]));
            }
        });
    }
}
