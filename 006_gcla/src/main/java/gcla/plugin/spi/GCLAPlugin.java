package gcla.plugin.spi;

/**
 * A part of the analyser that is found with ServiceLoader and named with its version in the About
 * dialog.
 */
public interface GCLAPlugin {
    String getVersion();
}
