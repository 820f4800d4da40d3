/*
 * Drives the account, settings backup and payment history screens end to end against one
 * SiteStandIn and one StandInHost sharing a config folder. Site and host are created once in start
 * and shared by every test, and their order is not fixed, so each test signs in the player it
 * needs and opens its own screen. The account runtime keeps a pairing per player: connected()
 * pairs Steve only when no pairing exists yet, and other tests use fresh names to start unpaired.
 * All waits tick the game, try 200 times and fail with the current frame text.
 */
package app.dalretor.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.dalretor.TestHost;
import app.dalretor.market.UiPrefs;
import app.dalretor.payments.PaymentBook;
import app.dalretor.payments.PaymentRuntime;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.StandInHost;
import standin.site.SiteStandIn;

/**
 * The account screen pairs through the site stand-in; the settings backup screen inspects, backs up, restores
 * and clears; the payment history screen and the automatic backup save, download, delete and export archives.
 */
class AccountConnectionTest {
    static SiteStandIn site;
    static StandInHost host;
    /**
     * A relative path under target/config, separate for each test class; this class does not wipe
     * it first.
     */
    static Path config = Path.of("target", "config", "AccountConnectionTest");

    @BeforeAll
    static void start() throws Exception {
        // The site is started first because its baseUrl has to be written into client.json before
        // the host starts on that folder.
        site = SiteStandIn.start(0);
        TestHost.siteConfig(config, site.baseUrl());
        host = StandInHost.start(config);
    }

    static String screen() {
        return TestHost.screen(host);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Ticking between looks lets the mod's per-tick work run while the test waits; 200 tries
        // sleep about 10 s in all.
        TestHost.awaitTicking(host, 200, done, AccountConnectionTest::screen);
    }

    static void awaitText(String part) throws InterruptedException {
        await(() -> screen().contains(part));
    }

    static void click(String label) {
        TestHost.click(host, label, 1);
    }

    /** Presses a two-press row of the history screen. */
    static void confirm(String label) {
        // The first click arms the row, which then draws as "Confirm: " plus its label; the second
        // click, on that new text, carries the action out.
        click(label);
        click("Confirm: " + label);
    }

    /** Signs the game in as another player, as a restart with another account would. */
    static void signIn(String name) throws Exception {
        TestHost.signIn(host, name);
        // The tick lets the mod see the changed session before the screen is read.
        host.tick(1);
    }

    /** Opens the account screen as Steve and pairs with an approved code unless already connected. */
    static AccountConnectionScreen connected() throws Exception {
        // Steve is always signed in first, so the pairing found or made here belongs to Steve.
        signIn("Steve");
        AccountConnectionScreen screen = new AccountConnectionScreen(null);
        host.open(screen);
        // Once the phase leaves Checking, the screen shows either the stored connection or the
        // connect button.
        await(() -> !AccountRuntime.INSTANCE.connection().status().phase().equals("Checking"));
        // A pairing from an earlier test is reused; only an unpaired Steve goes through the code
        // flow.
        if (screen().contains("Connect this account")) {
            click("Connect this account");
            awaitText("Show code");
            click("Show code");
            // The pending connection finishes only after the site approves its code, shown by the
            // Disconnect device button.
            assertTrue(site.account.approve(AccountRuntime.INSTANCE.connection().status().userCode()));
            awaitText("Disconnect device");
        }
        return screen;
    }

    @Test
    void pairsWithAnApprovedCodeAndIsRestoredForItsAccountAfterRestart() throws Exception {
        // A name used by no other test, so no stored pairing exists for it.
        signIn("Pairing");
        host.open(new AccountConnectionScreen(null));
        assertTrue(screen().contains("Not connected"));
        click("Connect this account");
        awaitText("Show code");
        String code = AccountRuntime.INSTANCE.connection().status().userCode();
        // The code stays masked until Show code is pressed.
        assertTrue(screen().contains("Code: ****-****"));
        // Starting the connection made the host record a session join for the signed-in player's
        // profile.
        assertEquals(host.client().method_1548().method_44717(), host.sessionJoins().getLast().profileId());
        click("Show code");
        assertTrue(screen().contains("Code: " + code));
        // Open approval copies a link carrying the code to the clipboard instead of showing it.
        click("Open approval");
        assertEquals("https://account-portal.example/account/pair#code=" + code, host.clipboard());
        assertTrue(site.account.approve(code));
        awaitText("Connected");

        // Another player sees no connection; switching back brings the stored one back without
        // pairing again.
        signIn("Alex");
        assertTrue(screen().contains("Not connected"));
        signIn("Pairing");
        awaitText("Connected");
        click("Disconnect device");
        assertTrue(screen().contains("Device disconnected"));
        // Disconnecting deletes the device file named after the player's UUID.
        assertFalse(Files.exists(config.resolve("dalretor/account-devices/" + host.client().method_1548().method_44717() + ".json")));
    }

    @Test
    void anUnapprovedCodeExpiresAndACancelledOneIsDropped() throws Exception {
        signIn("Expiring");
        host.open(new AccountConnectionScreen(null));
        // A 1.5 s lifetime lets the code run out while the test waits; the setting stays on the
        // shared site until it is reset.
        site.account.codeLifetimeMs = 1500;
        click("Connect this account");
        awaitText("Expires in");
        String code = AccountRuntime.INSTANCE.connection().status().userCode();
        awaitText("The code expired");
        // The site refuses a code once it has expired.
        assertFalse(site.account.approve(code));
        // Back to 60 s so the second code cannot expire before it is cancelled.
        site.account.codeLifetimeMs = 60_000;
        click("Connect this account");
        awaitText("Cancel connection");
        code = AccountRuntime.INSTANCE.connection().status().userCode();
        click("Cancel connection");
        // The site still accepts the cancelled code, but the client has dropped it: 1.5 s later
        // the screen still offers to connect.
        assertTrue(site.account.approve(code));
        Thread.sleep(1500);
        assertTrue(screen().contains("Connect this account"));
    }

    @Test
    void settingsBackupInspectsBacksUpRestoresWithARecoveryFileAndClears() throws Exception {
        connected();
        click("Private settings backup");
        click("Inspect cloud backup");
        awaitText("No cloud settings saved");
        // The current fee is kept so the restore can be checked against it.
        double fee = UiPrefs.INSTANCE.marketSellFeePercent;
        click("Back up this device");
        click("Confirm");
        awaitText("Settings backed up");

        // Changing the fee after the backup means only a real restore brings the old value back.
        UiPrefs.INSTANCE.marketSellFeePercent = fee + 7;
        click("Inspect cloud backup");
        awaitText("Cloud revision 1");
        click("Restore cloud settings");
        click("Confirm");
        assertTrue(screen().contains("Restored."), AccountConnectionTest::screen);
        assertEquals(fee, UiPrefs.INSTANCE.marketSellFeePercent);
        // A restore leaves a .json recovery file in settings-recovery.
        try (var recovery = Files.list(config.resolve("dalretor/settings-recovery"))) {
            assertTrue(recovery.anyMatch(f -> f.toString().endsWith(".json")));
        }

        // A write from another device makes the inspected revision stale: the next write is refused.
        click("Inspect cloud backup");
        awaitText("Cloud revision 1");
        // The clear is sent with revision 1, the one the screen inspected, so it succeeds and the
        // cloud moves to revision 2; the screen's next backup still carries 1 and is refused.
        // Inspecting again picks up the new revision, and the backup after that lands at 3.
        JsonObject other = new JsonObject();
        other.addProperty("revision", 1);
        other.addProperty("action", "clear");
        AccountRuntime.INSTANCE.connection().preferences(other).get();
        click("Back up this device");
        click("Confirm");
        // A refused write leaves the local settings as they are.
        awaitText("Cloud request failed; local settings preserved");
        click("Inspect cloud backup");
        awaitText("No cloud settings saved");
        click("Back up this device");
        click("Confirm");
        awaitText("Settings backed up");
        click("Inspect cloud backup");
        awaitText("Cloud revision 3");
        click("Clear cloud backup");
        click("Confirm");
        awaitText("Cloud settings cleared");

        // Changing player while the backup screen is open shows the account-changed notice.
        signIn("Alex");
        assertTrue(screen().contains("Minecraft account changed"));
    }

    @Test
    void paymentHistoryIsSavedEncryptedDownloadedDeletedAndExported() throws Exception {
        connected();
        UUID owner = host.client().method_1548().method_44717();
        // The scope ties receipts to the current account and server; the uploads below use the
        // same value.
        String scope = PaymentRuntime.scope();
        AccountConnection connection = AccountRuntime.INSTANCE.connection();
        // One incoming payment from Bob, so later checks can tell whether an archive holds it.
        PaymentRuntime.INSTANCE.book.receive(scope, "Bob", "1500", PaymentBook.Direction.IN, System.currentTimeMillis());
        host.open(new PrivateHistoryScreen(null));
        awaitText("YOUR payments: OFF");
        confirm("Private payment backup: OFF");
        awaitText("Preferences saved");

        // Another client's copy: the automatic backup leaves it for review, and it is not this device's archive.
        connection.history(owner, HistoryProtocol.upload(owner, scope, HistoryArchive.Kind.PAYMENTS, 0, "{}")).get();
        // The automatic backup reports needs review only once liveAuction is granted; the feature
        // is withdrawn again before the manual steps.
        TestHost.features(true, "liveAuction");
        awaitText("needs review");
        TestHost.features(false, "liveAuction");
        click("Check cloud copy");
        awaitText("Cloud revision 1");
        click("Download read-only copy");
        // The empty archive from the other writer fails this device's validation, so nothing is
        // shown from it.
        awaitText("failed validation on this device");

        // One click moves the retention choice on; after Apply retention is confirmed the screen
        // reads 90 days.
        click("Retention for saves: 30 days");
        confirm("Apply retention");
        awaitText("Preferences saved");
        assertTrue(screen().contains("Retention for saves: 90 days"));
        click("Check cloud copy");
        awaitText("Cloud revision 1");
        confirm("Save / replace payment archive");
        awaitText("Cloud save confirmed at revision 2");
        // Bob's name is absent from the raw download, so the saved archive does not hold the
        // history as plain text.
        assertFalse(connection.history(owner, HistoryProtocol.request(owner, scope, HistoryArchive.Kind.PAYMENTS, "download")).get()
                .toString().contains("Bob"));
        click("Check cloud copy");
        awaitText("Cloud revision 2");
        click("Download read-only copy");
        awaitText("Current history unchanged");
        // A read-only download writes an export file with Bob's entry while the current history
        // stays unchanged.
        try (var files = Files.list(config.resolve("dalretor/history-exports"))) {
            assertTrue(Files.readString(files.findFirst().orElseThrow()).contains("\"player\":\"Bob\""));
        }

        // A save in between makes the inspected revision stale; consent withdrawn elsewhere refuses the save.
        connection.history(owner, HistoryProtocol.upload(owner, scope, HistoryArchive.Kind.PAYMENTS, 2, "{}")).get();
        confirm("Save / replace payment archive");
        awaitText("Cloud data changed");
        HistoryProtocol.Settings current = HistoryProtocol.settings(connection.history(owner, HistoryProtocol.settingsRequest()).get());
        // Written from outside the screen with the other current settings kept, so the screen
        // learns of it only when the save is refused.
        connection.history(owner, HistoryProtocol.configure(current, false, 90)).get();
        click("Check cloud copy");
        awaitText("Cloud revision 3");
        confirm("Save / replace payment archive");
        awaitText("Enable private history before saving");
        click("Check backup settings");
        awaitText("YOUR payments: OFF");
        confirm("Private payment backup: OFF");
        awaitText("Preferences saved");

        click("Check cloud copy");
        awaitText("Cloud revision 3");
        // After the delete, the automatic backup, running again once liveAuction is granted, saves
        // the history with Dana's receipt at revision 4.
        confirm("Delete cloud copy");
        awaitText("Cloud archive deleted");
        PaymentRuntime.INSTANCE.book.receive(scope, "Dana", "5", PaymentBook.Direction.IN, System.currentTimeMillis());
        TestHost.features(true, "liveAuction");
        awaitText("Backup status: Saved at revision 4");

        click("Export local payment history");
        awaitText("Exported");
        signIn("Alex");
        // The history screen shows its own notice when the player changes.
        assertTrue(screen().contains("Account/server changed"));
    }
}
