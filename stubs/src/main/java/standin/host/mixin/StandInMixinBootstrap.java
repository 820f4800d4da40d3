// Stand-in for the Fabric loader's Mixin service bootstrap: names the stand-in host's Mixin service.
package standin.host.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class StandInMixinBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "StandInHost"; }

    @Override public String getServiceClassName() { return StandInMixinService.class.getName(); }

    @Override public void bootstrap() {}
}
