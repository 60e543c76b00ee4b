// Stand-in for Minecraft's ServerCommandSource (intermediary net.minecraft.class_2168): who runs a command — a
// player, or the console (permission level 4, at the overworld spawn). Feedback to a player goes through its
// sendMessage; console feedback is printed as "[Server] text".
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.server.MinecraftServer;

import java.util.function.Supplier;

public class class_2168 implements class_2172 {
    private static final SimpleCommandExceptionType REQUIRES_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final MinecraftServer server;
    private final class_3222 player;
    private final int level;
    private final class_3218 world;
    private final class_243 position;
    private final class_241 rotation;

    /** The command source of a player, or of the console when player is null. */
    public class_2168(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.player = player;
        if (player != null) {
            this.level = player.method_5687();
            this.world = player.method_51469();
            this.position = new class_243(player.method_23317(), player.method_23318(), player.method_23321());
            this.rotation = new class_241(player.method_36454());
        } else {
            this.level = 4;
            this.world = server.method_30002();
            this.position = new class_243(0.5, 64.0, 0.5);
            this.rotation = class_241.field_1340;
        }
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public class_3218 method_9225() {
        return world;
    }

    public class_243 method_9222() {
        return position;
    }

    public class_241 method_9210() {
        return rotation;
    }

    public class_3222 method_44023() {
        return player;
    }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) throw REQUIRES_PLAYER.create();
        return player;
    }

    public boolean method_9259(int level) {
        return this.level >= level;
    }

    public void method_45068(class_2561 message) {
        if (player != null) {
            player.method_64398(message);
        } else {
            System.out.println("[Server] " + message.getString());
        }
    }

    /** sendFeedback: the text goes to the source; broadcastToOps is not relayed to other operators. */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        method_45068(feedback.get());
    }

    public void method_9213(class_2561 message) {
        method_45068(message);
    }
}
