// Stand-in for the game server's type CaveType (not the real server). The stand-in generator carves
// no caves, so a cave type holds nothing.
package com.hypixel.hytale.server.worldgen.cave;

public final class CaveType {
}
