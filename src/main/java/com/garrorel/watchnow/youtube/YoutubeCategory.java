/*
 * Plain data holder; renaming a field changes the keys of the cached JSON.
 */
package com.garrorel.watchnow.youtube;

/**
 * A video category, played as a channel. Gson caches the list as JSON by these field names.
 */
public class YoutubeCategory {
    public String Id;
    public String Title;
}
