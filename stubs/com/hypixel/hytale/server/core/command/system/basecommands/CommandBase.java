// Stand-in for the game server's API, not its real code: a command with subcommands and required
// arguments, run on the caller's thread.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class CommandBase {
    private final String name;
    private final Map<String, CommandBase> subCommands = new LinkedHashMap<>();
    private final List<RequiredArg<?>> arguments = new ArrayList<>();
    /** Until requireNoPermission, only operators (holders of "*") may run the command. */
    private boolean operatorsOnly = true;

    protected CommandBase(String name, String description) {
        this.name = name.toLowerCase();
    }

    public String getName() {
        return name;
    }

    public void addSubCommand(CommandBase command) {
        subCommands.put(command.name, command);
    }

    protected void requireNoPermission() {
        operatorsOnly = false;
    }

    protected RequiredArg<String> withRequiredArg(String name, String description, ArgTypes type) {
        RequiredArg<String> arg = new RequiredArg<>(name, type);
        arguments.add(arg);
        return arg;
    }

    protected abstract void executeSync(CommandContext ctx);

    /**
     * Runs the subcommand that the first word names, else parses the arguments in order from the
     * input and runs this command; a missing argument is answered with the usage line.
     */
    public void dispatch(CommandContext ctx, String path, String input) {
        if (operatorsOnly && !PermissionsModule.get().hasPermission(ctx.getSender().getUuid(), "*")) {
            ctx.sendMessage(Message.raw("You do not have permission to use " + path + "."));
            return;
        }
        String[] words = input.trim().split("\\s+", 2);
        CommandBase sub = subCommands.get(words[0].toLowerCase());
        if (sub != null) {
            sub.dispatch(ctx, path + " " + sub.name, words.length > 1 ? words[1] : "");
            return;
        }
        String rest = input.trim();
        for (RequiredArg<?> arg : arguments) {
            if (rest.isEmpty()) {
                StringBuilder usage = new StringBuilder("Usage: " + path);
                for (RequiredArg<?> a : arguments) usage.append(" <").append(a.getName()).append(">");
                ctx.sendMessage(Message.raw(usage.toString()));
                return;
            }
            String[] next = rest.split("\\s+", 2);
            boolean greedy = arg.getType() == ArgTypes.GREEDY_STRING;
            ctx.setArgument(arg, greedy ? rest : next[0]);
            rest = greedy || next.length < 2 ? "" : next[1];
        }
        executeSync(ctx);
    }
}
