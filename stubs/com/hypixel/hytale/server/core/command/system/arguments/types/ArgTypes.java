// Stand-in for the game server's API, not its real code: how a command argument takes its words.
package com.hypixel.hytale.server.core.command.system.arguments.types;

public enum ArgTypes {
    /** One word. */
    STRING,
    /** The rest of the line. */
    GREEDY_STRING
}
