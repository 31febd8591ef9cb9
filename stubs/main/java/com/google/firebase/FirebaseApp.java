// Stand-in for Firebase's com.google.firebase.FirebaseApp (no registry serves Firebase): named
// app instances that hand out their components (here FirebaseMessaging).
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    private static final Map<String, FirebaseApp> INSTANCES = new HashMap<>();

    private final Context applicationContext;
    private final Map<Class<?>, Object> components = new HashMap<>();

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static FirebaseApp getInstance(String name) {
        synchronized (INSTANCES) {
            FirebaseApp app = INSTANCES.get(name);
            if (app == null) {
                throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
            }
            return app;
        }
    }

    /**
     * The options argument is dropped here, unlike Firebase, which keeps the options on the app
     * and returns them from getOptions().
     */
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        synchronized (INSTANCES) {
            if (INSTANCES.containsKey(name)) {
                throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
            }
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            FirebaseApp app = new FirebaseApp(appContext);
            INSTANCES.put(name, app);
            return app;
        }
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /** A component is built once per app through its constructor taking the FirebaseApp. */
    public synchronized <T> T get(Class<T> type) {
        Object component = components.get(type);
        if (component == null) {
            try {
                // Components come from reflection here, unlike Firebase, which builds them through
                // its component registrars.
                java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor(FirebaseApp.class);
                constructor.setAccessible(true);
                component = constructor.newInstance(this);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("no component " + type.getName(), e);
            }
            components.put(type, component);
        }
        return type.cast(component);
    }
}
