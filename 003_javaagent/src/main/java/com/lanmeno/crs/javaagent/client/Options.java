package com.lanmeno.crs.javaagent.client;

import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The agent's options, given as its argument: comma-separated {@code name=value} items, e.g.
 * {@code mode=auto,notifyClassLoad=true,api.url=https://host,log=info}. An item without '=' joins
 * the next one, so a log option's tag list may hold commas ({@code log:upstream+net,io=info}). The
 * {@code log...} items configure the Logger. A value set with a later origin replaces one set with
 * an earlier or the same origin: DEFAULT, ERGONOMIC (the agent's choice), USER.
 */
public enum Options {
    mode(Type.STRING),
    notifyJarLoad(Type.BOOLEAN),
    notifyClassLoad(Type.BOOLEAN),
    notifyFirstCall(Type.BOOLEAN),
    sendClassMethods(Type.BOOLEAN),
    sendPOMData(Type.BOOLEAN),
    protectAppResources(Type.BOOLEAN),
    sendCRSLogs(Type.BOOLEAN),
    extraLogFile(Type.STRING),
    delayTermination(Type.LONG),
    delayInitiation(Type.LONG),
    maxJarFileCacheSize(Type.LONG),
    connectionManager(Type.STRING),
    stackRecordId(Type.STRING),
    forceSyncTimeout(Type.LONG),
    lifetimejfr(Type.STRING),
    sendJVMLogs(Type.BOOLEAN),
    apiUrl(Type.STRING, "api.url", Client.ClientProp.API_URL),
    apiMailbox(Type.STRING, "api.mailbox", Client.ClientProp.API_MAILBOX);

    public enum Origin {
        DEFAULT, ERGONOMIC, USER
    }

    private enum Type {
        BOOLEAN, LONG, STRING
    }

    private final Type type;
    private final String optionName;
    private final Client.ClientProp clientProp;
    private volatile String value;
    private volatile Origin origin = Origin.DEFAULT;

    Options(Type type) {
        this(type, null, null);
    }

    Options(Type type, String optionName, Client.ClientProp clientProp) {
        this.type = type;
        this.optionName = optionName;
        this.clientProp = clientProp;
    }

    /**
     * The name the option is given under.
     */
    public String optionName() {
        return optionName != null ? optionName : name();
    }

    /**
     * Reads the agent's argument. Unknown options and values of the wrong kind are reported on
     * stderr and end with an IllegalStateException, once all of them are reported.
     */
    public static void read(String args) {
        List<Map.Entry<String, String>> logOptions = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        String pending = "";
        for (String item : args == null ? new String[0] : args.split(",")) {
            item = pending + item;
            int eq = item.indexOf('=');
            if (eq < 0) {
                pending = item.trim().isEmpty() ? "" : item + ",";
                continue;
            }
            pending = "";
            String name = item.substring(0, eq).trim();
            String value = item.substring(eq + 1).trim();
            if (name.equals("log") || name.startsWith("log:") || name.startsWith("log+")) {
                logOptions.add(new AbstractMap.SimpleEntry<>(name, value));
                continue;
            }
            Options option = byName(name);
            if (option == null) {
                errors.add("unknown option '" + name + "'");
            } else if (!option.accepts(value)) {
                errors.add("invalid value '" + value + "' of option '" + name + "'");
            } else {
                option.set(value, Origin.USER);
            }
        }
        if (!pending.isEmpty()) {
            errors.add("option without value '" + pending.substring(0, pending.length() - 1).trim() + "'");
        }
        Logger.configure(logOptions);
        fail(errors);
    }

    private static void fail(List<String> errors) {
        if (!errors.isEmpty()) {
            for (String error : errors) {
                System.err.println("[CRS.Options][error] " + error);
            }
            throw new IllegalStateException("Invalid agent options: " + errors);
        }
    }

    private static Options byName(String name) {
        for (Options option : values()) {
            if (option.optionName().equals(name)) {
                return option;
            }
        }
        return null;
    }

    private boolean accepts(String value) {
        switch (type) {
            case BOOLEAN:
                return value.matches("(?i)true|false|yes|no");
            case LONG:
                return value.matches("\\d+");
            default:
                return true;
        }
    }

    /**
     * Refuses options the user gave that this agent does not support.
     */
    public static void checkIntegrity(Predicate<Options> isSupported) {
        List<String> errors = new ArrayList<>();
        for (Options option : values()) {
            if (option.origin == Origin.USER && !isSupported.test(option)) {
                errors.add("option '" + option.optionName() + "' is not supported by this agent");
            }
        }
        fail(errors);
    }

    /**
     * Logs the agent's name with the supported options that have a value.
     */
    public static void dump(String agentName, Predicate<Options> isSupported) {
        StringBuilder sb = new StringBuilder(agentName).append(" options:");
        for (Options option : values()) {
            if (option.value != null && isSupported.test(option)) {
                sb.append(' ').append(option.optionName()).append('=').append(option.value);
            }
        }
        Logger.getLogger(Options.class).info("%s", sb);
    }

    /**
     * The client properties that options give, in a new map the caller may change.
     */
    public static Map<Client.ClientProp, Object> getClientProps() {
        Map<Client.ClientProp, Object> props = new EnumMap<>(Client.ClientProp.class);
        for (Options option : values()) {
            if (option.clientProp != null && option.value != null) {
                props.put(option.clientProp, option.value);
            }
        }
        return props;
    }

    /**
     * The options that have a value, by name, as the VM's start reports them.
     */
    public static Map<String, String> dumpCrsArgs() {
        Map<String, String> args = new LinkedHashMap<>();
        for (Options option : values()) {
            if (option.value != null) {
                args.put(option.optionName(), option.value);
            }
        }
        return args;
    }

    public void set(String value, Origin origin) {
        if (origin.compareTo(this.origin) >= 0) {
            this.value = value;
            this.origin = origin;
        }
    }

    public String get() {
        return value;
    }

    /**
     * True for "true" or "yes" in any case; an option without a value is false.
     */
    public boolean isYes() {
        return value != null && value.matches("(?i)true|yes");
    }

    /**
     * An option without a value is 0.
     */
    public long getLong() {
        return value == null ? 0L : Long.parseLong(value);
    }
}
