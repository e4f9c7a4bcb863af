/*
 * Lists the ways remote tracks can be played; streaming is the only one.
 */
package unnamed;

/**
 * How the user prefers to hear remote tracks.
 */
public enum StreamType {
    STREAM
}
