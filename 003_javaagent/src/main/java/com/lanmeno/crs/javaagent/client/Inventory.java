package com.lanmeno.crs.javaagent.client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the agent tells of the VM: the inventory of its VM_CREATE and VM_PATCH events.
 */
public class Inventory {

    private final Map<String, Object> inventory = new LinkedHashMap<>();

    /**
     * The class whose main method started the application, in internal form.
     */
    public Inventory mainMethod(String mainMethod) {
        if (mainMethod != null) {
            inventory.put("mainMethod", mainMethod);
        }
        return this;
    }

    public Map<String, Object> toMap() {
        return inventory;
    }
}
