// Stand-in for the game server's type Rotation (not the real server): quarter turns about y.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public enum Rotation { None, Ninety, OneEighty, TwoSeventy }
