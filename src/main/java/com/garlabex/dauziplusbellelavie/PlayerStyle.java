/*
 * Names the layout of the player screen; STREAM is its only value.
 */
package com.garlabex.dauziplusbellelavie;

/**
 * The style of the player screen.
 */
public enum PlayerStyle {
    STREAM
}
