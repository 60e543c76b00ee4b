// Stand-in for Minecraft's EntityType (intermediary net.minecraft.class_1299): the vanilla types the mod and the
// host use, registered under their vanilla ids; create() makes a plain entity of the type.
package net.minecraft;

/**
 * Only nine types are registered here, and they carry no spawn group, size or other settings,
 * unlike Minecraft's EntityType.
 */
public final class class_1299<T extends class_1297> implements class_5575<class_1297, T> {
    public static final class_1299<class_1657> field_6097 = register("player", null, class_1657.class);
    public static final class_1299<class_1542> field_6052 = register("item",
            (type, world) -> new class_1542(type, world), class_1542.class);
    /**
     * Villager, zombie, skeleton, creeper, cow and pig each create a plain mob of this class,
     * whereas Minecraft creates each type's own entity class.
     */
    public static final class_1299<class_1308> field_6077 = register("villager", class_1308::new, class_1308.class);
    public static final class_1299<class_1308> field_6051 = register("zombie", class_1308::new, class_1308.class);
    public static final class_1299<class_1308> field_6137 = register("skeleton", class_1308::new, class_1308.class);
    public static final class_1299<class_1308> field_6046 = register("creeper", class_1308::new, class_1308.class);
    public static final class_1299<class_1308> field_6085 = register("cow", class_1308::new, class_1308.class);
    public static final class_1299<class_1308> field_6093 = register("pig", class_1308::new, class_1308.class);
    public static final class_1299<class_1309> field_6131 = register("armor_stand", class_1309::new, class_1309.class);

    private final class_4049<T> factory;
    private final Class<T> entityClass;
    private String translationKey;

    private class_1299(class_4049<T> factory, Class<T> entityClass) {
        this.factory = factory;
        this.entityClass = entityClass;
    }

    private static <T extends class_1297> class_1299<T> register(String path, class_4049<T> factory, Class<T> entityClass) {
        class_2960 id = class_2960.method_60656(path);
        class_1299<T> type = new class_1299<>(factory, entityClass);
        type.translationKey = "entity." + id.method_12836() + "." + id.method_12832();
        return class_2378.method_10230(class_7923.field_41177, id, type);
    }

    /** create(world, reason): a new entity of this type, not yet in the world; null for types that can't be made so. */
    public T method_5883(class_1937 world, class_3730 reason) {
        return factory == null ? null : factory.create(this, world);
    }

    /** isIn */
    public boolean method_20210(class_6862<class_1299<?>> tag) {
        return class_7923.field_41177.isIn(tag, this);
    }

    public class_2561 method_5897() {
        return class_2561.method_43471(translationKey);
    }

    @Override
    public T method_31796(class_1297 entity) {
        return entity.method_5864() == this ? entityClass.cast(entity) : null;
    }

    @Override
    public String toString() {
        return translationKey;
    }

    @FunctionalInterface
    public interface class_4049<T extends class_1297> {
        T create(class_1299<T> type, class_1937 world);
    }
}
