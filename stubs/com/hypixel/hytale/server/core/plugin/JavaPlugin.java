// Stand-in for the game server's API, not its real code: the base of a plug-in, whose lifecycle
// the server drives.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.CommandRegistry;

public abstract class JavaPlugin {
    private final CommandRegistry commandRegistry = new CommandRegistry();

    protected JavaPlugin(JavaPluginInit init) {
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    protected void setup() {
    }

    protected void shutdown() {
    }

    /** Called by the server once the plug-in is constructed. */
    public final void start() {
        setup();
    }

    /** Called by the server when it stops. */
    public final void stop() {
        shutdown();
    }
}
