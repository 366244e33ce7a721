/*
 * Stand-in for the game server, not its real code: a small console that plays the server's part
 * for the plug-in, and no more. It loads the plug-in that manifest.json on the classpath names,
 * makes the world "default" with a wall of solid blocks across z = 0, and reads lines from
 * standard input:
 *   <player> /<command ...>          runs the command as that player; replies are printed
 *   <player> /tp <x> <y> <z> <yaw>   moves the player (yaw in degrees, 0 looks toward -Z)
 *   op <player>                      makes the player an operator (holds "*")
 *   entities                         prints the world's entities
 * A player joins on the first line that names them, at (0.5, 64, 10.5) facing the wall. Each line
 * lets the work it started finish before the next; at the end of input it prints the entities
 * and stops the plug-in. There is no networking, rendering, physics or game logic.
 */
package com.hypixel.hytale.server.core;

import com.google.gson.JsonParser;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.Supplier;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class HytaleServer {
    public static final ScheduledThreadPoolExecutor SCHEDULED_EXECUTOR = new ScheduledThreadPoolExecutor(1, task -> {
        Thread thread = new Thread(task, "scheduler");
        thread.setDaemon(true);
        return thread;
    });

    private final PrintStream out;
    private final World world;
    private final Map<String, PlayerRef> players = new HashMap<>();
    private JavaPlugin plugin;

    public HytaleServer(PrintStream out) {
        this.out = out;
        new PermissionsModule();
        world = new Universe().addWorld("default");
        for (int x = -32; x <= 32; x++) {
            for (int y = 48; y <= 96; y++) world.setSolid(new Vector3i(x, y, 0));
        }
    }

    public static void main(String[] args) throws Exception {
        HytaleServer server = new HytaleServer(System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) server.handle(line);
        server.stop();
    }

    /** Constructs the class that manifest.json names as Main and calls its setup(). */
    public void start() throws Exception {
        ClassLoader loader = HytaleServer.class.getClassLoader();
        try (Reader manifest = new InputStreamReader(loader.getResourceAsStream("manifest.json"), StandardCharsets.UTF_8)) {
            String main = JsonParser.parseReader(manifest).getAsJsonObject().get("Main").getAsString();
            plugin = (JavaPlugin) Class.forName(main, true, loader).getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit());
        }
        plugin.start();
    }

    /**
     * Handles one console line, then lets the work it queued or scheduled run, as the time between
     * two typed lines would.
     */
    public void handle(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("entities")) {
            printEntities();
        } else if (words[0].equals("op") && words.length == 2) {
            PermissionsModule.get().addPermission(player(words[1]).getUuid(), "*");
        } else if (words.length >= 2 && words[1].startsWith("/")) {
            PlayerRef player = player(words[0]);
            if (words[1].equals("/tp") && words.length == 6) {
                Vector3d position = new Vector3d(Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4]));
                Rotation3f rotation = new Rotation3f(0, (float) Math.toRadians(Double.parseDouble(words[5])), 0);
                onWorldThread(() -> {
                    world.getEntityStore().getStore().putComponent(player.getReference(),
                        TransformComponent.getComponentType(), new TransformComponent(position, rotation));
                    return null;
                });
            } else {
                plugin.getCommandRegistry().dispatch(new CommandContext(player,
                    message -> out.println("[" + player.getUsername() + "] " + message.getText())),
                    line.trim().substring(words[0].length()));
            }
            settle();
        } else if (!line.isBlank()) {
            out.println("Unknown line: " + line);
        }
    }

    /** Waits for the world's queued work, lets the tasks it scheduled run, then waits for what they queued. */
    private void settle() throws Exception {
        onWorldThread(() -> null);
        while (!SCHEDULED_EXECUTOR.getQueue().isEmpty()) Thread.sleep(10);
        SCHEDULED_EXECUTOR.submit(() -> { }).get();
        onWorldThread(() -> null);
    }

    /** Lets pending work run, prints the entities and calls the plug-in's shutdown(). */
    public void stop() throws Exception {
        printEntities();
        plugin.stop();
    }

    private void printEntities() throws Exception {
        settle();
        onWorldThread(() -> {
            Store<EntityStore> store = world.getEntityStore().getStore();
            out.println("Entities: " + store.getRefs().size());
            for (Ref<EntityStore> ref : store.getRefs()) {
                UUID id = store.getComponent(ref, UUIDComponent.getComponentType()).getUuid();
                TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
                ModelComponent model = store.getComponent(ref, ModelComponent.getComponentType());
                Vector3d pos = transform.getPosition();
                String what = model != null ? model.getModel().getName() : players.values().stream()
                    .filter(p -> p.getReference() == ref).map(p -> "player " + p.getUsername()).findFirst().orElse("-");
                out.printf("  %s %s at (%.2f, %.2f, %.2f) yaw %.0f scale %s%n", id.toString().substring(0, 8), what,
                    pos.x, pos.y, pos.z,
                    (Math.toDegrees(transform.getRotation().getYaw()) % 360 + 360) % 360,
                    model == null ? "-" : String.format("%.2f", model.getModel().getScale()));
            }
            return null;
        });
    }

    /** The player of that name, who joins in front of the wall, facing it, on first use. */
    private PlayerRef player(String name) {
        return players.computeIfAbsent(name, n -> onWorldThread(() -> {
            Store<EntityStore> store = world.getEntityStore().getStore();
            Ref<EntityStore> ref = store.addEntity();
            UUID uuid = UUID.nameUUIDFromBytes(("player:" + n).getBytes(StandardCharsets.UTF_8));
            store.putComponent(ref, UUIDComponent.getComponentType(), new UUIDComponent(uuid));
            store.putComponent(ref, TransformComponent.getComponentType(),
                new TransformComponent(new Vector3d(0.5, 64, 10.5), new Rotation3f(0, 0, 0)));
            return new PlayerRef(uuid, n, ref, world);
        }));
    }

    private <T> T onWorldThread(Supplier<T> task) {
        return CompletableFuture.supplyAsync(task, world::execute).join();
    }
}
