/*
 * Captures the portable settings groups into one versioned JSON object and restores such an object
 * into the live settings singletons. capture reads each schema group's listed public fields by
 * reflection, except the live group, which stores the rules snapshot under policy. restore checks
 * the account and that no order or auction is running, and writes the current state to a recovery
 * file. It then runs assign and saveAndVerify, which writes each preferences file and reads it
 * back to compare. If either step throws, the captured prior state goes through the same assign
 * and verify path before the failure is rethrown.
 */
package app.dalretor.account;

import app.dalretor.DalreTorClientConfig;
import app.dalretor.auction.AuctionItem;
import app.dalretor.auction.AuctionPrefs;
import app.dalretor.auction.HostAuctionSession;
import app.dalretor.live.LiveRuntime;
import app.dalretor.market.AhFilters;
import app.dalretor.market.OrderPriceRefresh;
import app.dalretor.market.SilentOrderPlace;
import app.dalretor.market.UiPrefs;
import app.dalretor.payments.PaymentPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

public final class SettingsBackupRuntime {
    private static final Gson GSON = new Gson();

    /**
     * Maps each non-live group name to the singleton whose public fields hold that group's values;
     * any other name, including live, throws IllegalArgumentException, so callers must branch on
     * live before calling.
     */
    static Object target(String group) {
        return switch (group) {
            case "ui" -> UiPrefs.INSTANCE;
            case "payments" -> PaymentPreferences.INSTANCE;
            case "auction" -> AuctionPrefs.INSTANCE;
            case "features" -> DalreTorClientConfig.INSTANCE;
            default -> throw new IllegalArgumentException();
        };
    }

    public static JsonObject capture() {
        try {
            // Each group becomes a nested object keyed by field name, for example {version:1,
            // ui:{...}, live:{policy:...}}.
            JsonObject result = new JsonObject();
            result.addProperty("version", 1);
            for (String group : SettingsBackupSchema.groups()) {
                JsonObject values = new JsonObject();
                if (group.equals("live")) {
                    values.add("policy", LiveRuntime.INSTANCE.rulesSnapshot());
                    result.add(group, values);
                    continue;
                }
                Object target = target(group);
                // getField finds only public fields; a listed field that is missing or not public
                // raises a reflective exception, reported as IllegalStateException below.
                for (String field : SettingsBackupSchema.fields(group))
                    values.add(field, GSON.toJsonTree(target.getClass().getField(field).get(target)));
                result.add(group, values);
            }
            // The result goes through the same validate call used on restore input, so a fresh
            // capture is held to the rules a restore will check.
            return SettingsBackupSchema.validate(result);
        } catch (ReflectiveOperationException failed) {
            throw new IllegalStateException("Settings could not be read", failed);
        }
    }

    /**
     * Applies only groups present in value and, within a group, only the keys present, so absent
     * keys keep their current values. getField runs for every key before the special cases, so an
     * unknown key throws and stops part-way, leaving earlier keys already applied.
     */
    private static void assign(JsonObject value) throws ReflectiveOperationException {
        for (String group : SettingsBackupSchema.groups()) {
            if (!value.has(group)) continue;
            if (group.equals("live")) {
                // A live group without a policy object changes nothing.
                if (value.getAsJsonObject(group).has("policy"))
                    LiveRuntime.INSTANCE.replaceRules(value.getAsJsonObject(group).getAsJsonObject("policy"));
                continue;
            }
            Object object = target(group);
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject(group).entrySet()) {
                Field field = object.getClass().getField(entry.getKey());
                // filters and items are cleared and refilled in place, so the same list object
                // stays in the field; each filter string must name an AhFilters constant or
                // valueOf throws.
                if (group.equals("ui") && entry.getKey().equals("filters")) {
                    UiPrefs.INSTANCE.filters.clear();
                    for (JsonElement item : entry.getValue().getAsJsonArray())
                        UiPrefs.INSTANCE.filters.add(AhFilters.valueOf(item.getAsString()));
                } else if (group.equals("auction") && entry.getKey().equals("items")) {
                    AuctionPrefs.INSTANCE.items.clear();
                    for (JsonElement item : entry.getValue().getAsJsonArray())
                        AuctionPrefs.INSTANCE.items.add(GSON.fromJson(item, AuctionItem.class));
                } else field.set(object, GSON.fromJson(entry.getValue(), field.getType()));
                // Feature values are also pushed through setLocalFeature and mirrored into
                // UiPrefs.localFeatures, which is where saveAndVerify checks them; a non-boolean
                // value throws here after the field was already set.
                if (group.equals("features")) {
                    boolean enabled = entry.getValue().getAsBoolean();
                    DalreTorClientConfig.INSTANCE.setLocalFeature(entry.getKey(), enabled);
                    UiPrefs.INSTANCE.localFeatures.put(entry.getKey(), enabled);
                }
            }
        }
    }

    /**
     * For filters the values are compared as sets of strings, so order and repeats don't matter:
     * expected ["a","b","a"] matches saved ["b","a"]. Other keys, and filters whose saved value is
     * missing or not an array, need exact JSON equality, so a missing saved key fails.
     */
    private static boolean same(
        String field,
        JsonElement expected,
        JsonElement actual
    ) {
        if (field.equals("filters") && actual != null && actual.isJsonArray()) {
            HashSet<String> expectedValues = new HashSet<>(), actualValues = new HashSet<>();
            for (JsonElement item : expected.getAsJsonArray()) expectedValues.add(item.getAsString());
            for (JsonElement item : actual.getAsJsonArray()) actualValues.add(item.getAsString());
            return expectedValues.equals(actualValues);
        }
        return expected.equals(actual);
    }

    /**
     * Saves first, then reads each written file back from the dalretor config directory, so the
     * checks see what reached disk rather than what is in memory. Any mismatch throws
     * IllegalStateException, which restore treats as a failed restore.
     */
    private static void saveAndVerify(JsonObject expected) throws Exception {
        UiPrefs.INSTANCE.save();
        PaymentPreferences.INSTANCE.save();
        AuctionPrefs.INSTANCE.save();
        java.nio.file.Path dir = FabricLoader.getInstance().getConfigDir().resolve("dalretor");
        if (expected.has("live") && expected.getAsJsonObject("live").has("policy")) {
            // Waits at most three seconds for the rules save; a timeout or failed save throws out
            // of get. The rules file is per account, named by the connection's profile id.
            app.dalretor.live.LiveRuntime.INSTANCE.rulesSave().get(3, java.util.concurrent.TimeUnit.SECONDS);
            UUID owner = AccountRuntime.INSTANCE.connection().profile();
            JsonObject saved = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(
                dir.resolve("live-rules-v1").resolve(owner + ".json")
            )).getAsJsonObject();
            if (!saved.equals(expected.getAsJsonObject("live").getAsJsonObject("policy")))
                throw new IllegalStateException("Restored live rules could not be saved");
        }
        // Each group maps to one file: ui to ui-prefs.json, payments to payment-display-v2.json,
        // auction to auction-prefs.json; only keys present in expected are checked, so extra saved
        // keys are ignored.
        for (String group : List.of("ui", "payments", "auction")) {
            if (!expected.has(group)) continue;
            String file = group.equals("ui") ? "ui-prefs.json"
                : group.equals("payments") ? "payment-display-v2.json" : "auction-prefs.json";
            JsonObject saved = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(dir.resolve(file))).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : expected.getAsJsonObject(group).entrySet())
                if (!same(entry.getKey(), entry.getValue(), saved.get(entry.getKey())))
                    throw new IllegalStateException("Restored settings could not be saved");
        }
        // Features are checked in the localFeatures object inside ui-prefs.json; if that object is
        // missing, any present feature key fails.
        if (expected.has("features")) {
            JsonObject saved = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(dir.resolve("ui-prefs.json"))).getAsJsonObject().getAsJsonObject("localFeatures");
            for (Map.Entry<String, JsonElement> entry : expected.getAsJsonObject("features").entrySet())
                if (saved == null || !entry.getValue().equals(saved.get(entry.getKey())))
                    throw new IllegalStateException("Feature settings could not be saved");
        }
    }

    /**
     * Returns the path of the recovery file holding the settings as they were before the restore.
     * The owner must match both the connection profile and the id from the class_310 call chain,
     * and no silent order, price refresh or running host auction may be active.
     */
    public static java.nio.file.Path restore(
        JsonObject source, UUID owner
    ) throws Exception {
        JsonObject value = SettingsBackupSchema.validate(source);
        if (!owner.equals(AccountRuntime.INSTANCE.connection().profile())
            || !owner.equals(class_310.method_1551().method_1548().method_44717()))
            throw new IllegalStateException("Minecraft account changed; inspect again");
        if (SilentOrderPlace.active() || OrderPriceRefresh.active()
            || HostAuctionSession.INSTANCE.state() == HostAuctionSession.State.RUNNING)
            throw new IllegalStateException("Finish the active order or auction before restoring settings");
        // The prior state is captured before any change so it can be written to disk and also
        // reused for rollback.
        JsonObject previous = capture();
        java.nio.file.Path dir = FabricLoader.getInstance().getConfigDir()
            .resolve("dalretor/settings-recovery");
        java.nio.file.Files.createDirectories(dir);
        java.nio.file.Path backup = dir.resolve(owner + "-" + UUID.randomUUID() + ".json");
        java.nio.file.Path temporary = backup.resolveSibling(backup.getFileName() + ".tmp");
        // Writing a .tmp sibling with CREATE_NEW and then moving it means the .json name appears
        // only with complete content; the random UUID in the name keeps earlier recovery files
        // from being overwritten.
        java.nio.file.Files.writeString(temporary, previous.toString(), java.nio.file.StandardOpenOption.CREATE_NEW);
        try {
            java.nio.file.Files.move(temporary, backup, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (java.nio.file.AtomicMoveNotSupportedException ignored) {
            // Where the file system cannot move atomically, a plain move is used instead.
            java.nio.file.Files.move(temporary, backup);
        }
        try {
            assign(value);
            saveAndVerify(value);
            return backup;
        } catch (Exception failed) {
            // Rollback reapplies the captured state through the same verify step; if rollback also
            // fails, its exception is attached as suppressed so both causes travel together. The
            // recovery file stays on disk either way.
            try {
                assign(previous);
                saveAndVerify(previous);
            } catch (Exception rollback) {
                failed.addSuppressed(rollback);
            }
            throw new IllegalStateException("Restore did not complete; prior settings are in settings-recovery", failed);
        }
    }
}
