// Stand-in for the game server's API, not its real code: one run of a command, with its sender,
// its parsed arguments and where its replies go.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class CommandContext {
    private final PlayerRef sender;
    private final Consumer<Message> replies;
    private final Map<RequiredArg<?>, Object> arguments = new HashMap<>();

    public CommandContext(PlayerRef sender, Consumer<Message> replies) {
        this.sender = sender;
        this.replies = replies;
    }

    public PlayerRef getSender() {
        return sender;
    }

    public void sendMessage(Message message) {
        replies.accept(message);
    }

    public void setArgument(RequiredArg<?> arg, Object value) {
        arguments.put(arg, value);
    }

    public Object getArgument(RequiredArg<?> arg) {
        return arguments.get(arg);
    }
}
