/*
 * Accessor interface that exposes the container screen's private left and top position, width and
 * height, and hovered slot to code that positions overlays.
 */
package app.dalretor.mixin;

import net.minecraft.class_1735;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the private geometry and hovered slot of {@link class_465}.
 */
@Mixin(class_465.class)
public interface ContainerScreenAccess {
    @Accessor("field_2776") int dalretor$left();
    @Accessor("field_2800") int dalretor$top();
    @Accessor("field_2792") int dalretor$width();
    @Accessor("field_2779") int dalretor$height();
    @Accessor("field_2787") class_1735 dalretor$hovered();
}
