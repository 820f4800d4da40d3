// Stand-in for Minecraft's LoreComponent (intermediary class_9290): the lore lines of an item.
package net.minecraft;

import java.util.List;

/**
 * Holds only the lines, whereas the game's record also keeps a styled copy of each line.
 */
public record class_9290(List<class_2561> comp_2400) {}
