package com.mivorio.dev936288.app1072780;

/**
 * How the player takes its audio.
 */
public enum PlayerType { STREAM }
