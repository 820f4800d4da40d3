/*
 * Every call builds a fresh Gson whose instance creator returns the given object, so reading
 * writes into that object instead of making a new one. read and write target one file under the
 * config folder, and fill does the same from a JSON tree already in memory. Failures are logged,
 * never thrown.
 */
package app.dalretor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonElement;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * A settings object kept in {@code <config>/dalretor/<name>} as the plain Gson form of its public fields (the settings
 * backup reads the files back by field name). Reading fills the object in place, so keys missing from the file keep
 * their values.
 */
public final class PrefsFile {
    private PrefsFile() {
    }

    private static Path file(String name) {
        return FabricLoader.getInstance().getConfigDir().resolve("dalretor").resolve(name);
    }

    /**
     * The creator always hands back target, so fields absent from the JSON keep their current
     * values; serializeNulls makes write emit null fields as explicit nulls, and reading such a
     * null sets the field to null.
     */
    private static <T> Gson gson(T target) {
        return new GsonBuilder().setPrettyPrinting().serializeNulls()
                .registerTypeAdapter(target.getClass(), (InstanceCreator<T>) type -> target).create();
    }

    /** Fills the target from its JSON form. */
    public static void fill(Object target, JsonElement json) {
        // The returned object is target itself, so the result is not needed.
        gson(target).fromJson(json, target.getClass());
    }

    public static void read(Object target, String name) {
        try {
            // A missing file is not an error and leaves every field as it was.
            if (Files.exists(file(name))) gson(target).fromJson(Files.readString(file(name)), target.getClass());
        } catch (Exception e) {
            DalreTorMod.LOGGER.warn("{} could not be read: {}", name, e.toString());
        }
    }

    public static void write(Object target, String name) {
        try {
            Files.createDirectories(file(name).getParent());
            // Each write replaces the whole file with the pretty-printed form of all public
            // fields.
            Files.writeString(file(name), gson(target).toJson(target));
        } catch (Exception e) {
            DalreTorMod.LOGGER.warn("{} could not be saved: {}", name, e.toString());
        }
    }
}
