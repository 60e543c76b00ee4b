// Stand-in for Minecraft's ItemGroup (intermediary net.minecraft.class_1761): a creative inventory tab.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class class_1761 {
    final List<class_1799> searchStacks = new ArrayList<>();

    class_1761() {
    }

    /** getSearchTabStacks */
    public Collection<class_1799> method_45414() {
        return List.copyOf(searchStacks);
    }
}
