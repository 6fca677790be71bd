// Stand-in for the game server's system base type (not the real server).
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.query.Query;

public interface ISystem<S> {
    Query<S> getQuery();
}
