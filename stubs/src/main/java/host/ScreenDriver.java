// Part of the stand-in host: shows the local client's open screen (as the recording renderer saw it) and sends it
// mouse clicks, typed text and keys. Targets are numbered: first the screen's widgets, then every other text drawn.
package host;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_437;

final class ScreenDriver {
    /** Something on the screen that can be clicked at the centre of its box; drawn text shows its colour. */
    private record Target(String kind, String text, int x, int y, int w, int h, int color) {
        @Override
        public String toString() {
            return kind + " \"" + text + "\" @" + x + "," + y + " " + w + "x" + h + (kind.equals("text") ? String.format(" #%06X", color & 0xFFFFFF) : "");
        }
    }

    private final class_310 client;

    ScreenDriver(class_310 client) {
        this.client = client;
    }

    void run(String[] words, String line) {
        class_437 screen = client.field_1755;
        if (screen == null) {
            System.out.println("[Host] No screen is open");
            return;
        }
        switch (words[0]) {
            case "screen" -> show(screen);
            case "click" -> {
                boolean shift = words[words.length - 1].equals("shift"); // "click <index> shift" holds Shift while clicking
                if (shift) {
                    client.method_22683().pressedKeys.add(340);
                }
                click(screen, words.length > 2 && !shift // "click <x> <y>" clicks a point, e.g. a box without text
                        ? new Target("point", "", Integer.parseInt(words[1]), Integer.parseInt(words[2]), 0, 0, 0) : target(screen, words[1]));
                client.method_22683().pressedKeys.remove(340);
            }
            case "type" -> {
                click(screen, target(screen, words[1]));
                String[] parts = line.split("\\s+", 3);
                (parts.length > 2 ? parts[2] : "").codePoints().forEach(c -> screen.method_25400(new class_11905(c, 0)));
            }
            case "hover" -> { // the screen drawn with the mouse over a target: prints the tooltip it shows
                Target target = target(screen, words[1]);
                for (class_332.Op op : client.renderScreen(target.x() + target.w() / 2, target.y() + target.h() / 2).ops) {
                    if (op.kind().equals("tooltip")) {
                        System.out.println("[Screen] tooltip: " + op.text());
                    }
                }
            }
            case "key" -> screen.method_25404(new class_11908(Integer.parseInt(words[1]), 0, 0));
            case "close" -> {
                screen.method_25419();
                System.out.println("[Host] closed " + screen.getClass().getSimpleName());
            }
            default -> throw new IllegalArgumentException(words[0]);
        }
    }

    /** The screen drawn with the mouse off the screen, so nothing shows as hovered. */
    private List<Target> targets(class_437 screen, class_332 drawn) {
        List<Target> targets = new ArrayList<>();
        for (class_364 child : screen.method_25396()) {
            if (child instanceof class_339 widget) {
                String text = widget instanceof class_342 box ? box.method_1882() : widget.method_25369().getString();
                targets.add(new Target(widget instanceof class_342 ? "field" : "widget", text, widget.method_46426(), widget.method_46427(), widget.method_25368(), widget.method_25364(), 0));
            }
        }
        for (class_332.Op op : drawn.ops) {
            // Text fields that are children are listed above as widgets; tooltips follow the mouse; counts sit on their item.
            boolean listed = op.kind().equals("field") && targets.stream().anyMatch(t -> t.x() == op.x() && t.y() == op.y());
            if (op.text() != null && !listed && !List.of("tooltip", "count").contains(op.kind())) {
                targets.add(new Target(op.kind(), op.text(), op.x(), op.y(), op.w(), op.h(), op.color()));
            }
        }
        return targets;
    }

    private void show(class_437 screen) {
        class_332 drawn = client.renderScreen(-1, -1);
        System.out.println("[Screen] " + screen.getClass().getSimpleName() + " \"" + screen.method_25440().getString() + "\"");
        List<Target> targets = targets(screen, drawn);
        for (int i = 0; i < targets.size(); i++) {
            System.out.println("[Screen] " + i + ": " + targets.get(i));
        }
    }

    private Target target(class_437 screen, String index) {
        return targets(screen, client.renderScreen(-1, -1)).get(Integer.parseInt(index));
    }

    private static void click(class_437 screen, Target target) {
        class_11909 click = new class_11909(target.x() + target.w() / 2.0, target.y() + target.h() / 2.0, new class_11910(0, 0));
        System.out.println("[Host] click " + target + (screen.method_25402(click, false) ? "" : " (nothing happened)"));
    }
}
