// Stand-in for the game server's API, not its real code: a plug-in's commands, and the dispatch of
// a typed line to them.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandRegistry {
    private final Map<String, CommandBase> commands = new ConcurrentHashMap<>();

    public void registerCommand(CommandBase command) {
        commands.put(command.getName(), command);
    }

    /** Runs a line such as "/gholo set Red 2 Hello|World" for the context's sender. */
    public void dispatch(CommandContext ctx, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+", 2);
        CommandBase command = commands.get(words[0].toLowerCase());
        if (command == null) {
            ctx.sendMessage(Message.raw("Unknown command: /" + words[0]));
            return;
        }
        command.dispatch(ctx, "/" + command.getName(), words.length > 1 ? words[1] : "");
    }
}
