// Stand-in for the IDE's application: services with persisted state, pooled threads, read actions.
package com.intellij.openapi.application;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.diagnostic.Logger;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Application {
    private static final Logger LOG = Logger.getInstance(Application.class);

    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "pooled");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<Class<?>, Class<?>> serviceClasses = new HashMap<>();

    private final Map<Class<?>, Object> services = new LinkedHashMap<>();

    public Future<?> executeOnPooledThread(Runnable action) {
        return pool.submit(() -> {
            try {
                action.run();
            } catch (RuntimeException | Error e) {
                e.printStackTrace();
                throw e;
            }
        });
    }

    /**
     * Runs the action directly on the calling thread, without the read lock that the IDE's
     * application takes.
     */
    public void runReadAction(Runnable action) {
        action.run();
    }

    public synchronized void registerService(Class<?> serviceClass, Class<?> implementationClass) {
        serviceClasses.put(serviceClass, implementationClass);
    }

    /**
     * Creates the service on first request and loads its saved state, if it has one.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getService(Class<T> serviceClass) {
        Object service = services.get(serviceClass);
        if (service == null) {
            try {
                // Any class with a no-argument constructor is created as a service, registered or
                // not; the IDE gives null for an unregistered class that is not a light service.
                service = serviceClasses.getOrDefault(serviceClass, serviceClass).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create service " + serviceClass.getName(), e);
            }
            File file = stateFile(service);
            if (file != null && file.isFile()) {
                // State is read here and written in saveSettings with java.beans XML encoding, not
                // with the IDE's state serializer, so files in the IDE's format do not load here.
                try (XMLDecoder decoder = new XMLDecoder(new FileInputStream(file))) {
                    ((PersistentStateComponent<Object>) service).loadState(decoder.readObject());
                } catch (IOException | RuntimeException e) {
                    LOG.warn("Cannot load " + file + ": " + e);
                }
            }
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Writes the state of every created state component whose saved form has changed.
     */
    public synchronized void saveSettings() {
        for (Object service : services.values()) {
            File file = stateFile(service);
            Object state = file == null ? null : ((PersistentStateComponent<?>) service).getState();
            if (state == null) {
                continue;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (XMLEncoder encoder = new XMLEncoder(out)) {
                encoder.writeObject(state);
            }
            try {
                if (!file.isFile() || !Arrays.equals(out.toByteArray(), Files.readAllBytes(file.toPath()))) {
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), out.toByteArray());
                }
            } catch (IOException e) {
                LOG.warn("Cannot save " + file + ": " + e);
            }
        }
    }

    private static File stateFile(Object service) {
        State state = service.getClass().getAnnotation(State.class);
        if (!(service instanceof PersistentStateComponent) || state == null || state.storages().length == 0) {
            return null;
        }
        return new File(PathManager.getOptionsPath(), state.storages()[0].value());
    }
}
