// Stand-in for Minecraft's DrawContext (intermediary net.minecraft.class_332): a recording renderer.
// Nothing is drawn; every call appends an Op to ops, which the host prints or searches.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    /** One recorded draw call; kind is fill, outline, texture, text, item, count, tooltip, field or face. */
    public record Op(String kind, int x, int y, int w, int h, String text, int color) {
        @Override
        public String toString() {
            return kind + " @" + x + "," + y + " " + w + "x" + h + (text == null ? "" : " \"" + text + "\"");
        }
    }

    public final List<Op> ops = new ArrayList<>();

    public void record(String kind, int x, int y, int w, int h, String text, int color) {
        ops.add(new Op(kind, x, y, w, h, text, color));
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        record("fill", Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), null, color);
    }

    public void method_73198(int x, int y, int width, int height, int color) {
        record("outline", x, y, width, height, null, color);
    }

    public void method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        record("text", x, y, textRenderer.method_1727(text), textRenderer.field_2000, text, color);
    }

    public void method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        method_51433(textRenderer, text.getString(), x, y, color, shadow);
    }

    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        method_51433(textRenderer, text, centerX - textRenderer.method_1727(text) / 2, y, color, true);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_25300(textRenderer, text.getString(), centerX, y, color);
    }

    /** drawTexture: a width x height part of the texture at (u, v); recorded as a texture op without text. */
    public void method_25290(com.mojang.blaze3d.pipeline.RenderPipeline pipeline, class_2960 sprite, int x, int y, float u, float v,
            int width, int height, int textureWidth, int textureHeight) {
        record("texture", x, y, width, height, null, 0);
    }

    public void method_51427(class_1799 stack, int x, int y) {
        if (!stack.method_7960()) {
            record("item", x, y, 16, 16, stack.method_7964().getString(), 0);
        }
    }

    public void method_51431(class_327 textRenderer, class_1799 stack, int x, int y) {
        if (!stack.method_7960() && stack.method_7947() != 1) {
            record("count", x, y, 16, 16, Integer.toString(stack.method_7947()), 0);
        }
    }

    public void method_51438(class_327 textRenderer, class_2561 text, int x, int y) {
        method_51434(textRenderer, List.of(text), x, y);
    }

    public void method_51434(class_327 textRenderer, List<class_2561> lines, int x, int y) {
        List<String> strings = new ArrayList<>();
        for (class_2561 line : lines) {
            strings.add(line.getString());
        }
        record("tooltip", x, y, 0, 0, String.join(" | ", strings), 0);
    }
}
