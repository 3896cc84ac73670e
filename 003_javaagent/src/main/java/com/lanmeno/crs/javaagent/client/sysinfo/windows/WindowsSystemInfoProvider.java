/*
 * Supplies the Windows versions of the SystemInfoProvider hooks. Both identifier methods create a
 * single WindowsMaCSProvider on first use, bound to executeCommand, so the PowerShell probe runs
 * once and its result is reused. redundancyControl collects only the registry machine ID, while
 * getMaCSProperties collects every attribute; each call returns a new map.
 */
package com.lanmeno.crs.javaagent.client.sysinfo.windows;

import com.lanmeno.crs.javaagent.client.sysinfo.SystemInfoProvider;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WindowsSystemInfoProvider extends SystemInfoProvider.SystemInfoProviderImpl {

    private static Logger logger = Logger.getLogger(WindowsSystemInfoProvider.class);

    /**
     * Stays null until one of the two methods below first runs, and both methods share it
     * afterwards.
     */
    private WindowsMaCSProvider maCSProvider;

    @Override
    protected Map<String, String> redundancyControl() throws IOException {
        Map<String, String> macs = new HashMap<>();
        if (maCSProvider == null) {
            maCSProvider = new WindowsMaCSProvider(this::executeCommand);
        }
        maCSProvider.getMachineId(macs);
        return macs;
    }

    @Override
    protected void initProps() throws IOException, InterruptedException {
    }

    @Override
    protected Map<String, String> getMaCSProperties() throws IOException {
        logger.trace("getMaCSProperties start");
        Map<String, String> macs = new HashMap<>();
        if (maCSProvider == null) {
            maCSProvider = new WindowsMaCSProvider(this::executeCommand);
        }
        maCSProvider.getAttributes(macs);
        logger.trace("getMaCSProperties finish");
        return macs;
    }

    /**
     * Adapts a descriptor to the inherited execCommand by passing its attribute as the first
     * argument and its parameters as an array; the boolean result becomes the executor's success
     * flag.
     */
    private boolean executeCommand(List<String> output, WindowsCommandDescriptor descriptor) {
        return execCommand(descriptor.getAttribute(), output, descriptor.getCommand(),
                descriptor.getParameters().toArray(new String[0]));
    }
}
