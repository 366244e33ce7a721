// Stand-in for the game server's API, not its real code: what the server hands a plug-in it
// constructs. The stand-in has nothing to hand on.
package com.hypixel.hytale.server.core.plugin;

public class JavaPluginInit {
}
