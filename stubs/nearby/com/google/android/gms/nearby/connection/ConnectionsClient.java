/* Stand-in for Google Play services (Nearby Connections), which no registry here serves: an in-process radio. */
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One radio on a medium shared by every radio of this process: a radio discovering a service finds every other radio
 * advertising it, links need both sides to accept, BYTES payloads go to linked endpoints, and both sides of a link are
 * told when it ends. There is no range: every advertiser is in reach. Callbacks arrive in order on one thread.
 */
public class ConnectionsClient {
    private static final Object LOCK = new Object();
    private static final List<ConnectionsClient> RADIOS = new ArrayList<>();
    private static int nextId = new Random().nextInt(0x10000);
    /**
     * Callbacks run on this daemon thread, not on the main thread as in Nearby Connections.
     */
    private static final ExecutorService AIR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "nearby-medium");
        t.setDaemon(true);
        return t;
    });

    private final String endpointId;
    private String advertisedName;
    private String advertisedService;
    private ConnectionLifecycleCallback advertiseCallback;
    private String discoveryService;
    private EndpointDiscoveryCallback discoveryCallback;
    private final Map<String, Link> links = new HashMap<>();

    private static final class Link {
        final ConnectionsClient a;
        final ConnectionsClient b;
        final ConnectionLifecycleCallback aCallback;
        final ConnectionLifecycleCallback bCallback;
        PayloadCallback aPayload;
        PayloadCallback bPayload;
        boolean connected;

        Link(ConnectionsClient a, ConnectionLifecycleCallback aCallback, ConnectionsClient b, ConnectionLifecycleCallback bCallback) {
            this.a = a; this.aCallback = aCallback; this.b = b; this.bCallback = bCallback;
        }

        ConnectionsClient other(ConnectionsClient me) { return me == a ? b : a; }
    }

    public ConnectionsClient() {
        synchronized (LOCK) {
            endpointId = String.format("%04X", nextId++ & 0xFFFF);
        }
    }

    private static Task<Void> ok() { return Task.done(null, null); }

    private static Task<Void> fail(int code) { return Task.done(null, new ApiException(new Status(code))); }

    private static void air(Runnable r) { AIR.execute(r); }

    private ConnectionsClient find(String id) {
        for (ConnectionsClient r : RADIOS) if (r != this && r.endpointId.equals(id)) return r;
        return null;
    }

    private void joinOrLeave() {
        boolean active = advertisedService != null || discoveryService != null || !links.isEmpty();
        if (active && !RADIOS.contains(this)) RADIOS.add(this);
        if (!active) RADIOS.remove(this);
    }

    /**
     * A second call while advertising replaces the name, service and callback and succeeds,
     * whereas Nearby Connections fails with STATUS_ALREADY_ADVERTISING. The options and their
     * strategy are ignored.
     */
    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback, AdvertisingOptions options) {
        synchronized (LOCK) {
            advertisedName = name; advertisedService = serviceId; advertiseCallback = callback;
            joinOrLeave();
            for (ConnectionsClient r : RADIOS) {
                if (r == this || !serviceId.equals(r.discoveryService)) continue;
                EndpointDiscoveryCallback cb = r.discoveryCallback;
                DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(serviceId, name);
                air(() -> cb.onEndpointFound(endpointId, info));
            }
        }
        return ok();
    }

    public void stopAdvertising() {
        synchronized (LOCK) {
            if (advertisedService == null) return;
            for (ConnectionsClient r : RADIOS) {
                if (r == this || !advertisedService.equals(r.discoveryService)) continue;
                EndpointDiscoveryCallback cb = r.discoveryCallback;
                air(() -> cb.onEndpointLost(endpointId));
            }
            advertisedService = null; advertisedName = null; advertiseCallback = null;
            joinOrLeave();
        }
    }

    /**
     * A repeat call replaces the discovery and succeeds, whereas Nearby Connections fails with
     * STATUS_ALREADY_DISCOVERING. The options are ignored.
     */
    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        synchronized (LOCK) {
            discoveryService = serviceId; discoveryCallback = callback;
            joinOrLeave();
            for (ConnectionsClient r : RADIOS) {
                if (r == this || !serviceId.equals(r.advertisedService)) continue;
                String id = r.endpointId;
                DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(serviceId, r.advertisedName);
                air(() -> callback.onEndpointFound(id, info));
            }
        }
        return ok();
    }

    public void stopDiscovery() {
        synchronized (LOCK) {
            discoveryService = null; discoveryCallback = null;
            joinOrLeave();
        }
    }

    /** Asks an advertiser for a link; both sides then get onConnectionInitiated and must accept. */
    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        synchronized (LOCK) {
            ConnectionsClient remote = find(endpointId);
            if (remote == null || remote.advertisedService == null) return fail(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
            if (links.containsKey(endpointId) || remote.links.containsKey(this.endpointId))
                return fail(ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT);
            Link link = new Link(this, callback, remote, remote.advertiseCallback);
            links.put(endpointId, link);
            remote.links.put(this.endpointId, link);
            joinOrLeave();
            ConnectionInfo toMe = new ConnectionInfo(remote.advertisedName);
            ConnectionInfo toRemote = new ConnectionInfo(name);
            air(() -> link.aCallback.onConnectionInitiated(endpointId, toMe));
            air(() -> link.bCallback.onConnectionInitiated(this.endpointId, toRemote));
        }
        return ok();
    }

    public Task<Void> acceptConnection(String endpointId, PayloadCallback payloadCallback) {
        synchronized (LOCK) {
            Link link = links.get(endpointId);
            if (link == null || link.connected) return fail(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
            if (this == link.a) link.aPayload = payloadCallback; else link.bPayload = payloadCallback;
            if (link.aPayload != null && link.bPayload != null) {
                link.connected = true;
                ConnectionResolution okay = new ConnectionResolution(new Status(ConnectionsStatusCodes.STATUS_OK));
                air(() -> link.aCallback.onConnectionResult(link.b.endpointId, okay));
                air(() -> link.bCallback.onConnectionResult(link.a.endpointId, okay));
            }
        }
        return ok();
    }

    public Task<Void> rejectConnection(String endpointId) {
        synchronized (LOCK) {
            Link link = unlink(endpointId);
            if (link == null) return fail(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
            ConnectionResolution no = new ConnectionResolution(new Status(ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED));
            air(() -> link.aCallback.onConnectionResult(link.b.endpointId, no));
            air(() -> link.bCallback.onConnectionResult(link.a.endpointId, no));
        }
        return ok();
    }

    public Task<Void> sendPayload(String endpointId, Payload payload) {
        synchronized (LOCK) {
            Link link = links.get(endpointId);
            if (link == null || !link.connected) return fail(ConnectionsStatusCodes.STATUS_ENDPOINT_UNKNOWN);
            PayloadCallback receiver = this == link.a ? link.bPayload : link.aPayload;
            String from = this.endpointId;
            air(() -> receiver.onPayloadReceived(from, payload));
        }
        return ok();
    }

    /** Ends a link; both sides get onDisconnected. */
    public void disconnectFromEndpoint(String endpointId) {
        synchronized (LOCK) {
            Link link = unlink(endpointId);
            if (link == null) return;
            if (link.connected) {
                air(() -> link.aCallback.onDisconnected(link.b.endpointId));
                air(() -> link.bCallback.onDisconnected(link.a.endpointId));
            } else {
                ConnectionResolution no = new ConnectionResolution(new Status(ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED));
                air(() -> link.aCallback.onConnectionResult(link.b.endpointId, no));
                air(() -> link.bCallback.onConnectionResult(link.a.endpointId, no));
            }
        }
    }

    /**
     * Only the links end here and advertising and discovery keep running, whereas Nearby
     * Connections' stopAllEndpoints also stops both.
     */
    public void stopAllEndpoints() {
        synchronized (LOCK) {
            for (String id : new ArrayList<>(links.keySet())) disconnectFromEndpoint(id);
        }
    }

    private Link unlink(String endpointId) {
        Link link = links.remove(endpointId);
        if (link == null) return null;
        ConnectionsClient other = link.other(this);
        other.links.remove(this.endpointId);
        other.joinOrLeave();
        joinOrLeave();
        return link;
    }
}
