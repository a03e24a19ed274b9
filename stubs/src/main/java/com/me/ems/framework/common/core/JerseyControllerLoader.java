// Stand-in for the host: keeps the REST controller classes modules hand in, per API provider, for the launcher to serve; written from the module's calls.
package com.me.ems.framework.common.core;

import com.me.dc.common.core.DCProvider;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class JerseyControllerLoader {
    private static final JerseyControllerLoader INSTANCE = new JerseyControllerLoader();
    private final Map<DCProvider, Set<Class<?>>> controllers = new EnumMap<>(DCProvider.class);

    public static JerseyControllerLoader getInstance() {
        return INSTANCE;
    }

    /** Adds the classes the supplier gives to those served under the provider. */
    public synchronized void addControllerClasses(DCProvider provider, Supplier<Set<Class<?>>> controllerClasses) {
        controllers.computeIfAbsent(provider, p -> new LinkedHashSet<>()).addAll(controllerClasses.get());
    }

    /** The classes handed in for the provider so far (the launcher registers them with Jersey). */
    public synchronized Set<Class<?>> getControllerClasses(DCProvider provider) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(controllers.getOrDefault(provider, Collections.emptySet())));
    }
}
