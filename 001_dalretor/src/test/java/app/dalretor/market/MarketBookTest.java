/*
 * Works MarketLocalDb.INSTANCE after one host start and init, and OpportunityEngine.calculate
 * against a hand-built price table. The book is one shared instance whose state outlives each
 * test, so every test uses its own item ids; the engine test never touches the book.
 */
package app.dalretor.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.dalretor.market.OpportunityEngine.Market;
import app.dalretor.market.OpportunityEngine.Quote;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.StandInHost;

/** The price book's rules and the flips and crafts found from its quotes. */
class MarketBookTest {
    static final MarketLocalDb db = MarketLocalDb.INSTANCE;

    @BeforeAll
    static void start() {
        StandInHost.start(Path.of("target", "config", "MarketBookTest"));
        db.init();
    }

    @Test
    void goingPricesComeFromSamplesAndStackTotalsStayApartFromPricesEach() {
        // Five single-item asks of 10, 12, 11, 5000 and 12 yield a going unit of 11; the 5000 does
        // not drag it up.
        for (double ask : new double[] {10, 12, 11, 5000, 12}) db.observe("gold_ingot", "Gold Ingot", ask, 1, 0);
        assertEquals(11, db.goingUnit("gold_ingot"));
        // A stack total is a figure of its own: the later 64-count sample at 768 changes neither
        // the unit of 11 nor the stack of 640.
        db.observeStackTotal("gold_ingot", "Gold Ingot", 640);
        db.observe("gold_ingot", "Gold Ingot", 12, 64, 768);
        assertEquals(11, db.goingUnit("gold_ingot"));
        assertEquals(640, db.goingStack("gold_ingot"));
        // 11 a unit × 100 = 1100.
        assertEquals(1100, db.valueAmount("gold_ingot", 100));
        // With no shulker price observed, goingShulk is NaN rather than zero.
        assertTrue(Double.isNaN(db.goingShulk("gold_ingot")));
        // Buying the stack at 640 and selling 64 at 11 brings 704, and 704 / 640 − 1 = 10%.
        MarketLocalDb.FlipRoi buyStack = db.flipRois("gold_ingot").iterator().next();
        assertEquals("buy stack → sell /ea", buyStack.label());
        assertEquals(10, buyStack.pnlPct(), 1e-9);
    }

    @Test
    void orderBidsAreReplacedPerItemAndKeptAcrossStarts() throws InterruptedException {
        db.replaceOrderBids("diamond", List.of(150.0, 140.0));
        db.replaceOrderBids("emerald", List.of(30.0));
        // The pause gives the second diamond replacement a later time than the emerald one, and
        // orderItemIds then lists diamond first.
        Thread.sleep(2);
        // Replacing drops 150 and 140 entirely, leaving 155 as the only bid.
        db.replaceOrderBids("diamond", List.of(155.0));
        assertEquals(155, db.orderGoingBid("diamond"));
        // An item with no bids answers 0.
        assertEquals(0, db.orderGoingBid("coal"));
        assertEquals("diamond", db.orderItemIds().get(0));
        assertTrue(db.orderItemIds().contains("emerald"));
        assertEquals("Local Orders", db.selectedPrice("orders", "diamond").source());
        assertEquals(0, db.selectedPrice("auction", "coal").unit());
        // After flushing, init reads the bids back, so 155 survives and its age reads in seconds;
        // coal, never seen, reads "never".
        db.flushOrderBids(true);
        db.init();
        assertEquals(155, db.orderGoingBid("diamond"));
        assertTrue(db.orderPriceAge("diamond").endsWith("s ago"));
        assertEquals("never", db.orderPriceAge("coal"));
    }

    @Test
    void estimatesTakeTheCheapestOptionChargeTheSaleFeeAndAgeOut() {
        long now = System.currentTimeMillis();
        Map<String, Quote> quotes = Map.of("ORDERS:oak_planks", new Quote(2, now, null, "Local Orders"),
                "ORDERS:birch_planks", new Quote(1.5, now - 31 * 60_000L, null, "Local Orders"),
                "AUCTION:chest", new Quote(20, now, null, "Local AH"));
        // Looks quotes up by "MARKET:item"; a missing key gives null.
        OpportunityEngine.Prices prices = (market, item) -> quotes.get(market + ":" + item);
        // A chest takes 8 planks of either kind and makes one chest.
        OpportunityEngine.Recipe chest = new OpportunityEngine.Recipe("chest",
                List.of(new OpportunityEngine.Requirement(List.of("oak_planks", "birch_planks"), 8)), "chest", 1);
        // With 2 and 10, birch at 1.5 beats oak at 2: 16 planks cost 24, two chests sell for 40, a
        // ten percent fee takes 4, leaving 12, which is 50% of cost. The birch quote is 31 minutes
        // old, so the estimate is stale.
        OpportunityEngine.Estimate e = OpportunityEngine.calculate(chest, prices, Market.ORDERS, Market.AUCTION, 2, 10, now);
        assertEquals("birch_planks", e.inputs().get(0).item());
        assertEquals(16, e.inputs().get(0).count());
        assertEquals(24, e.cost());
        assertEquals(40, e.gross());
        assertEquals(4, e.fees());
        assertEquals(12, e.profit());
        assertEquals(50, e.percent(), 1e-9);
        assertTrue(e.stale());
        // There is no ORDERS quote for chest, so selling there gives null; with 100 as the fee
        // figure the estimate is null as well.
        assertNull(OpportunityEngine.calculate(chest, prices, Market.ORDERS, Market.ORDERS, 1, 0, now));
        assertNull(OpportunityEngine.calculate(chest, prices, Market.ORDERS, Market.AUCTION, 1, 100, now));
    }
}
