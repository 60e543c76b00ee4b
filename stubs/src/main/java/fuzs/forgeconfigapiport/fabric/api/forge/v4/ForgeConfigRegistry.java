// Stand-in for Forge Config API Port's Fabric registration entry point (ForgeConfigRegistry): loads a
// ForgeConfigSpec from <config dir>/<file>, writing the defaults where a value is missing or invalid.
package fuzs.forgeconfigapiport.fabric.api.forge.v4;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public final class ForgeConfigRegistry {
    public static final ForgeConfigRegistry INSTANCE = new ForgeConfigRegistry();

    private ForgeConfigRegistry() {
    }

    public void register(String modId, ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        Path file = FabricLoader.getInstance().getConfigDir().resolve(fileName);
        spec.load(file);
    }
}
