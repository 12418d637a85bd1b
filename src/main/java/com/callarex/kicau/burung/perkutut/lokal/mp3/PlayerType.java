package com.callarex.kicau.burung.perkutut.lokal.mp3;

/**
 * How the player plays its items. The PLAYER_TYPE extras carry the ordinal, 0 being STREAM.
 */
enum PlayerType {
    STREAM
}
