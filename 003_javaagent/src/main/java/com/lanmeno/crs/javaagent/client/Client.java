package com.lanmeno.crs.javaagent.client;

/**
 * The agent's client of the cloud.
 */
public class Client {

    /**
     * The client properties, by their keys in the client properties.
     */
    public enum ClientProp {
        API_URL("api.url", true),
        API_MAILBOX("api.mailbox", true),
        CONNECTION_MANAGER("connectionManager", false),
        VM_SHUTDOWN_DELAY("vmShutdownDelay", true),
        APP_ENV_TAG("appEnvTag", false);

        private final String value;
        private final boolean mandatory;

        ClientProp(String value, boolean mandatory) {
            this.value = value;
            this.mandatory = mandatory;
        }

        public String value() {
            return value;
        }

        public boolean isMandatory() {
            return mandatory;
        }
    }
}
