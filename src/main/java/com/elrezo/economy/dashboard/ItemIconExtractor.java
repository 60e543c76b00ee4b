/*
 * Finds an item's icon in a mod's assets and returns it as PNG bytes. It tries the item texture
 * directly, then the texture named by the item's model (following parent models), then a block
 * texture at the same path. All file access goes through the ModAssetResolver, and each namespace
 * is mapped to its owning mod once and remembered in namespaceMods. Textures are accepted only
 * when they begin as a PNG and stay within size limits, and tall animation strips are cut down to
 * their first square frame. Lookup failures return null instead of throwing.
 */
package com.elrezo.economy.dashboard;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

final class ItemIconExtractor {
    /**
     * Depth 0 is the starting model, so at most five models in one parent chain are read before
     * giving up.
     */
    private static final int MAX_PARENT_DEPTH = 4;
    /**
     * Upper bound on any raw PNG or JSON asset, checked after its bytes are loaded.
     */
    private static final int MAX_SOURCE_BYTES = 512 * 1024;
    /**
     * Applied after cropping, so an oversized strip still passes if its first frame is small
     * enough.
     */
    private static final int MAX_ICON_BYTES = 32 * 1024;

    private final ModAssetResolver resolver;
    /**
     * Caches resolver answers per namespace; an empty string marks a namespace with no owning mod,
     * so a failed lookup is not repeated.
     */
    private final Map<String, String> namespaceMods = new HashMap<>();

    ItemIconExtractor(ModAssetResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Returns null when none of the three sources yields an acceptable texture. For namespace a
     * and path b it tries textures/item/b.png, then items/b.json and models/item/b.json, then
     * textures/block/b.png, all under assets/a.
     */
    byte[] extract(String namespace, String path) {
        byte[] direct = readTexture(namespace, "item/" + path);
        if (direct != null) {
            return direct;
        }
        byte[] fromModel = readFromModelChain(namespace, path);
        if (fromModel != null) {
            return fromModel;
        }
        return readTexture(namespace, "block/" + path);
    }

    /**
     * The item definition's model is tried first; if it yields nothing, the conventional item
     * model id is the fallback.
     */
    private byte[] readFromModelChain(String namespace, String path) {
        JsonObject definition = readJson(namespace, "items/" + path + ".json");
        if (definition != null) {
            String model = itemDefinitionModel(definition);
            if (model != null) {
                byte[] texture = readFromModel(model, 0);
                if (texture != null) {
                    return texture;
                }
            }
        }
        return readFromModel(namespace + ":item/" + path, 0);
    }

    /**
     * Only a string at model.model is read; any other definition shape yields null, and the caller
     * falls back.
     */
    private static String itemDefinitionModel(JsonObject definition) {
        JsonElement model = definition.get("model");
        if (model == null || !model.isJsonObject()) {
            return null;
        }
        JsonElement nested = model.getAsJsonObject().get("model");
        return nested != null && nested.isJsonPrimitive() ? nested.getAsString() : null;
    }

    /**
     * A model whose own texture cannot be read still defers to its parent.
     */
    private byte[] readFromModel(String modelId, int depth) {
        if (depth > MAX_PARENT_DEPTH) {
            return null;
        }
        String namespace = namespaceOf(modelId);
        String path = pathOf(modelId);
        JsonObject model = readJson(namespace, "models/" + path + ".json");
        if (model == null) {
            return null;
        }
        String texture = pickTexture(model);
        if (texture != null) {
            byte[] image = readTexture(namespaceOf(texture), pathOf(texture));
            if (image != null) {
                return image;
            }
        }
        JsonElement parent = model.get("parent");
        return parent != null && parent.isJsonPrimitive()
                ? readFromModel(parent.getAsString(), depth + 1)
                : null;
    }

    private static String pickTexture(JsonObject model) {
        JsonElement textures = model.get("textures");
        if (textures == null || !textures.isJsonObject()) {
            return null;
        }
        JsonObject map = textures.getAsJsonObject();
        // Well-known keys are preferred, then any other key in map order.
        for (String key : new String[] {"layer0", "all", "0", "particle"}) {
            String texture = textureValue(map, key);
            if (texture != null) {
                return texture;
            }
        }
        for (String key : map.keySet()) {
            String texture = textureValue(map, key);
            if (texture != null) {
                return texture;
            }
        }
        return null;
    }

    private static String textureValue(JsonObject textures, String key) {
        JsonElement element = textures.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        String value = element.getAsString().trim();
        // Values starting with # refer to other texture variables and are not resolved here, so
        // they are skipped.
        return value.isEmpty() || value.startsWith("#") ? null : value;
    }

    private byte[] readTexture(String namespace, String texturePath) {
        byte[] png = readAsset(namespace, "textures/" + texturePath + ".png");
        if (png == null || png.length > MAX_SOURCE_BYTES || !isPng(png)) {
            return null;
        }
        byte[] frame = firstAnimationFrame(png);
        return frame.length <= MAX_ICON_BYTES ? frame : null;
    }

    private JsonObject readJson(String namespace, String assetPath) {
        byte[] raw = readAsset(namespace, assetPath);
        if (raw == null || raw.length > MAX_SOURCE_BYTES) {
            return null;
        }
        try {
            JsonElement parsed = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private byte[] readAsset(String namespace, String assetPath) {
        String modId = modIdForNamespace(namespace);
        if (modId == null) {
            return null;
        }
        try {
            // Resolver exceptions are turned into null so a bad mod file ends only this lookup.
            return resolver.readAsset(modId, "assets/" + namespace + "/" + assetPath);
        } catch (Exception ignored) {
            return null;
        }
    }

    private String modIdForNamespace(String namespace) {
        String cached = namespaceMods.get(namespace);
        if (cached != null) {
            return cached.isEmpty() ? null : cached;
        }
        String modId;
        try {
            modId = resolver.modIdForNamespace(namespace);
        } catch (Exception ignored) {
            modId = null;
        }
        // Stores an empty string instead of null so that get can tell a cached miss apart from an
        // unseen namespace.
        namespaceMods.put(namespace, modId == null ? "" : modId);
        return modId;
    }

    private static byte[] firstAnimationFrame(byte[] png) {
        // Offsets 16 and 20 hold the width and height of the IHDR chunk, which isPng has confirmed
        // comes first.
        int width = readInt(png, 16);
        int height = readInt(png, 20);
        // Only images taller than wide, with a height that is an exact multiple of the width,
        // count as frame strips. For example, 16x64 holds four 16x16 frames and is cut to the top
        // 16x16.
        if (width <= 0 || height <= width || height % width != 0) {
            return png;
        }
        try {
            BufferedImage full = ImageIO.read(new ByteArrayInputStream(png));
            // The decoded size must match the header; otherwise the original bytes are kept.
            if (full == null || full.getWidth() != width || full.getHeight() != height) {
                return png;
            }
            BufferedImage frame = full.getSubimage(0, 0, width, width);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(frame, "png", out);
            byte[] cropped = out.toByteArray();
            return cropped.length > 0 ? cropped : png;
        } catch (Exception | OutOfMemoryError ignored) {
            return png;
        }
    }

    private static boolean isPng(byte[] data) {
        // 24 bytes covers the signature, the chunk length and type, and the width and height read
        // later.
        if (data.length < 24) {
            return false;
        }
        byte[] signature = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
        for (int i = 0; i < signature.length; i++) {
            if (data[i] != signature[i]) {
                return false;
            }
        }
        return data[12] == 'I' && data[13] == 'H' && data[14] == 'D' && data[15] == 'R';
    }

    private static int readInt(byte[] data, int offset) {
        if (offset + 4 > data.length) {
            return -1;
        }
        return ((data[offset] & 0xff) << 24)
                | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8)
                | (data[offset + 3] & 0xff);
    }

    /**
     * Ids without a colon belong to the fixed default namespace.
     */
    private static String namespaceOf(String id) {
        int separator = id.indexOf(':');
        return separator >= 0 ? id.substring(0, separator) : "minecraft";
    }

    private static String pathOf(String id) {
        int separator = id.indexOf(':');
        return separator >= 0 ? id.substring(separator + 1) : id;
    }
}
