// Stand-in for Minecraft's ActionResult (intermediary net.minecraft.class_1269) and its result kinds.
package net.minecraft;

public interface class_1269 {
    class_9860 field_5812 = new class_9860("SUCCESS");
    class_9860 field_21466 = new class_9860("CONSUME");
    class_9859 field_5811 = new class_9859();
    class_9857 field_5814 = new class_9857();

    /**
     * Holds only a name, while Minecraft's success result also carries a swing source and item
     * context.
     */
    final class class_9860 implements class_1269 {
        private final String name;

        private class_9860(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    final class class_9859 implements class_1269 {
        private class_9859() {
        }

        @Override
        public String toString() {
            return "PASS";
        }
    }

    final class class_9857 implements class_1269 {
        private class_9857() {
        }

        @Override
        public String toString() {
            return "FAIL";
        }
    }
}
