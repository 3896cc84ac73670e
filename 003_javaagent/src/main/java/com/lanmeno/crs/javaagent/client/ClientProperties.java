/*
 * Completes and checks the property map the Client is built from. The constructor adds the
 * connection manager, shutdown delay and app environment tag, and defaults the mailbox. It then
 * either finds the API endpoint through a DNS lookup or checks and trims the configured URL.
 * validate is called afterwards to make sure every mandatory property has a value.
 */
package com.lanmeno.crs.javaagent.client;

import com.lanmeno.crs.javaagent.client.util.DnsDetect;
import com.lanmeno.crs.javaagent.util.logging.Logger;

import java.io.IOException;
import java.util.Map;

public class ClientProperties {

    private static final String DEFAULT_API_MAILBOX = "default";

    private final Map<Client.ClientProp, Object> properties;

    public ClientProperties(final Map<Client.ClientProp, Object> clientProps, long delayTermination, String appEnvTag) throws CRSException {
        // The caller's map is used as-is, so every put below also shows up in the map the caller
        // passed in.
        properties = clientProps;
        properties.put(Client.ClientProp.CONNECTION_MANAGER, Options.connectionManager.get());
        properties.put(Client.ClientProp.VM_SHUTDOWN_DELAY, delayTermination);
        properties.put(Client.ClientProp.APP_ENV_TAG, appEnvTag);
        // Only fills in the mailbox when none was configured.
        if (properties.get(Client.ClientProp.API_MAILBOX) == null) {
            properties.put(Client.ClientProp.API_MAILBOX, DEFAULT_API_MAILBOX);
        }
        boolean hasEndpointConfig = properties.get(Client.ClientProp.API_URL) != null;

        if (!hasEndpointConfig) {
            try {
                // With no API URL configured, the endpoint comes from DNS, using the stackRecordId
                // option to build the record name.
                DnsDetect detector = new DnsDetect(Options.stackRecordId.get());
                Logger.getLogger(ConnectionManager.class).info("querying DNS record%s",
                        detector.getRecordNamePostfix().length() > 0 ? (" (postfix " + detector.getRecordNamePostfix() + ")") : "");
                String endpoint = detector.queryEndpoint();
                if (endpoint != null) {
                    properties.put(Client.ClientProp.API_URL, "https://" + endpoint);
                } else {
                    // No endpoint found and none configured is fatal to startup.
                    throw new CRSException(-1);
                }
            } catch (IOException ex) {
                throw new CRSException(-1, "DNS query error and not enough configuration supplied", ex);
            }
        } else {
            String apiUrl = (String) properties.get(Client.ClientProp.API_URL);
            // Only https URLs are accepted.
            if (!apiUrl.startsWith("https://")) {
                throw new CRSException(-6);
            }
            if (apiUrl.endsWith("/")) {
                properties.put(Client.ClientProp.API_URL, removeTrailingSlashes(apiUrl));
            }
        }
    }

    /**
     * Runs after the constructor so the values it filled in and defaulted count toward the
     * mandatory check.
     */
    public void validate() {
        for (Client.ClientProp p : Client.ClientProp.values()) {
            if (p.isMandatory() && properties.get(p) == null) {
                throw new IllegalArgumentException(
                        "Invalid CRS properties file: missing value for " + p.value());
            }
        }
    }

    private String removeTrailingSlashes(String apiUrl) {
        for (int i = apiUrl.length() - 1; i >= 0; i--) {
            if (apiUrl.charAt(i) != '/') {
                return apiUrl.substring(0, i + 1);
            }
        }
        return apiUrl;
    }

    public Map<Client.ClientProp, Object> getProperties() {
        return properties;
    }

}
