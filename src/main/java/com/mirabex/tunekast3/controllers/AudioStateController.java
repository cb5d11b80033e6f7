package com.mirabex.tunekast3.controllers;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Where the radio's start sequence stands: its pre-roll ad, and the breaking news items waiting
 * to play.
 */
public class AudioStateController {
    private boolean processingPreRollAudio;
    private boolean audioAdPlayed;
    private boolean processingBreakingNews;
    private boolean breakingNewsPlaying;
    private boolean streamBeforeBreakingNews;
    private final Queue<String> breakingNews = new LinkedList<String>();

    public synchronized boolean isProcessingPreRollAudio() {
        return processingPreRollAudio;
    }

    public synchronized void setProcessingPreRollAudio(boolean processingPreRollAudio) {
        this.processingPreRollAudio = processingPreRollAudio;
    }

    public synchronized boolean isAudioAdPlayed() {
        return audioAdPlayed;
    }

    public synchronized void setAudioAdPlayed(boolean audioAdPlayed) {
        this.audioAdPlayed = audioAdPlayed;
    }

    public synchronized boolean isProcessingBreakingNews() {
        return processingBreakingNews;
    }

    public synchronized void setProcessingBreakingNews(boolean processingBreakingNews) {
        this.processingBreakingNews = processingBreakingNews;
    }

    public synchronized boolean isBreakingNewsPlaying() {
        return breakingNewsPlaying;
    }

    public synchronized void setBreakingNewsPlaying(boolean breakingNewsPlaying) {
        this.breakingNewsPlaying = breakingNewsPlaying;
    }

    /**
     * Whether the stream played when the breaking news began, so that it plays again after them.
     */
    public synchronized boolean isStreamBeforeBreakingNews() {
        return streamBeforeBreakingNews;
    }

    public synchronized void setStreamBeforeBreakingNews(boolean streamBeforeBreakingNews) {
        this.streamBeforeBreakingNews = streamBeforeBreakingNews;
    }

    public synchronized void addBreakingNews(String url) {
        breakingNews.add(url);
    }

    /**
     * The next breaking news address, or null when none is left.
     */
    public synchronized String pollBreakingNews() {
        return breakingNews.poll();
    }

    public synchronized void clearBreakingNews() {
        breakingNews.clear();
    }
}
