package com.obrevik.nussadanraramp3;

/** How tracks are played. */
public enum PlayerType {
    STREAM
}
