package com.lanmeno.crs.javaagent.client.sysinfo.windows;

import java.util.ArrayList;
import java.util.List;

/**
 * A Windows command that reads a machine attribute: the executable, the attribute's code and the
 * parameters.
 */
public class WindowsCommandDescriptor {

    private String command;
    private String attribute;
    private List<String> parameters = new ArrayList<>();

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getAttribute() {
        return attribute;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    public List<String> getParameters() {
        return parameters;
    }

    public void setParameters(List<String> parameters) {
        this.parameters = parameters;
    }
}
