// Stand-in for Minecraft's World (intermediary net.minecraft.class_1937): a dimension's blocks and block
// entities, kept in maps by position (every position not set holds air).
package net.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class class_1937 {
    public static final class_5321<class_1937> field_25179 = key("overworld");
    public static final class_5321<class_1937> field_25180 = key("the_nether");
    public static final class_5321<class_1937> field_25181 = key("the_end");

    private final class_5321<class_1937> registryKey;
    private final boolean isClient;
    private final Map<class_2338, class_2680> blockStates = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();

    protected class_1937(class_5321<class_1937> registryKey, boolean isClient) {
        this.registryKey = registryKey;
        this.isClient = isClient;
    }

    private static class_5321<class_1937> key(String path) {
        return class_5321.method_29179(class_7924.field_41223, class_2960.method_60656(path));
    }

    public class_5321<class_1937> method_27983() {
        return registryKey;
    }

    public boolean method_8608() {
        return isClient;
    }

    public abstract class_5455 method_30349();

    public class_2680 method_8320(class_2338 pos) {
        return blockStates.getOrDefault(pos, class_2246.field_10124.method_9564());
    }

    /**
     * setBlockState: the old block gets its replacement hook, then a block with an entity gets a new one.
     */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        // The flags argument is ignored in this stub, unlike Minecraft, which uses it to decide
        // neighbor updates and client notification; here no neighbor or listener is told of the
        // change.
        class_2680 old = method_8320(pos);
        if (old == state) return false;
        if (state.method_27852(class_2246.field_10124)) {
            blockStates.remove(pos);
        } else {
            blockStates.put(pos, state);
        }
        if (!old.method_27852(state.method_26204())) {
            old.method_26204().method_9536(old, this, pos, state, false);
        }
        if (state.method_31709() && !blockEntities.containsKey(pos)) {
            class_2586 blockEntity = ((class_2343) state.method_26204()).method_10123(pos, state);
            if (blockEntity != null) method_8438(blockEntity);
        }
        return true;
    }

    public boolean method_8650(class_2338 pos, boolean move) {
        // The move argument is ignored and the position always becomes air, unlike Minecraft,
        // which puts the old block's fluid state there, so a waterlogged block would leave water
        // behind.
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    public void method_8438(class_2586 blockEntity) {
        class_2586 old = blockEntities.put(blockEntity.method_11016(), blockEntity);
        if (old != null && old != blockEntity) old.method_11012();
    }

    public void method_8544(class_2338 pos) {
        class_2586 old = blockEntities.remove(pos);
        if (old != null) old.method_11012();
    }

    /** tickBlockEntities: each block entity still in place runs the ticker its block gives, if any. */
    public void method_18471() {
        for (class_2586 blockEntity : List.copyOf(blockEntities.values())) {
            class_2680 state = method_8320(blockEntity.method_11016());
            if (!blockEntity.method_11015() && state.method_26204() instanceof class_2343 provider) {
                tickBlockEntity(provider, state, blockEntity);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends class_2586> void tickBlockEntity(class_2343 provider, class_2680 state, T blockEntity) {
        class_5558<T> ticker = provider.method_31645(this, state, (class_2591<T>) blockEntity.method_11017());
        if (ticker != null) ticker.method_31703(this, blockEntity.method_11016(), state, blockEntity);
    }

    /** Host: the world save; every block with its entity's data, one SNBT compound a line. */
    public void saveBlocks(Path file) throws IOException {
        List<String> blocks = new ArrayList<>();
        for (Map.Entry<class_2338, class_2680> entry : blockStates.entrySet()) {
            class_2487 nbt = new class_2487();
            nbt.method_10582("block", class_7923.field_41175.method_10221(entry.getValue().method_26204()).toString());
            nbt.put("pos", new int[]{entry.getKey().method_10263(), entry.getKey().method_10264(), entry.getKey().method_10260()});
            class_2586 blockEntity = blockEntities.get(entry.getKey());
            if (blockEntity != null) {
                class_2487 data = new class_2487();
                blockEntity.method_11007(data, method_30349());
                nbt.put("data", data);
            }
            blocks.add(nbt.toString());
        }
        Files.createDirectories(file.getParent());
        Files.write(file, blocks);
    }

    /** Host: loads what saveBlocks wrote, if the file exists. */
    public void loadBlocks(Path file) throws IOException {
        if (!Files.exists(file)) return;
        for (String line : Files.readAllLines(file)) {
            class_2487 nbt = class_2487.parseSnbt(line);
            int[] xyz = (int[]) nbt.get("pos");
            class_2338 pos = new class_2338(xyz[0], xyz[1], xyz[2]);
            class_2680 state = class_7923.field_41175.method_63535(class_2960.method_60654(nbt.method_10558("block"))).method_9564();
            blockStates.put(pos, state);
            if (state.method_26204() instanceof class_2343 provider && nbt.get("data") instanceof class_2487 data) {
                class_2586 blockEntity = provider.method_10123(pos, state);
                blockEntity.method_11014(data, method_30349());
                method_8438(blockEntity);
            }
        }
    }
}
