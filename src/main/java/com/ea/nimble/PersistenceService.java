/*
 * Caches one Persistence per storage kind and component id, so every caller asking for the same
 * pair shares one in-memory map. The first request for a pair builds the file path and key seed
 * from the application context, so ApplicationEnvironment must be registered by then.
 */
package com.ea.nimble;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands each component its Persistence for a storage kind, one per component id and kind.
 */
public class PersistenceService extends Component
{
    public static final String COMPONENT_ID = "com.ea.nimble.persistence";

    private final Map<String, Persistence> m_persistences = new HashMap<String, Persistence>();

    private static void initialize()
    {
        Base.registerComponent(new PersistenceService(), COMPONENT_ID);
    }

    public static PersistenceService getComponent()
    {
        return (PersistenceService) Base.getComponent(COMPONENT_ID);
    }

    private PersistenceService()
    {
    }

    public static Persistence getPersistenceForNimbleComponent(String componentId, Persistence.Storage storage)
    {
        Map<String, Persistence> persistences = getComponent().m_persistences;
        // Locking the map makes the lookup and the insert one step, so two threads asking for the
        // same pair get the same object.
        synchronized (persistences)
        {
            // The enum name prefixes the id, as in "CACHE/x", so one component may hold one
            // DOCUMENT instance and one CACHE instance.
            String name = storage + "/" + componentId;
            Persistence persistence = persistences.get(name);
            if (persistence == null)
            {
                Context context = ApplicationEnvironment.getComponent().getApplicationContext();
                File directory = storage == Persistence.Storage.DOCUMENT ? context.getFilesDir() : context.getCacheDir();
                // Both kinds use the file name nimble_<id> and differ only by directory. The key
                // seed leaves out the kind, so both kinds share one key.
                persistence = new Persistence(new File(directory, "nimble_" + componentId), context.getPackageName() + "/" + componentId);
                persistences.put(name, persistence);
            }
            return persistence;
        }
    }
}
