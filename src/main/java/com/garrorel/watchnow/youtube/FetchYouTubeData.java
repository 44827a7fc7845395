/*
 * Two values, one per kind of YouTube Data API request.
 */
package com.garrorel.watchnow.youtube;

/**
 * What a YouTube Data API request fetches: the video categories, or the videos of one category.
 */
public enum FetchYouTubeData {
    Category,
    Video
}
