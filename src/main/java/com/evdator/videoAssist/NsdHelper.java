/*
 * Advertises this device over DNS-SD with "group" and "user" attributes and discovers peers of the
 * same service type, keeping one cached host per user. The cached list is stored as a JSON array
 * under the "services" preference: the constructor loads it, and resolved peers in the same group
 * pass through updateCache, which saves the list again when a user is new or its host changed. The
 * static lookups read that same preference to map a host to a user or a user to a host, and
 * predictFilename turns a user into a stream address or a local media path. close stops
 * registration and discovery and drops both the manager and the list, after which start calls do
 * nothing and getServices returns null.
 */
package com.evdator.videoAssist;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NsdHelper implements Serializable {

    private final static String TAG = "NsdHelper";
    private final static boolean VERBOSE = false;

    private final Context context;

    private NsdManager nsdManager;

    private NsdManager.DiscoveryListener discoveryListener;
    private NsdManager.RegistrationListener registrationListener;

    private final String serviceType;
    private final String serviceName;
    private final int servicePort;
    private final String groupName;
    private final String userName;

    /**
     * Shared between the resolve callback, which adds and updates entries, and callers of
     * getServices, who get this same instance; the synchronized wrapper guards single calls, not
     * iteration.
     */
    private List<Service> services = Collections.synchronizedList(new ArrayList<Service>());

    /**
     * The persisted list is loaded before the manager is fetched, so getServices shows earlier
     * sightings before any discovery runs; every later method checks nsdManager for null before
     * using it.
     */
    public NsdHelper(Context context, final String serviceName, final String serviceType, final int servicePort, final String groupName, final String userName) {
        this.context = context;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
        this.servicePort = servicePort;
        this.groupName = groupName;
        this.userName = userName;
        readCache();
        nsdManager = (NsdManager)context.getSystemService(Context.NSD_SERVICE);
    }

    /**
     * Scans the persisted array in order and returns the user of the first entry whose host
     * matches exactly. It returns null when nothing is stored, nothing matches, or parsing fails,
     * because every exception is swallowed.
     */
    public static String getUser(final Context context, final String host) {
        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            final String services_str = prefs.getString("services", null);
            if (services_str != null) {
                final JSONArray services = new JSONArray(services_str);
                for (int i = 0; i < services.length(); ++i) {
                    final JSONObject service = services.getJSONObject(i);
                    // getString throws on an entry lacking "host" or "user", which ends the whole
                    // scan with null rather than skipping that entry.
                    if (service.getString("host").equals(host)) {
                        return service.getString("user");
                    }
                }
            }
        }
        catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Mirror of getUser: returns the host of the first stored entry whose user matches, or null on
     * no match or any parse error.
     */
    public static String getHost(final Context context, final String user) {
        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            final String services_str = prefs.getString("services", null);
            if (services_str != null) {
                final JSONArray services = new JSONArray(services_str);
                for (int i = 0; i < services.length(); ++i) {
                    final JSONObject service = services.getJSONObject(i);
                    if (service.getString("user").equals(user)) {
                        return service.getString("host");
                    }
                }
            }
        }  
        catch (Exception ignored) {
        }
        return null;
    }
    
    public static String predictFilename(final Context context,
                                         final String user) {
        final String host = getHost(context, user);
        if (host != null) {
            return "rtsp://" + host + ":1935";
        }
        // fall back to a local file
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String mp4 = prefs.getString("videoPath", "") + File.separator + user + ".mp4";
        final String m4a = prefs.getString("videoPath", "") + File.separator + user + ".m4a";
        if (Utils.exists(mp4)) {
            return mp4;
        }
        else if (Utils.exists(m4a)) {
            return m4a;
        }
        // When neither file exists, the mp4 path is still returned, so callers always get a
        // non-null name.
        return mp4;
    }

    private void initializeDiscoveryListener() {

        // A new listener replaces the field on every call, so a later stop acts only on the
        // listener handed to the most recent discovery start.
        discoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                if (nsdManager != null) {
                    // A substring test is used, so advertised names that carry extra text around
                    // serviceName are still resolved.
                    if (serviceInfo.getServiceName().contains(serviceName)) {
                        nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                            @Override
                            public void onServiceResolved(final NsdServiceInfo serviceInfo) {
                                try {
                                    // The name is checked again after resolution, and the port
                                    // must equal our own. Both TXT keys must be present before the
                                    // peer is accepted.
                                    if (serviceInfo.getServiceName().contains(serviceName) &&
                                        serviceInfo.getPort() == servicePort &&
                                        serviceInfo.getAttributes().containsKey("group") &&
                                        serviceInfo.getAttributes().containsKey("user")) {
                                        final String host = serviceInfo.getHost().getHostAddress();
                                        // A key present with no value yields null bytes, and new
                                        // String then throws; the catch below drops that peer
                                        // silently.
                                        final String group = new String(serviceInfo.getAttributes().get("group"), StandardCharsets.UTF_8);
                                        final String user = new String(serviceInfo.getAttributes().get("user"), StandardCharsets.UTF_8);
                                        if (group.equals(groupName)) {
                                            // The cast requires the context to be an Activity;
                                            // otherwise the ClassCastException is caught and the
                                            // peer is never cached.
                                            if (context != null && new Preferences(context).toastNsd()) {
                                                // This device's own advertisement is also resolved
                                                // and cached, only labelled "(self)" in the
                                                // snackbar.
                                                if (user.equals(userName)) {
                                                    UiThread.snackbar((Activity) context,  user + "@" + host + " (self)");
                                                }
                                                else {
                                                    UiThread.snackbar((Activity) context,  user + "@" + host);
                                                }
                                            }
                                            // The time is wall-clock milliseconds at resolution,
                                            // not the moment the service was first found.
                                            updateCache(new Service(user, host, System.currentTimeMillis()));
                                        }
                                    }
                                }
                                catch (Exception ignored) {
                                }
                            }

                            @Override
                            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                            }

                        });
                    }
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // the system no longer holds this listener, so stopping it would throw
                if (discoveryListener == this) discoveryListener = null;
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }
        };
    }

    private void initializeRegistrationListener() {
        // Recreated on each registerService call so that stopRegisteringServices unregisters the
        // listener last passed to the manager.
        registrationListener = new NsdManager.RegistrationListener() {
            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
            }

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // the system no longer holds this listener, so unregistering it would throw
                if (registrationListener == this) registrationListener = null;
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
            }
        };
    }

    /**
     * The group and user values go out as TXT attributes, which the resolve callback reads back
     * from peers.
     */
    public void registerService() {
        initializeRegistrationListener();
        final NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName(serviceName);
        serviceInfo.setServiceType(serviceType);
        serviceInfo.setPort(servicePort);
        serviceInfo.setAttribute("group", groupName);
        serviceInfo.setAttribute("user", userName);

        if (nsdManager != null) {
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
        }
    }

    public void discoverServices() {
        initializeDiscoveryListener();
        if (nsdManager != null) {
            nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        }
    }

    public List<Service> getServices() {
        return services;
    }

    /**
     * Same effect as discoverServices, except that no listener is built when there is no manager.
     */
    public void startDiscoveringServices() {
        if (nsdManager != null) {
            initializeDiscoveryListener();
            if (nsdManager != null) {
                nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
            }
        }
    }

    /**
     * The finally block clears the listener even if stopping throws. isDiscoveringServices then
     * reports false, and the next start builds a fresh listener.
     */
    public void stopDiscoveringServices() {
        if (nsdManager != null && discoveryListener != null) {
            try {
                nsdManager.stopServiceDiscovery(discoveryListener);
            }
            finally {
                discoveryListener = null;
            }
        }
    }

    /**
     * Reflects only whether a listener is held, from a start call until a stop or a start failure,
     * not whether the system reports discovery as running.
     */
    public boolean isDiscoveringServices() {
        return nsdManager != null && discoveryListener != null;
    }

    public void startRegisteringServices() {
        if (nsdManager != null) {
            registerService();
        }
    }

    public void stopRegisteringServices() {
        if (nsdManager != null && registrationListener != null) {
            try {
                nsdManager.unregisterService(registrationListener);
            }
            finally {
                registrationListener = null;
            }
        }
    }

    public boolean isRegisteringServices() {
        return nsdManager != null && registrationListener != null;
    }

    /**
     * Both stop calls run before the manager is nulled, because each returns early without a
     * manager. Clearing the list also empties it for anyone holding the result of getServices.
     */
    public void close() {
        if (nsdManager != null) {
            stopRegisteringServices();
            stopDiscoveringServices();
            nsdManager = null;
        }
        if (services != null) {
            services.clear();
            services = null;
        }
    }

    /**
     * Mutable cache entry; time holds milliseconds since the epoch.
     */
    public static class Service {
        private String user;
        private String host;
        private long time;
        
        public Service(final String user, final String host, final long time) {
            this.user = user;
            this.host = host;
            this.time = time;
        }

        public String getUser() {
            return this.user;
        }

        public void setUser(final String user) {
            this.user = user;
        }

        public String getHost() {
            return this.host;
        }

        public void setHost(final String host) {
            this.host = host;
        }
        
        public void setTime(final long time) {
            this.time = time;
        }
        
        public long getTime() {
            return this.time;
        }
    }

    /**
     * Entries are matched by user, not host. A changed host updates host and time and is saved at
     * once. A same-host sighting refreshes the time only in memory, so the stored time reflects
     * the first sighting or the latest host change. For example, "cam2" moving from .7 to .9
     * saves, while a repeat at .9 does not.
     */
    private void updateCache(final Service service) {
        for (final Service s : services) {
            if (s.getUser().equals(service.getUser())) {
                if (!s.getHost().equals(service.host)) {
                    s.setHost(service.host);
                    s.setTime(service.time);
                    saveCache();
                }
                else {
                    s.setTime(service.time);
                }
                return;
            }
        }
        services.add(service);
        saveCache();
    }
    
    /**
     * Rewrites the whole array from memory on each call and applies it asynchronously; a JSON
     * error leaves the stored value unchanged.
     */
    private void saveCache() {
        try {
            final SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            final JSONArray js = new JSONArray();
            for (final Service service : services) {
                final JSONObject jo = new JSONObject();
                jo.put("user", service.getUser());
                jo.put("host", service.getHost());
                jo.put("time", service.getTime());
                js.put(jo);
            }
            prefsEditor.putString("services", js.toString()).apply();
        }
        catch (Exception ignored) {
        }
    }
    
    /**
     * Entries are appended in stored order; if one entry is malformed, those read before it stay
     * loaded and the rest are skipped.
     */
    private void readCache() {
        try {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            final String services_str = prefs.getString("services", null);
            if (services_str != null) {
                final JSONArray js = new JSONArray(services_str);
                for (int i = 0; i < js.length(); ++i) {
                    final JSONObject jo = js.getJSONObject(i);
                    services.add(new Service(jo.getString("user"), jo.getString("host"), jo.getLong("time")));
                }
            }
        }
        catch (Exception ignored) {
        }
    }
}
