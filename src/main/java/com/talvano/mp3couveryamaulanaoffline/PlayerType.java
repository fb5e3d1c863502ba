/*
 * Names the single playback kind that is passed between components as an ordinal.
 */
package com.talvano.mp3couveryamaulanaoffline;

/**
 * How AudioService plays a track. The app has one kind: STREAM, where MediaPlayer reads the asset
 * or url itself. Its ordinal (0) is what the PLAYER_TYPE extras carry.
 */
public enum PlayerType {
    STREAM
}
