// Stand-in for Fabric API's FabricItemGroupEntries: the entries a creative tab gets from the mod's listeners.
package net.fabricmc.fabric.api.itemgroup.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1935;

public final class FabricItemGroupEntries {
    private final List<class_1935> entries = new ArrayList<>();

    public void method_45421(class_1935 item) {
        entries.add(item);
    }

    /** Host side: what was added, in order. */
    public List<class_1935> getEntries() {
        return entries;
    }
}
