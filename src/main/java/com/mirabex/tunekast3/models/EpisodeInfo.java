package com.mirabex.tunekast3.models;

/**
 * The episode that the player works on. The pre-roll request tells where it stands: 0 nothing
 * requested yet, 4 its pre-roll playing, 5 the episode's own audio playing.
 */
public class EpisodeInfo {
    public static final int PREROLL_REQUEST_NONE = 0;
    public static final int PREROLL_REQUEST_PREROLL_PLAYING = 4;
    public static final int PREROLL_REQUEST_EPISODE_PLAYING = 5;

    private final String episodeId;
    private final String episodeUrl;
    private final String prerollUrl;
    private int prerollRequest = PREROLL_REQUEST_NONE;

    public EpisodeInfo(String episodeId, String episodeUrl, String prerollUrl) {
        this.episodeId = episodeId;
        this.episodeUrl = episodeUrl;
        this.prerollUrl = prerollUrl;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public String getEpisodeUrl() {
        return episodeUrl;
    }

    public String getPrerollUrl() {
        return prerollUrl;
    }

    public int getPrerollRequest() {
        return prerollRequest;
    }

    public void setPrerollRequest(int prerollRequest) {
        this.prerollRequest = prerollRequest;
    }
}
