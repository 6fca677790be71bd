// Stand-in for the game server's type Message (not the real server): chat text.
package com.hypixel.hytale.server.core;

public final class Message {
    private final String text;

    private Message(String text) { this.text = text; }

    public static Message raw(String text) { return new Message(text); }

    @Override
    public String toString() { return text; }
}
