package com.lanmeno.crs.javaagent.client;

import com.lanmeno.crs.javaagent.client.sysinfo.SystemInfoProvider;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * What the agent tells of the VM: the inventory of its VM_CREATE and VM_PATCH events.
 */
public class Inventory {

    private final Map<String, Object> inventory = new LinkedHashMap<>();

    /**
     * The tags and machine identity by which the cloud tells VMs apart, under "redundancyControl".
     */
    public Inventory redundancyControl(TagsMap tags) {
        Map<String, Object> control = new LinkedHashMap<>(tags.getTags());
        control.putAll(SystemInfoProvider.getInstance().redundancyControl());
        inventory.put("redundancyControl", control);
        return this;
    }

    /**
     * The environment variables and system properties that the filters let through, and the VM's
     * identity.
     */
    public Inventory populate(Predicate<String> envFilter, Predicate<String> sysPropsFilter) {
        Map<String, String> environment = new TreeMap<>();
        System.getenv().forEach((key, value) -> {
            if (envFilter.test(key)) {
                environment.put(key, value);
            }
        });
        Map<String, String> systemProperties = new TreeMap<>();
        Properties properties = System.getProperties();
        for (String key : properties.stringPropertyNames()) {
            if (sysPropsFilter.test(key)) {
                systemProperties.put(key, properties.getProperty(key));
            }
        }
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        inventory.put("environment", environment);
        inventory.put("systemProperties", systemProperties);
        inventory.put("vmName", runtime.getName());
        String tags = instanceTags();
        if (tags != null) {
            inventory.put("instanceTags", tags);
        }
        return this;
    }

    /**
     * The class whose main method started the application, in internal form.
     */
    public Inventory mainMethod(String mainMethod) {
        if (mainMethod != null) {
            inventory.put("mainMethod", mainMethod);
        }
        return this;
    }

    /**
     * The machine and the operating system, under "systemInformation".
     */
    public Inventory systemInformation() {
        inventory.put("systemInformation", SystemInfoProvider.getInstance().systemInformation());
        return this;
    }

    /**
     * The machine's attributes, under "machineAttributes".
     */
    public Inventory macs() {
        inventory.put("machineAttributes", SystemInfoProvider.getInstance().machineAttributes());
        return this;
    }

    public Map<String, Object> toMap() {
        return inventory;
    }

    /**
     * The instance tags given to the VM, null without any.
     */
    public static String instanceTags() {
        return TagsMap.instance == null ? null : TagsMap.instance.getInstanceTags();
    }
}
