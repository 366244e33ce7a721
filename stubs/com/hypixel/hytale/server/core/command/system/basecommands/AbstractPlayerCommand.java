// Stand-in for the game server's API, not its real code: a command that a player runs, executed on
// that player's world thread.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class AbstractPlayerCommand extends CommandBase {

    protected AbstractPlayerCommand(String name, String description) {
        super(name, description);
    }

    protected abstract void execute(CommandContext ctx, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);

    /** Queues execute on the player's world thread with that world's store and the player's entity. */
    @Override
    protected final void executeSync(CommandContext ctx) {
        PlayerRef player = ctx.getSender();
        World world = player.getWorld();
        world.execute(() -> execute(ctx, world.getEntityStore().getStore(), player.getReference(), player, world));
    }
}
