/*
 * Immutable room summary read from JSON, with each missing field defaulting: empty strings, zero
 * peers, at most 10 peers, unlocked.
 */
package ru.melvarex.boltun;

import org.json.JSONObject;

final class Room {
    final String id;
    final String name;
    final String hostNick;
    final int peerCount;
    final int maxPeers;
    final boolean locked;

    private Room(JSONObject json) {
        id = json.optString("id", "");
        name = json.optString("name", "");
        hostNick = json.optString("hostNick", "");
        peerCount = json.optInt("peerCount", 0);
        maxPeers = json.optInt("maxPeers", 10);
        locked = json.optBoolean("locked", false);
    }

    static Room fromJson(JSONObject json) {
        return new Room(json);
    }
}
