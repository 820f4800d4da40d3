/*
 * Drives LiveConnectionsScreen end to end against SiteStandIn, TwitchStandIn and GoogleStandIn,
 * whose addresses go into the client config before StandInHost starts the client. Each test clears
 * the shared LiveRuntime queue, opens a fresh screen and works it only by clicking labels, which
 * visible first scrolls into view. Events pushed from outside are read back by queued and compared
 * as platform/kind/user strings built by line. LiveRuntime, AccountRuntime and
 * DalreTorClientConfig keep their state from one test to the next, so the queue is cleared between
 * pushes that are checked one at a time.
 */
package app.dalretor.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.dalretor.DalreTorClientConfig;
import app.dalretor.TestHost;
import app.dalretor.account.AccountConnection;
import app.dalretor.account.AccountRuntime;
import app.dalretor.payments.LiveQueue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.google.GoogleStandIn;
import standin.host.StandInHost;
import standin.site.SiteStandIn;
import standin.twitch.TwitchStandIn;

/** Each provider authorised against its stand-in on the stream connections screen, an event queued, then stopped. */
class ProvidersTest {
    /**
     * One runtime instance serves every test; open clears its queue before each one.
     */
    static final LiveRuntime LIVE = LiveRuntime.INSTANCE;
    static StandInHost host;
    static SiteStandIn site;
    static TwitchStandIn twitch;
    static GoogleStandIn google;

    @BeforeAll
    static void start() throws Exception {
        // Each is built with 0, and its address is read back through baseUrl(), url() or
        // eventSubUrl(), so the config holds whatever addresses they report.
        site = SiteStandIn.start(0);
        twitch = new TwitchStandIn(0);
        google = new GoogleStandIn(0);
        // Short intervals let events and polls show up well inside the await bound.
        twitch.interval = 1;
        google.pollingMillis = 200;
        site.live.waitMillis = 200;
        Path config = Path.of("target", "config", "ProvidersTest");
        // The config folder is wiped so nothing saved by an earlier run is loaded.
        TestHost.wipe(config);
        // Every provider URL points at the local servers, and the file is written before
        // StandInHost.start reads the folder.
        TestHost.clientJson(config, "{\"siteUrl\": \"" + site.baseUrl()
                + "\", \"twitchAuthUrl\": \"" + twitch.url() + "/oauth2\", \"twitchActivationUrl\": \"" + twitch.url()
                + "/activate\", \"twitchApiUrl\": \"" + twitch.url() + "/helix\", \"twitchEventSubUrl\": \"" + twitch.eventSubUrl()
                + "\", \"googleAuthUrl\": \"" + google.url() + "/o/oauth2/v2/auth\", \"googleTokenUrl\": \"" + google.url()
                + "/token\", \"youtubeApiUrl\": \"" + google.url() + "/youtube/v3\"}");
        host = StandInHost.start(config);
        TestHost.features(true, "liveAuction");
    }

    @BeforeEach
    void open() {
        // Clearing first keeps events from an earlier test out of queued and the size checks.
        LIVE.clear();
        host.open(new LiveConnectionsScreen(null));
    }

    static String screen() {
        return TestHost.screen(host);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        TestHost.awaitTicking(host, 300, done, ProvidersTest::screen);
    }

    /** Scrolls the screen from the top until the text is drawn. */
    static boolean visible(String part) {
        // A scroll of 100 first brings the list to its top, then up to 16 steps of -2 move down,
        // checking after each. The last check is returned, so false means the text never showed.
        host.scroll(480, 270, 100);
        for (int i = 0; i < 16 && !screen().contains(part); i++) host.scroll(480, 270, -2);
        return screen().contains(part);
    }

    static void awaitText(String part) throws InterruptedException {
        await(() -> visible(part));
    }

    static void click(String label) {
        // The answer from visible is ignored; it only brings the label into view before
        // TestHost.click looks for it.
        visible(label);
        TestHost.click(host, label, 1);
    }

    static LiveQueue.Event queued() throws InterruptedException {
        // Returns the first waiting event, so tests clear the queue between pushes to read the
        // newest one.
        await(() -> LIVE.size() > 0);
        return LIVE.waiting().getFirst().event();
    }

    static String line(LiveQueue.Event e) {
        return e.platform() + "/" + e.kind() + "/" + e.user();
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** Pairs the signed-in account with the site stand-in, which the relay needs for its device credential. */
    static UUID paired() throws Exception {
        AccountConnection connection = AccountRuntime.INSTANCE.connection();
        // Pairs only while no profile is set, so later calls reuse the first pairing held by
        // AccountRuntime.
        if (connection.profile() == null) TestHost.pair(host, site, ProvidersTest::await);
        return connection.profile();
    }

    @Test
    void twitchAuthorisesByDeviceCodeQueuesAFollowAndDisconnects() throws Exception {
        // Device-code flow: the code appears, the link opens, the user code is approved on
        // TwitchStandIn, and the screen reports the approved name.
        click("Connect / resume");
        awaitText("Code: ");
        // This status supplies both the link expected to open and the user code to approve.
        TwitchConnection.Status status = LIVE.twitch.status();
        click("Open Twitch authorization");
        assertEquals(status.verificationUrl(), host.opened().getLast().toString());
        twitch.approve(status.userCode(), "streamer");
        awaitText("Twitch · Connected · streamer");
        assertTrue(screen().contains("Follows: Enabled") && screen().contains("Chat: Enabled"));

        twitch.push("channel.follow", json("{\"user_name\":\"viewer\"}"));
        LiveQueue.Event follow = queued();
        assertEquals("twitch/follow/viewer", line(follow));
        assertTrue(visible("twitch · viewer · follow"));
        // Cleared so queued returns the gift rather than the follow.
        LIVE.clear();
        twitch.push("channel.subscription.gift", json("{\"user_name\":\"santaclaws\",\"total\":3,\"tier\":\"1000\"}"));
        LiveQueue.Event gift = queued();
        // Tier "1000" is shown as "Tier 1", and total 3 becomes the quantity.
        assertEquals("twitch/gift/santaclaws/Tier 1/3", line(gift) + "/" + gift.detail() + "/" + gift.quantity());

        click("Disconnect / forget");
        assertEquals("Not connected", LIVE.twitch.status().phase());
        LIVE.clear();
        twitch.push("channel.follow", json("{\"user_name\":\"late\"}"));
        // After disconnecting, a pushed follow, 300 ms of waiting and one tick must still leave
        // the queue empty.
        Thread.sleep(300);
        host.tick(1);
        assertEquals(0, LIVE.size());
    }

    @Test
    void twitchShowsAnExpiredOrRefusedCodeAndOpensOnlyItsActivationPage() throws Exception {
        click("Connect / resume");
        awaitText("Code: ");
        twitch.expire(LIVE.twitch.status().userCode());
        awaitText("Twitch · Code expired");
        assertFalse(screen().contains("Open Twitch authorization"));

        click("Connect / resume");
        awaitText("Code: ");
        String activation = DalreTorClientConfig.INSTANCE.twitchActivationUrl;
        // With the activation URL set elsewhere, the status's verification link no longer matches
        // it: the click opens nothing and copies the link to the clipboard.
        DalreTorClientConfig.INSTANCE.twitchActivationUrl = "https://www.twitch.tv/activate";
        int opened = host.opened().size();
        click("Open Twitch authorization");
        // Put back right after the click, before the asserts, since DalreTorClientConfig is shared
        // by every test.
        DalreTorClientConfig.INSTANCE.twitchActivationUrl = activation;
        assertEquals(opened, host.opened().size());
        assertEquals(LIVE.twitch.status().verificationUrl(), host.clipboard());
        twitch.deny(LIVE.twitch.status().userCode());
        awaitText("Twitch · Authorization refused");
    }

    @Test
    void youTubeAuthorisesThroughTheLoopbackSelectsABroadcastAndQueuesAPaidMessage() throws Exception {
        // Two broadcasts make the chooser appear; the evening one's id is kept for posting.
        google.broadcast("Morning stream");
        String evening = google.broadcast("Evening stream");
        click("Connect / resume YouTube");
        awaitText("Open Google in browser");
        click("Open Google in browser");
        String link = host.opened().getLast().toString();
        assertEquals(LIVE.youtube.status().authorizationUrl(), link);
        assertEquals(200, google.approve(link));
        awaitText("YouTube · Choose a broadcast");

        click("Evening stream");
        awaitText("YouTube · Connected");
        // Messages before the first page of the chat are history and never alert: post after it.
        VarHandle page = MethodHandles.privateLookupIn(YouTubeConnection.class, MethodHandles.lookup())
                .findVarHandle(YouTubeConnection.class, "page", String.class);
        // page is private, so it is read through a VarHandle with volatile access until it holds
        // text.
        await(() -> !((String) page.getVolatile(LIVE.youtube)).isEmpty());
        // amountMicros 5250000 divided by one million is 5.25 USD, and a superChatEvent queues as
        // kind cheer.
        google.message(evening, json("{\"snippet\":{\"type\":\"superChatEvent\",\"displayMessage\":\"gg\","
                + "\"superChatDetails\":{\"amountMicros\":\"5250000\",\"currency\":\"USD\"}},\"authorDetails\":{\"displayName\":\"fan\"}}"));
        LiveQueue.Event paid = queued();
        assertEquals("youtube/cheer/fan/5.25 USD", line(paid) + "/" + paid.value() + " " + paid.unit());

        click("Disconnect / forget YouTube");
        assertEquals("Not connected", LIVE.youtube.status().phase());
    }

    @Test
    void youTubeShowsARefusedAuthorisationAndRefusesAnInvalidOrUsedLink() throws Exception {
        click("Connect / resume YouTube");
        awaitText("Open Google in browser");
        String link = LIVE.youtube.status().authorizationUrl();
        // A link with an altered state value is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> YouTubeLoopback.safeAuthorization(link.replace("state=", "state=x")));
        google.deny(link);
        awaitText("YouTube · Authorization refused");
        // After the denial the original link is refused too.
        assertThrows(IllegalStateException.class, () -> YouTubeLoopback.safeAuthorization(link));
        assertFalse(screen().contains("Open Google in browser"));
    }

    @Test
    void kickAndTikTokReceiveThroughTheRelayUntilStoppedAndShowAnUnlinkedOrOfflineRelay() throws Exception {
        // The relay is linked to the signed-in profile id taken from the host client.
        UUID profile = host.client().method_1548().method_44717();
        // TikTok is linked and live before pairing, so receiving starts once paired, with no
        // click.
        site.live.link("tiktok", profile, "tiktoker");
        site.live.live("tiktok", profile, true);
        assertEquals(profile, paired());
        awaitText("TikTok · Receiving");
        site.live.push("tiktok", profile, json("{\"kind\":\"gift\",\"user\":\"tia\",\"quantity\":5,\"value\":\"5\",\"unit\":\"diamonds\"}"));
        assertEquals("tiktok/gift/tia", line(queued()));
        click("Stop receiving TikTok");
        awaitText("TikTok · Stopped");

        LIVE.clear();
        click("Receive Kick here");
        awaitText("Kick · Not linked");
        site.live.link("kick", profile, "streamerchan");
        site.live.live("kick", profile, true);
        click("Receive Kick here");
        awaitText("Kick · Receiving");
        site.live.push("kick", profile, json("{\"kind\":\"follow\",\"user\":\"kay\"}"));
        assertEquals("kick/follow/kay", line(queued()));
        click("Stop receiving Kick");
        awaitText("Kick · Stopped");

        // The port is bound and then released when the try block ends; with siteUrl pointed there,
        // the relay shows "Relay offline".
        try (ServerSocket closed = new ServerSocket(0)) {
            DalreTorClientConfig.INSTANCE.siteUrl = "http://127.0.0.1:" + closed.getLocalPort();
        }
        click("Receive Kick here");
        awaitText("Kick · Relay offline");
        click("Stop receiving Kick");
    }
}
