/*
 * Plain holder whose tags start as empty strings, so readers need no null checks.
 */
package com.mivorio.dev711371.app906305;

/**
 * The tags read from a track's file. A tag the file lacks is an empty string, never null.
 */
public class MetaData {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String comment = "";
}
