package com.startapp.networkTest;

import android.content.Context;

import com.startapp.networkTest.components.Component;

import java.security.PublicKey;

/**
 * This class is the representation of the network basic module.
 * In order to use the module it should be initialized first with
 * both application context and configuration.
 */
public final class NetworkManager {
    /**
     * A singleton instance of the {@link NetworkManager} class
     */
    private static NetworkManager instance;

    /**
     * A {@link PublicKey}; it is always <code>null</code> after initialization.
     */
    private PublicKey publicKey;
    /**
     * A {@link Component} instance created on initialization
     */
    private Component component;
    /**
     * An application context
     */
    private Context context;
    /**
     * A {@link Config} instance taken from the parsed configuration
     */
    private Config config;

    /**
     * An instance of {@link NetworkHelper}
     */
    private NetworkHelper helper;

    /**
     * A private constructor
     *
     * @param context an application context
     */
    private NetworkManager(Context context) {
        this.context = context;
    }

    /**
     * Initializing the basic module of the SDK
     *
     * @param context an application context
     * @param config  a byte array of the configuration
     */
    public static void init(Context context, byte[] config) {
        // Both null checks run before the already-initialized check, so null arguments throw even
        // on a repeated call.
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }

        // A repeated call returns here and ignores the new context and configuration; the first
        // successful call wins.
        if (instance != null) {
            return;
        }

        ConfigLoader configLoader;
        try {
            // Parsing comes before the instance is assigned, so a failed parse leaves the module
            // uninitialized and init may be called again.
            configLoader = ConfigLoader.parse(config);
        } catch (Exception e) {
            // Any parse failure, whatever its type, surfaces as this one exception.
            throw new IllegalArgumentException("configuration is invalid");
        }

        instance = new NetworkManager(context);
        instance.publicKey = null;
        instance.config = configLoader.config;
        instance.component = new Component();
        instance.helper = new NetworkHelper(instance.context);
    }

    public static boolean isInitialized() {
        return (instance != null);
    }

    /**
     * Returns the public key
     *
     * @return A {@link PublicKey} object.
     */
    public static PublicKey getPublicKey() {
        // Valid only after init; before it the instance is null and this throws
        // NullPointerException.
        return instance.publicKey;
    }

    /**
     * Returns a {@link Component} instance
     *
     * @return A {@link Component} instance
     */
    public synchronized static Component getComponent() {
        return instance.component;
    }

    public static NetworkHelper getHelper() {
        return instance.helper;
    }

    public static Config getConfig() {
        return instance.config;
    }
}
