// Stand-in for the game server's type ChangeVelocityType (not the real server).
package com.hypixel.hytale.protocol;

public enum ChangeVelocityType { Set }
