/*
 * Builds per-channel logging settings from two inputs. The first is a registry of generated
 * properties files, read first, that maps logger class names to a tag and its lowest upstream
 * level. The second is a list of "log..." options that set a level and stacktrace flag per stream
 * and optionally per tag. parseOptions sorts each option into a local (stderr) or remote
 * StreamConfiguration, and merge combines both with the registry into one Config per tag plus one
 * for untagged classes. Callers find a class's tag with getTagForClass and fetch its Config with
 * getConfig; reconfigure later updates those same Config objects in place.
 */
package com.lanmeno.crs.javaagent.util.logging;

import java.io.InputStream;
import java.net.URL;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

public class LogConfiguration {

    //registry file with generated resources
    private static final String REGISTRY = "META-INF/crslog.channels.cfg";

    // default levels for the downstream (stderr) and upstream (remote) streams
    static final Logger.Level downstreamDefaultLevel = Logger.Level.ERROR;
    static final Logger.Level upstreamDefaultLevel = Logger.Level.ERROR;

    /**
     * The empty alias makes a bare "log" option, or "log:" with nothing after the colon, target
     * the local stream.
     */
    private static final Set<String> localStreamAliases = new HashSet<>(Arrays.asList("", "stderr", "downstream"));
    private static final Set<String> remoteStreamAliases = new HashSet<>(Arrays.asList("remote", "upstream"));

    /**
     * Only ever set to true, by a "+time" suffix on any option value, so it stays on across later
     * reconfigure calls.
     */
    boolean showTimestamp = false;
    /**
     * Filled by readRegistry; a class that is not listed gets a null tag, which getConfig treats
     * as untagged.
     */
    private final Map<String, String> classToTag = new HashMap<>();
    /**
     * Keys are exactly the registry tags, so tags that appear only in options get no Config and
     * are ignored.
     */
    private final Map<String, Config> tagsConfiguration = new HashMap<>();
    private Config nonTaggedClasses;

    public LogConfiguration(Collection<Map.Entry<String, String>> options) {
        // The registry must be read before merge, which creates a Config only for the tags
        // returned here and also sets nonTaggedClasses, which reconfigure needs.
        Map<String, Logger.Level> tags = readRegistry();

        StreamConfiguration localStreamConfiguration = new StreamConfiguration(localStreamAliases);
        StreamConfiguration remoteStreamConfiguration = new StreamConfiguration(remoteStreamAliases);

        parseOptions(localStreamConfiguration, remoteStreamConfiguration, options);
        merge(tags, localStreamConfiguration, remoteStreamConfiguration);
    }

    /** Re-configuration is needed for dynamic update of logging levels.
     * For log options without tags it changes default levels.
     *
     * @param options configuration options
     */
    public void reconfigure(Collection<Map.Entry<String, String>> options) {
        StreamConfiguration localStreamConfiguration = new StreamConfiguration(localStreamAliases);
        StreamConfiguration remoteStreamConfiguration = new StreamConfiguration(remoteStreamAliases);

        parseOptions(localStreamConfiguration, remoteStreamConfiguration, options);
        _reconfigure(localStreamConfiguration, remoteStreamConfiguration);
    }

    public String getTagForClass(String forClass) {
        return classToTag.get(forClass);
    }

    public Config getConfig(String tag) {
        if (tag == null) {
            return nonTaggedClasses;
        }
        return tagsConfiguration.get(tag);
    }

    /**
     * Updates the existing Config objects in place, so loggers holding them see the change. For
     * each tag, a tag-specific option wins over a stream-wide one; if neither was given, the
     * stream keeps its current values, and registry levels are not reapplied.
     */
    private void _reconfigure(StreamConfiguration localStreamConfiguration, StreamConfiguration remoteStreamConfiguration) {
        for (Map.Entry<String, Config> entry : tagsConfiguration.entrySet()) {
            String tag = entry.getKey();
            Map.Entry<Logger.Level, Boolean> downstream = localStreamConfiguration.getConfig(tag);
            Map.Entry<Logger.Level, Boolean> upstream = remoteStreamConfiguration.getConfig(tag);

            entry.getValue().reconfigure(downstream, upstream);
        }
        // Untagged classes take only the stream-wide options; tag-specific ones never reach them.
        nonTaggedClasses.reconfigure(localStreamConfiguration.streamConfig, remoteStreamConfiguration.streamConfig);
    }

    /**
     * For each tag and stream, a tag-specific option comes first, then a stream-wide option, then
     * a fallback: ERROR without stacktrace downstream, or the registry's level upstream. Because
     * StreamConfiguration.getConfig already falls back to the stream-wide entry, a plain
     * "log:remote" option overrides every registry upstream level.
     */
    private void merge(Map<String, Logger.Level> tags, StreamConfiguration localStreamConfiguration,
                       StreamConfiguration remoteStreamConfiguration) {
        for (Map.Entry<String, Logger.Level> entry : tags.entrySet()) {
            String tag = entry.getKey();
            Map.Entry<Logger.Level, Boolean> downstream = localStreamConfiguration.getConfig(tag);
            if (downstream == null) {
                downstream = new AbstractMap.SimpleEntry<>(downstreamDefaultLevel, false);
            }
            Map.Entry<Logger.Level, Boolean> upstream = remoteStreamConfiguration.getConfig(tag);
            if (upstream == null) {
                upstream = new AbstractMap.SimpleEntry<>(entry.getValue(), false);
            }

            tagsConfiguration.put(tag, new Config(
                    upstream.getKey(), downstream.getKey(),
                    upstream.getValue(), downstream.getValue()
                    ));
        }
        nonTaggedClasses = createDefault(remoteStreamConfiguration.streamConfig, localStreamConfiguration.streamConfig);
    }

    /**
     * Either entry is null when no untagged option targeted that stream; both defaults are then
     * ERROR with stacktraces off.
     */
    private Config createDefault(Map.Entry<Logger.Level, Boolean> remote, Map.Entry<Logger.Level, Boolean> local) {
        Logger.Level remoteLevel = upstreamDefaultLevel;
        Logger.Level localLevel = downstreamDefaultLevel;
        boolean remoteStacktrace = false;
        boolean localStacktrace = false;

        if (remote != null) {
            remoteLevel = remote.getKey();
            remoteStacktrace = remote.getValue();
        }
        if (local != null) {
            localLevel = local.getKey();
            localStacktrace = local.getValue();
        }
        return new Config(remoteLevel, localLevel, remoteStacktrace, localStacktrace);
    }

    public boolean showTimestamp() {
        return showTimestamp;
    }

    /**
     * Example: key "log:remote+net,db" with value "error+stack+time" strips "+time" (timestamp
     * on), then "+stack" (stacktrace on), leaving ERROR. The name splits at '+' into tags "net,db"
     * and "log:remote", which selects the remote stream, so tags net and db each get ERROR with
     * stacktrace. A later option overwrites an earlier one for the same stream and tag.
     */
    private void parseOptions(StreamConfiguration localStreamConfiguration, StreamConfiguration remoteStreamConfiguration,
                              Collection<Map.Entry<String, String>> options) {
        for (Map.Entry<String, String> option : options) {
            String name = option.getKey();
            if (!isValid(name)) {
                continue;
            }
            String value = option.getValue();
            boolean showStacktrace = false;
            // Suffixes are peeled from the end repeatedly, so "+stack" and "+time" may come in
            // either order.
            while (true) {
                int len;
                if (value.endsWith("+stack")) {
                    showStacktrace = true;
                    len = 6;
                } else if (value.endsWith("+time")) {
                    showTimestamp = true;
                    len = 5;
                } else {
                    break;
                }
                value = value.substring(0, value.length() - len);
            }

            Logger.Level level;
            try {
                // Level names match case-insensitively; an unknown name skips the whole option
                // after a message on stderr.
                level = Logger.Level.valueOf(value.toUpperCase());
            } catch (IllegalArgumentException ex) {
                System.err.println("[CRS.log][error] unsupported log level '" + value + "'");
                continue;
            }

            // The split is at the first '+', so the stream must come before any tags:
            // "log+net:remote" yields tag "net:remote" on the local stream.
            int tagIndex = name.indexOf("+");
            String tags = null;
            if (tagIndex > 0) { // there is something before '+'
                tags = name.substring(tagIndex+1);
                name = name.substring(0, tagIndex);
            }

            StreamConfiguration streamConfiguration = getCorrectStream(localStreamConfiguration, remoteStreamConfiguration, name);
            if (streamConfiguration == null) {
                System.err.println("[CRS.log][error] unsupported stream in log option '" + name + "'");
                continue;
            }
            // With no tags, or a '+' with nothing after it, the option sets the stream-wide entry,
            // which untagged classes use and every tag falls back to.
            if (tags == null || tags.isEmpty()) {
                streamConfiguration.add(level, showStacktrace);
            } else {
                for (String tag : getTags(tags)) {
                    if (!"vm".equals(tag)) { // 'log+vm' is ignored
                        streamConfiguration.add(tag, level, showStacktrace);
                    }
                }
            }
        }
    }

    /**
     * Accepts only "log" itself or names that continue with ':' or '+', so a key such as "logger"
     * is skipped silently.
     */
    private boolean isValid(String name) {
        if (name != null && (name.equals("log") || name.startsWith("log:") || name.startsWith("log+"))) {
            return true;
        }
        return false;
    }

    private String[] getTags(String tags) {
        return tags.split(",");
    }

    private StreamConfiguration getCorrectStream(StreamConfiguration lowStreamConfiguration,
                                                 StreamConfiguration upStreamConfiguration, String name) {
        // Everything after the first ':' is the stream name, so "log:upstream" gives "upstream", a
        // remote alias; a name with no colon gives "", the local stream.
        int index = name.indexOf(":");
        String stream = "";
        if (index > 0) {
            stream = name.substring(index+1);
        }
        if (lowStreamConfiguration.support(stream)) {
            return lowStreamConfiguration;
        } else if (upStreamConfiguration.support(stream)) {
            return upStreamConfiguration;
        }
        return null;
    }

    /**
     * Each registry property maps a class name to "tag" or "tag:LEVEL". The value is split at the
     * last ':' so the tag may itself contain colons, and the level text must match a Logger.Level
     * name exactly. Without a level the tag gets ERROR, and a later entry overwrites an earlier
     * one for the same tag or class.
     */
    private Map<String, Logger.Level> readRegistry() {
        Map<String, Logger.Level> tagToLevel = new HashMap<>();
        // Registry class names are written relative to com.lanmeno.crs and rewritten under the real
        // package. With prefix "com.lanmeno.crs.javaagent" (22 chars > 12), "com.lanmeno.crs.x.Y"
        // becomes "com.lanmeno.crs.javaagent.x.Y".
        String prefix = LogConfiguration.class.getName().replace(".util.logging.LogConfiguration", "");
        final int stockPrefixLength = "com.lanmeno.crs".length();
        int prefixLength = prefix.length();
        boolean shouldRenameClass = prefixLength > stockPrefixLength;
        try {
            // A set, so a registry file found through both class loaders is read only once.
            Set<URL> urls = new HashSet<>();
            ClassLoader classLoader = Logger.class.getClassLoader();
            if (classLoader != null) { // null for 'bootstrap' class loader
                urls.addAll(Collections.list(classLoader.getResources(REGISTRY)));
            }
            urls.addAll(Collections.list(ClassLoader.getSystemResources(REGISTRY)));

            for (URL url : urls) {
                Properties props = new Properties();
                try (InputStream is = url.openStream()) {
                    props.load(is);

                    for (Enumeration<?> names = props.propertyNames(); names.hasMoreElements(); ) {
                        String className = names.nextElement().toString();
                        String cfg = props.getProperty(className);
                        Logger.Level lowestUpstreamLevel = upstreamDefaultLevel;
                        String tag;
                        int delim = cfg.lastIndexOf(':');
                        if (delim > 0) {
                            tag = cfg.substring(0, delim);
                            lowestUpstreamLevel = Logger.Level.valueOf(cfg.substring(delim + 1));
                        } else {
                            tag = cfg;
                        }
                        tagToLevel.put(tag, lowestUpstreamLevel);
                        // Renaming happens only when the running package name is longer than
                        // "com.lanmeno.crs"; it swaps the registry name's first 15 characters for
                        // the real prefix.
                        if (shouldRenameClass) {
                            className = prefix + className.substring(stockPrefixLength);
                        }
                        classToTag.put(className, tag);
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure, including an unknown level name, stops reading at that point: mappings
            // already collected are kept, and the rest of that file and any later files are
            // skipped.
            java.util.logging.Logger.getLogger(Logger.class.getName()).log(Level.SEVERE, null, t);
        }
        return tagToLevel;
    }

    /**
     * Collects the options for one stream: streamConfig holds the untagged setting and tagToConfig
     * the per-tag ones, each pairing a level with a stacktrace flag.
     */
    private class StreamConfiguration {
        private final Set<String> aliases;
        private Map.Entry<Logger.Level, Boolean> streamConfig = null;
        private Map<String, Map.Entry<Logger.Level, Boolean>> tagToConfig = new HashMap<>();

        public StreamConfiguration(Set<String> aliases) {
            this.aliases = aliases;
        }

        public boolean support(String name) {
            return aliases.contains(name);
        }

        public void add(Logger.Level level, boolean showStacktrace) {
            streamConfig = new AbstractMap.SimpleEntry<>(level, showStacktrace);
        }

        public void add(String tag, Logger.Level level, boolean showStacktrace) {
            tagToConfig.put(tag, new AbstractMap.SimpleEntry<>(level, showStacktrace));
        }

        /**
         * Returns the tag's own entry, else the stream-wide one, else null when neither was
         * configured; callers treat null as "use a default" or "leave unchanged".
         */
        public Map.Entry getConfig(String tag) {
            Map.Entry<Logger.Level, Boolean> config = tagToConfig.get(tag);
            if (config == null) {
                return streamConfig;
            }
            return config;
        }
    }
}
