/*
 * A plain holder of one fan item: four fields are public and read directly, seven private ones go
 * through accessors, and no list is created here, so each list stays null until set.
 */
package com.apps.bsideme.clientmodule.model;

import com.apps.bsideme.clientmodule.enumeration.InteractType;

import java.util.ArrayList;

/**
 * One item a fan sent in: a voice question or an uploaded photo or video.
 */
public class Interact {
    public String id;
    public long created;
    /**
     * Public like id, created and user, unlike the other lists, which use accessors.
     */
    public ArrayList<Audio> audios;
    public User user;

    private boolean listened;
    private ArrayList<Picture> pictures;
    private String text;
    private int numberOfStars;
    private boolean starred;
    private InteractType type;
    private ArrayList<Video> videos;

    public boolean isListened() {
        return listened;
    }

    public void setListened(boolean listened) {
        this.listened = listened;
    }

    public ArrayList<Picture> getPictures() {
        return pictures;
    }

    public void setPictures(ArrayList<Picture> pictures) {
        // Stores the caller's list itself, so later changes to it show through here; the videos
        // setter does the same.
        this.pictures = pictures;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getNumberOfStars() {
        return numberOfStars;
    }

    public void setNumberOfStars(int numberOfStars) {
        this.numberOfStars = numberOfStars;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public InteractType getType() {
        return type;
    }

    public void setType(InteractType type) {
        this.type = type;
    }

    public ArrayList<Video> getVideos() {
        return videos;
    }

    public void setVideos(ArrayList<Video> videos) {
        this.videos = videos;
    }
}
