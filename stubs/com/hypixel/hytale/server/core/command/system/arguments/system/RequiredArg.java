// Stand-in for the game server's API, not its real code: an argument a command cannot run without.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;

public class RequiredArg<T> {
    private final String name;
    private final ArgTypes type;

    public RequiredArg(String name, ArgTypes type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public ArgTypes getType() {
        return type;
    }

    @SuppressWarnings("unchecked")
    public T get(CommandContext ctx) {
        return (T) ctx.getArgument(this);
    }
}
