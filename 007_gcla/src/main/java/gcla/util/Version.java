package gcla.util;

/**
 * GCLogAnalyzer version info
 */
public class Version {
    
    /**
     * A string containing full GCLogAnalyzer build ID
     */
    public static final String VERSION = "GCLogAnalyzer2 development version from 05/26/21 (m-21.05.0.0-6)";
    
    /**
     * File name of the GCLogAnalyzer jar, without a directory part.
     */
    public static final String JARFILE_NAME = "GCLogAnalyzer2.jar";
}
