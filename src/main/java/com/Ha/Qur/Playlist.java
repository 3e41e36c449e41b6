/*
 * A serializable record of one playlist: its id and descriptive strings, three string maps, its
 * track list, and its play position and modes. The fields are package-private so PlaylistExpander
 * sets them directly. The getters return the live maps and list rather than copies, so any change
 * a caller makes also changes the playlist.
 */
package com.Ha.Qur;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/** A playlist: its tracks, what describes it, and how it plays. PlaylistExpander builds it. */
public class Playlist implements Serializable {

	/**
	 * A fixed serialVersionUID lets stored instances deserialize while the fields stay compatible;
	 * changing it makes them unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Only the id is final; the title given here can later be replaced by
	 * PlaylistExpander.withTitle.
	 */
	final String id;
	String title;
	String description;
	String author;
	String imageUrl;
	String language;
	String source;
	String linkType;
	final HashMap<String, String> properties = new HashMap<String, String>();
	final HashMap<String, String> settings = new HashMap<String, String>();
	final HashMap<String, String> extras = new HashMap<String, String>();
	final ArrayList<Track> tracks = new ArrayList<Track>();
	/**
	 * These three start at 0, false and 0 unless the expander sets them.
	 */
	int currentTrackIndex;
	boolean shuffled;
	int repeatMode;

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getAuthor() {
		return author;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getLanguage() {
		return language;
	}

	public String getSource() {
		return source;
	}

	public String getLinkType() {
		return linkType;
	}

	public HashMap<String, String> getProperties() {
		return properties;
	}

	public HashMap<String, String> getSettings() {
		return settings;
	}

	public HashMap<String, String> getExtras() {
		return extras;
	}

	/**
	 * The returned list is the playlist's own, so adding to it adds tracks.
	 */
	public ArrayList<Track> getTracks() {
		return tracks;
	}

	public int getCurrentTrackIndex() {
		return currentTrackIndex;
	}

	public boolean isShuffled() {
		return shuffled;
	}

	public int getRepeatMode() {
		return repeatMode;
	}
}
