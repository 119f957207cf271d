package com.calvomex.guerouabi.moulay;

/**
 * How audio is played. Tracks are streamed by the app's own service.
 */
public enum PlayerType
{
   STREAM
}
