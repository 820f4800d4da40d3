// Stand-in for Minecraft's SoundEvents (intermediary class_3417): the sounds the mod and the stand-in's buttons play.
package net.minecraft;

public final class class_3417 {
    public static final class_3414 field_14627 = of("entity.experience_orb.pickup");
    public static final class_3414 field_26980 = of("block.amethyst_block.chime");
    public static final class_3414 field_43154 = of("block.amethyst_block.resonate");
    public static final class_3414 field_26941 = of("block.amethyst_block.step");
    public static final class_3414 field_14709 = of("entity.player.levelup");
    public static final class_3414 field_15197 = of("entity.item.pickup");
    public static final class_3414 field_15015 = of("ui.button.click");

    private class_3417() {}

    /**
     * Only builds the sound, where Minecraft's SoundEvents also registers each in the sound
     * registry.
     */
    private static class_3414 of(String path) { return new class_3414(class_2960.method_60655("minecraft", path)); }
}
