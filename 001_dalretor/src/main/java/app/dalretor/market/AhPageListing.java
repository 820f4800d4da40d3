/*
 * Holds one auction-page listing as final public fields that never change after construction.
 * AhFilters.passes reads them for filtering and search.
 */
package app.dalretor.market;

/**
 * One priced listing of the auction page on screen, as AhGuiIndexer read it.
 */
public final class AhPageListing {
    /** Index into the menu's slot list. */
    public final int slotIndex;
    /** Registry path without namespace, e.g. "diamond_block". */
    public final String itemId;
    /**
     * May be null and may contain "§" formatting codes, which the search strips.
     */
    public final String name;
    /**
     * Items in the listing; compared with maxStack by the full-stacks filter.
     */
    public final int count;
    public final int maxStack;
    /** Price of one item; 0 when the listing has no readable price. */
    public final double unitPrice;
    /** Price of the whole listing. */
    public final double totalPrice;
    /**
     * shulkerFilled is read only together with this flag by the bulk filter.
     */
    public final boolean shulker;
    /** A shulker box holding 1664+ items. */
    public final boolean shulkerFilled;
    /** Space-separated item ids inside a shulker box. */
    public final String contentIds;

    public AhPageListing(int slotIndex, String itemId, String name, int count, int maxStack, double unitPrice,
                         double totalPrice, boolean shulker, boolean shulkerFilled, int contentKinds,
                         int contentCount, String contentIds) {
        this.slotIndex = slotIndex;
        this.itemId = itemId;
        this.name = name;
        this.count = count;
        this.maxStack = maxStack;
        this.unitPrice = unitPrice;
        this.totalPrice = totalPrice;
        this.shulker = shulker;
        this.shulkerFilled = shulkerFilled;
        this.contentIds = contentIds;
    }
}
