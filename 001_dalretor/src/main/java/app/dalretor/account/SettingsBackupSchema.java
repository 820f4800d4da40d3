/*
 * Defines and checks the settings backup document: a "version" of 1 plus any of five group
 * objects. Allowed field names come from reflection on the live settings object that
 * SettingsBackupRuntime.target returns for each group. A new public, non-final, non-transient
 * field therefore becomes portable without changes here. validate() rejects anything that does not
 * fit, and count() sizes a valid document.
 */
package app.dalretor.account;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The portable settings of a private settings backup (version 1): the public settings fields of the UI, payment and
 * auction prefs, the feature switches, and the live rules. Credentials and what the features group holds stay out.
 */
public final class SettingsBackupSchema {
    private static final Gson GSON = new Gson();
    /**
     * This is also the order that count() walks.
     */
    private static final List<String> GROUPS = List.of("ui", "payments", "auction", "features", "live");
    /** Not portable: provider credentials, and the feature map that the features group carries. */
    private static final Set<String> EXCLUDED = Set.of("discordWebhookUrl", "botIngestUrl", "botIngestSecret", "localFeatures");

    private SettingsBackupSchema() {
    }

    public static Iterable<String> groups() {
        return GROUPS;
    }

    private static Class<?> type(String group) {
        // The class of the runtime object is used, not a declared type, so the fields match the
        // object actually being backed up.
        return SettingsBackupRuntime.target(group).getClass();
    }

    /** The public, saved fields of the group's settings object; for "features" its boolean switches. */
    public static List<String> fields(String group) {
        List<String> names = new ArrayList<>();
        // getFields returns public fields only, including inherited ones.
        for (Field field : type(group).getFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || Modifier.isTransient(modifiers)
                    || EXCLUDED.contains(field.getName())) continue;
            // In the features group, fields that are not booleans are dropped without an error.
            if (!group.equals("features") || field.getType() == boolean.class) names.add(field.getName());
        }
        return names;
    }

    /** Returns the document when it is a version 1 backup whose every value fits its field; throws otherwise. */
    public static JsonObject validate(JsonObject document) {
        try {
            // getAsDouble accepts both 1 and 1.0. A missing version throws and is reported as
            // unsupported by the catch below.
            if (document.get("version").getAsDouble() != 1)
                throw new IllegalArgumentException("version");
            for (Map.Entry<String, JsonElement> group : document.entrySet()) {
                if (group.getKey().equals("version")) continue;
                // Any group may be absent, but an unknown group rejects the whole document.
                if (!GROUPS.contains(group.getKey())) throw new IllegalArgumentException(group.getKey());
                JsonObject values = group.getValue().getAsJsonObject();
                if (group.getKey().equals("live")) {
                    // live must hold exactly one key, "policy", whose value is an object. The
                    // contents of the policy are not checked here.
                    if (values.size() != 1 || !values.get("policy").isJsonObject()) throw new IllegalArgumentException("live");
                    continue;
                }
                List<String> known = fields(group.getKey());
                for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
                    if (!known.contains(entry.getKey())) throw new IllegalArgumentException(entry.getKey());
                    Field field = type(group.getKey()).getField(entry.getKey());
                    // A null is refused for primitive fields.
                    if (entry.getValue().isJsonNull() && field.getType().isPrimitive()) throw new IllegalArgumentException(entry.getKey());
                    // The value is parsed only to prove that it fits the field's generic type and
                    // is then discarded. For example, "abc" for an int field throws here.
                    Object value = GSON.fromJson(entry.getValue(), field.getGenericType());
                    // Lists containing null elements are refused.
                    if (value instanceof Iterable<?> items) for (Object item : items) if (item == null) throw new IllegalArgumentException(entry.getKey());
                }
            }
            return document;
        } catch (RuntimeException | ReflectiveOperationException invalid) {
            // The message ends with the offending key or group, and the cause is kept.
            throw new IllegalArgumentException("Backup format is unsupported: " + invalid.getMessage(), invalid);
        }
    }

    /** The number of portable settings in a document; the live rules count as one. */
    public static int count(JsonObject document) {
        int count = 0;
        for (String group : GROUPS)
            if (document.has(group)) count += group.equals("live") ? 1 : document.getAsJsonObject(group).size();
        return count;
    }
}
