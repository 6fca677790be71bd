// Stand-in for the game server's type Damage (not the real server): damage about to be dealt to
// an entity; the Damage systems see it before the host's ApplyDamage.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.system.EcsEvent;

public final class Damage extends EcsEvent {
    private final DamageCause cause;
    private float amount;

    public Damage(DamageCause cause, float amount) { this.cause = cause; this.amount = amount; }

    public DamageCause getCause() { return cause; }

    public float getAmount() { return amount; }

    public void setAmount(float amount) { this.amount = amount; }
}
