/*
 * Builds and owns the agent's cloud client. The constructor sets up the sensitive-data filters and
 * a connection manager from ConnectionManagerFactory. It then creates an event service and an
 * upload service, which share that connection manager and the reference factory. Last it creates a
 * PostVmData consumer built on this client. The lifecycle runs in a set order: startup starts both
 * services before the connection manager authenticates, and shutdown stops the services before the
 * connection manager, all with one deadline. The VM-shutdown deadline is static, so every Client
 * instance and any other caller sees the same value.
 */
package com.lanmeno.crs.javaagent.client;

import com.lanmeno.crs.javaagent.client.eventconsumer.PostVmData;
import com.lanmeno.crs.javaagent.client.eventconsumer.VmEventConsumer;
import com.lanmeno.crs.javaagent.client.safeguards.ReferenceFactory;
import com.lanmeno.crs.javaagent.client.service.EventService;
import com.lanmeno.crs.javaagent.client.service.UploadService;
import com.lanmeno.crs.javaagent.datafilter.SensitiveDataFilterFactory;

import java.io.IOException;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The agent's client of the cloud: its connection manager and the services that send events and
 * artifacts through it, and the consumer the agent's parts post to.
 */
public class Client {

    /**
     * The client properties, by their keys in the client properties.
     */
    public enum ClientProp {
        /**
         * The second argument is the mandatory flag: api.url, api.mailbox and vmShutdownDelay are
         * marked mandatory, connectionManager and appEnvTag are not.
         */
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

    /**
     * Told when the client is authenticated and when sending to the cloud fails.
     */
    public interface ClientListener {
        void authenticated();

        void syncFailed(Result<String[]> reason);
    }

    /**
     * Static and volatile, so a deadline set by one thread is seen by all threads and all clients;
     * null means no shutdown has been initiated.
     */
    private static volatile Utils.Deadline vmShutdownDeadline;

    private final ReferenceFactory referenceFactory;
    private final Predicate<String> envFilter;
    private final Predicate<String> sysPropsFilter;
    private final InterfaceConnectionManager connectionManager;
    private final EventService eventService;
    private final UploadService uploadService;
    private final VmEventConsumer vmEventConsumer;

    /**
     * The props map is read by key and cast to String for APP_ENV_TAG, so that value may be null,
     * since appEnvTag is not mandatory.
     */
    public Client(Map<ClientProp, Object> props, ClientListener listener, ReferenceFactory referenceFactory) {
        this.referenceFactory = referenceFactory;
        // Runs first, ahead of the services, because ConnectionManager reads the batch prefix and
        // suffix through InventoryInjectionHelper.getInstance when it sends event batches.
        InventoryInjectionHelper.init((String) props.get(ClientProp.APP_ENV_TAG));
        SensitiveDataFilterFactory filters = new SensitiveDataFilterFactory();
        this.envFilter = filters.createEnvironmentFilter();
        this.sysPropsFilter = filters.createSystemPropertyFilter();
        // The anonymous ConnectionListener only forwards both callbacks to the given
        // ClientListener. The factory also receives this client before its remaining final fields
        // are set.
        this.connectionManager = ConnectionManagerFactory.create(props, this, new InterfaceConnectionManager.ConnectionListener() {
            @Override
            public void authenticated() {
                listener.authenticated();
            }

            @Override
            public void syncFailed(Result<String[]> result) {
                listener.syncFailed(result);
            }
        });
        // EventService gets the ClientListener directly, so the listener can be called both
        // through the connection manager's adapter and by EventService itself.
        this.eventService = new EventService(connectionManager, referenceFactory, listener);
        this.uploadService = new UploadService(connectionManager, referenceFactory);
        // Created last, so the client passed in already has every other final field assigned.
        this.vmEventConsumer = new PostVmData(this);
    }

    /**
     * With the ConnectionManager shown, this is null until authentication has stored the VM's id.
     */
    public String getVmId() {
        return connectionManager.getVmId();
    }

    /**
     * Lets the services send what they hold.
     */
    public void connectionEstablished() {
        eventService.connectionEstablished();
        uploadService.connectionEstablished();
    }

    /**
     * Starts the services and authenticates with the cloud.
     */
    public void startup(Map<String, Object> redundancyControl) throws IOException {
        // The services start before authentication, so they are already running when the
        // ConnectionManager's start ends with the authenticated callback. If start throws, the
        // services are left started.
        eventService.start();
        uploadService.start();
        connectionManager.start(redundancyControl);
    }

    /**
     * Sends what is left within the deadline and stops.
     */
    public void shutdown(Utils.Deadline deadline) {
        // The connection manager is stopped last, after both services have had the deadline to
        // send through it.
        eventService.stop(deadline);
        uploadService.stop(deadline);
        connectionManager.stop(deadline);
    }

    /**
     * Stops at once, dropping what is not sent.
     */
    public void cancel() {
        // Only the two services are terminated; the connection manager's stop is not called.
        eventService.terminate();
        uploadService.terminate();
    }

    public VmEventConsumer getVmEventConsumer() {
        return vmEventConsumer;
    }

    public Predicate<String> getEnvFilter() {
        return envFilter;
    }

    public Predicate<String> getSysPropsFilter() {
        return sysPropsFilter;
    }

    public ReferenceFactory getReferenceFactory() {
        return referenceFactory;
    }

    public InterfaceConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public EventService getEventService() {
        return eventService;
    }

    public UploadService getUploadService() {
        return uploadService;
    }

    /**
     * True as soon as any non-null deadline is set; setting null makes it false again.
     */
    public static boolean isVMShutdownInitiated() {
        return vmShutdownDeadline != null;
    }

    public static void setVMShutdownInitiated(Utils.Deadline deadline) {
        vmShutdownDeadline = deadline;
    }

    /**
     * Null until the VM's shutdown is initiated.
     */
    public static Utils.Deadline getVMShutdownDeadline() {
        return vmShutdownDeadline;
    }
}
