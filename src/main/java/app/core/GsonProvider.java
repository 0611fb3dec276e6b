/*
 * Holds one shared Gson instance, created when the class loads.
 */
package app.core;

import com.google.gson.Gson;

/**
 * Gson provider
 */
public final class GsonProvider {
    public static Gson GSON = new Gson();
}
