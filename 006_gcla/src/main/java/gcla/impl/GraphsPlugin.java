package gcla.impl;

import gcla.plugin.spi.GCLAPlugin;
import gcla.util.Version;

/**
 * The analyser's own graphs: Heuristics, CGroup, and GC and Safepoint.
 */
public final class GraphsPlugin implements GCLAPlugin {

    @Override
    public String getVersion() {
        return "Graphs (Heuristics, CGroup, GC and Safepoint): " + Version.VERSION;
    }
}
