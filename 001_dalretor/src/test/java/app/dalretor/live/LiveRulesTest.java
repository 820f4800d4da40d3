package app.dalretor.live;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The rules the live jobs rest on. */
class LiveRulesTest {
    @Test
    void theDockStartsTopRightAndIsScaledAndKeptInsideTheScreen() {
        assertEquals(new LiveDockLayout.Box(136, 4, 1f, 180, 52), LiveDockLayout.fit(320, 240, 180, 100, -1, -1));
        // A saved position past the edge is pulled back so the whole dock shows.
        assertEquals(new LiveDockLayout.Box(140, 188, 1f, 180, 52), LiveDockLayout.fit(320, 240, 180, 100, 900, 900));
        // Too large for a small screen: scaled down to fit, margins kept.
        LiveDockLayout.Box small = LiveDockLayout.fit(100, 200, 180, 200, 0, 0);
        assertEquals(92f / 180, small.scale(), 1e-6);
        assertEquals(0, small.x());
    }
}
