// Stand-in for Fabric API's FabricDataGenerator (the mod's data generator entrypoint adds nothing to it).
package net.fabricmc.fabric.api.datagen.v1;

public final class FabricDataGenerator {
}
