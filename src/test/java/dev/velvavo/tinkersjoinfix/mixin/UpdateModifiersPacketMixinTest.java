/*
 * Checks that UpdateModifiersPacketMixin's handle applies the update by calling handleThreadsafe
 * with the context it is given, on the caller's own thread. It also checks how failures leave
 * handle and that the mod's Mixin config names the class. Packet records each call so the tests
 * can inspect it.
 */
package dev.velvavo.tinkersjoinfix.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStreamReader;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class UpdateModifiersPacketMixinTest {

    /** Stands in for what the network hands the packet. */
    static final class Context {
        /**
         * When set, handleThreadsafe throws it, to test how handle passes failures on.
         */
        Exception failure;
    }

    /** Stands in for Tinkers' packet with the mixin merged in, as Mixin does in the game. */
    static final class Packet extends UpdateModifiersPacketMixin {
        Context handled;
        Thread thread;

        /**
         * Records the context and the thread it ran on, showing that handle reached it.
         */
        public void handleThreadsafe(Context context) throws Exception {
            handled = context;
            thread = Thread.currentThread();
            if (context.failure != null) throw context.failure;
        }
    }

    @Test
    void handleAppliesTheUpdateOnTheCallingThread() throws Exception {
        Packet packet = new Packet();
        Context context = new Context();
        packet.handle(() -> context);
        assertSame(context, packet.handled);
        assertSame(Thread.currentThread(), packet.thread);

        // The loader hands the config named in fabric.mod.json to Mixin; it must list this class.
        JsonObject mixins = json(json("fabric.mod.json").getAsJsonArray("mixins").get(0).getAsString());
        assertEquals(UpdateModifiersPacketMixin.class.getName(),
                mixins.get("package").getAsString() + "." + mixins.getAsJsonArray("mixins").get(0).getAsString());
    }

    @Test
    void errorsComeOutOfHandle() {
        Packet packet = new Packet();
        Context context = new Context();
        context.failure = new IllegalStateException("update failed");
        // Unchecked exceptions leave handle unchanged, a checked IOException comes wrapped in a
        // RuntimeException as its cause, and a value that is not a Context gives a
        // RuntimeException saying could not apply.
        assertSame(context.failure, assertThrows(IllegalStateException.class, () -> packet.handle(() -> context)));
        context.failure = new IOException("update failed");
        assertSame(context.failure, assertThrows(RuntimeException.class, () -> packet.handle(() -> context)).getCause());
        RuntimeException e = assertThrows(RuntimeException.class, () -> packet.handle(() -> "no context"));
        assertTrue(e.getMessage().contains("could not apply"));
    }

    private static JsonObject json(String resource) throws IOException {
        try (InputStreamReader r = new InputStreamReader(
                UpdateModifiersPacketMixinTest.class.getClassLoader().getResourceAsStream(resource))) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }
}
