/*
 * Builds, once a process, a chain from Component through Outer and Storage to a CacheCleaner over
 * the context's cache folder, and hands it out from the synchronized get, so concurrent first
 * calls still create a single instance.
 */
package app.media.core;

import android.content.Context;

import app.media.cache.disk.CacheCleaner;

/**
 * Holds the app's media components, one set a process.
 */
public class AppContainer {

    private static AppContainer instance;

    public final Component component;

    private AppContainer(Context context) {
        component = new Component(new Outer(new Storage(new CacheCleaner(context.getCacheDir()))));
    }

    public static synchronized AppContainer get(Context context) {
        if (instance == null) {
            // The instance lives as long as the process, so it keeps the application context
            // rather than the caller's, which may be an activity.
            instance = new AppContainer(context.getApplicationContext());
        }
        return instance;
    }

    public static class Component {
        public final Outer outer;

        Component(Outer outer) {
            this.outer = outer;
        }
    }

    public static class Outer {
        public final Storage storage;

        Outer(Storage storage) {
            this.storage = storage;
        }
    }

    public static class Storage {
        public final CacheCleaner cleaner;

        Storage(CacheCleaner cleaner) {
            this.cleaner = cleaner;
        }
    }
}
