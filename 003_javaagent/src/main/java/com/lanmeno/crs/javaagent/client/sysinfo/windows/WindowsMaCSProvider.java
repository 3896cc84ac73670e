/*
 * Collects Windows machine identifiers by building command descriptors, either powershell.exe with
 * a CIM query or cmd.exe running reg query, and handing them to an injected executor that fills an
 * output list and reports success. The constructor probes the PowerShell version first, and
 * usePowerShell becomes true only for major version 4 or higher. When it is false, the CIM lookups
 * return null without running anything, while the registry lookups always run. Each value found is
 * put into the caller's map under its attribute's code, and a missing value leaves no key.
 */
package com.lanmeno.crs.javaagent.client.sysinfo.windows;

import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

public class WindowsMaCSProvider {

    /**
     * Each constant carries the code string used as its key in the result map, while name() is
     * what appears in log messages.
     */
    public enum ATTRIBUTES {
        SystemUUID("PW_1"),
        ProductId("PW_2"),
        MachineId("PW_3"),
        MotherboardSerialNumber("PW_4"),
        ProcessorId("PW_5"),
        BIOSSerialNumber("PW_6");

        private String code;

        ATTRIBUTES(String code) {
            this.code = code;
        }
    }

    private static Logger logger = Logger.getLogger(WindowsMaCSProvider.class);

    /**
     * Gets an empty list to fill with output lines plus the descriptor, and returns true on
     * success; callers read the list only when it returns true.
     */
    private final BiFunction<List<String>, WindowsCommandDescriptor, Boolean> commandExecutor;
    /**
     * Written only by checkPowerShell; while it stays false, every PowerShell-based attribute is
     * skipped.
     */
    boolean usePowerShell = false;

    public WindowsMaCSProvider(BiFunction<List<String>, WindowsCommandDescriptor, Boolean> commandExecutor) {
        this.commandExecutor = commandExecutor;
        // Must run before any getter, because psSimpleCommand reads the flag this probe sets.
        checkPowerShell();
        checkWMIC();
    }

    private void checkWMIC() {
    }

    /**
     * Takes the first trimmed, non-empty output line that begins with a digit, which skips the
     * header and dashes rows, and parses its first whitespace-separated token as the major
     * version. For example, "5      1      14393  2068" gives "5", and 5 >= 4 enables PowerShell.
     */
    private void checkPowerShell() {
        WindowsCommandDescriptor descriptor = new WindowsCommandDescriptor();
        descriptor.setCommand("powershell.exe");
        descriptor.setAttribute("checkPowerShell");
        List<String> parameters = new ArrayList<>();
        // Passed as a bare argument, without the -Command flag that psSimpleCommand adds.
        parameters.add("($PSversionTable).PSVersion"); // check version of powershell
        descriptor.setParameters(parameters);
        List<String> output = new ArrayList<>();
        if (commandExecutor.apply(output, descriptor)) {
            // sample output:
            // Major  Minor  Build  Revision
            // 5      1      14393  2068
            Optional<String> versionLine = output.stream()
                    .map(String::trim)
                    .filter(line -> line.isEmpty() == false && Character.isDigit(line.charAt(0))).findFirst();
            if (versionLine.isPresent()) {
                String[] parts = versionLine.get().split("\\s+");
                if (parts.length > 0) {
                    try {
                        int majorVersion = Integer.parseInt(parts[0]);
                        if (majorVersion >= 4) {
                            logger.debug("PowerShell is used");
                            usePowerShell = true;
                        } else {
                            logger.debug("PowerShell cannot be used: too old version %s", majorVersion);
                        }
                    } catch (NumberFormatException e) {
                        logger.debug("PowerShell cannot be used: cannot parse major version.");
                    }
                }
            } else {
                logger.debug("PowerShell cannot be used: cannot parse major version.");
            }
        } else {
            logger.debug("PowerShell cannot be used: it is not installed");
        }
    }

    /**
     * Get all mac properties
     *
     * @param macs
     *            - map where attribute values will be put
     */
    public void getAttributes(Map<String, String> macs) {
        getSystemUUID(macs);
        getProductId(macs);
        getMachineId(macs);
        getMotherboardSerialNumber(macs);
        getProcessorId(macs);
        getBiosSerialNumber(macs);
    }

    /**
     * PW_6 - BIOS Serial Number
     * 
     * @param macs
     */
    private void getBiosSerialNumber(Map<String, String> macs) {
        String value = psSimpleCommand(ATTRIBUTES.BIOSSerialNumber,
                "(Get-CimInstance Win32_BIOS).SerialNumber");
        if (value != null) {
            macs.put(ATTRIBUTES.BIOSSerialNumber.code, value);
            return;
        }
    }

    /**
     * PW_5 - Processor ID
     * 
     * @param macs
     */
    private void getProcessorId(Map<String, String> macs) {
        String value = psSimpleCommand(ATTRIBUTES.ProcessorId,
                "(Get-CimInstance Win32_Processor | Select-Object -First 1).ProcessorId");
        if (value != null) {
            macs.put(ATTRIBUTES.ProcessorId.code, value);
            return;
        }
    }

    /**
     * PW_4 - Motherboard Serial Number
     * 
     * @param macs
     */
    private void getMotherboardSerialNumber(Map<String, String> macs) {
        String value = psSimpleCommand(ATTRIBUTES.MotherboardSerialNumber,
                "(Get-CimInstance Win32_BaseBoard).SerialNumber");
        if (value != null) {
            macs.put(ATTRIBUTES.MotherboardSerialNumber.code, value);
            return;
        }
    }

    /**
     * PW_3 - Machine ID
     * 
     * @param macs
     */
    public void getMachineId(Map<String, String> macs) {
        Optional<String> value = queryRegistry(
                ATTRIBUTES.MachineId,
                "\"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\SQMClient\"",
                "MachineId");
        if (value.isPresent()) {
            // Removes every curly brace, so "{AB-12}" becomes "AB-12".
            String machineId = value.get().replaceAll("\\{", "").replaceAll("\\}", "");
            macs.put(ATTRIBUTES.MachineId.code, machineId);
            return;
        }
    }

    /**
     * PW_2 - Product Id
     * 
     * @param macs
     */
    private void getProductId(Map<String, String> macs) {
        Optional<String> value = queryRegistry(
                ATTRIBUTES.ProductId,
                "\"HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\"",
                "ProductId");

        if (value.isPresent()) {
            macs.put(ATTRIBUTES.ProductId.code, value.get());
            return;
        }
    }

    /**
     * PW_1 System UUID
     * 
     * @param macs
     */
    private void getSystemUUID(Map<String, String> macs) {
        String value = psSimpleCommand(ATTRIBUTES.SystemUUID,
                "Get-CimInstance -Class Win32_ComputerSystemProduct | Select-Object -ExpandProperty UUID");
        if (value != null) {
            macs.put(ATTRIBUTES.SystemUUID.code, value);
            return;
        }
    }

    /**
     * Returns the first output line that is not blank, untrimmed. It returns null when PowerShell
     * is disabled, when the command fails, or when every line is blank; only the last case is
     * logged.
     */
    private String psSimpleCommand(ATTRIBUTES attribute, String command) {
        String value = null;
        if (usePowerShell) {
            WindowsCommandDescriptor descriptor = new WindowsCommandDescriptor();
            descriptor.setCommand("powershell.exe");
            descriptor.setAttribute(attribute.code);
            List<String> params = new ArrayList<>();
            params.add("-Command");
            params.add(command);
            descriptor.setParameters(params);
            List<String> output = new ArrayList<>();
            if (commandExecutor.apply(output, descriptor)) {
                Optional<String> result = output.stream().filter(s -> s.trim().isEmpty() == false).findFirst();
                if (result.isPresent()) {
                    value = result.get();
                } else {
                    logger.debug("[attribute=%s] can not be found", attribute.name());
                }
            }
        }
        return value;
    }

    /**
     * Builds "cmd.exe /c reg query <key> /v <name>", where the key arrives already wrapped in
     * quotes so that paths with spaces stay one argument. It returns the third
     * whitespace-separated token of the first line whose trimmed text starts with the value name
     * and has at least three tokens, as in the sample, where parts[2] is the GUID.
     */
    private Optional<String> queryRegistry(ATTRIBUTES attribute, String registryKey, String registryValueName) {
        WindowsCommandDescriptor descriptor = new WindowsCommandDescriptor();
        descriptor.setCommand("cmd.exe");
        descriptor.setAttribute(attribute.code);

        // e.g. reg query \"HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Cryptography\" /v MachineGuid
        List<String> params = new ArrayList<>();
        params.add("/c");
        params.add("reg");
        params.add("query");
        params.add(registryKey);
        params.add("/v");
        params.add(registryValueName);
        descriptor.setParameters(params);

        List<String> output = new ArrayList<>();
        if (commandExecutor.apply(output, descriptor)) {
            // sample data
            // HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft\Cryptography
            // MachineGuid REG_SZ 00000000-0000-0000-0000-000000000000
            // End of search: 1 match(es) found
            for (String line : output) {
                if (line.trim().startsWith(registryValueName)) {
                    String[] parts = line.trim().split("\\s+");
                    if (parts.length >= 3) {
                        return Optional.of(parts[2]);
                    } else {
                        // A matching line with fewer than three tokens is only logged, and the
                        // scan goes on to later lines.
                        logger.debug("[attribute=%s] could not parse line: %s", attribute.name(), line);
                    }
                }
            }
        }
        // Reached when the command fails or no line yields a value.
        return Optional.empty();
    }
}
