package com.Ha.Qur;

import java.util.List;
import java.util.Map;

/**
 * Builds an expanded playlist: what is copied from the current playlist, then one track for each
 * entry of the files array. A cancel before or during build() makes it return null.
 */
class PlaylistExpander extends PlaylistTask {

	private final Playlist playlist;
	private String[] files = new String[0];
	private String[] titles;
	private String[] descriptions;
	private String[] trackTypes;

	PlaylistExpander(String id, String title) {
		playlist = new Playlist(id, title);
	}

	PlaylistExpander withTitle(String title) {
		playlist.title = title;
		return this;
	}

	PlaylistExpander withDescription(String description) {
		playlist.description = description;
		return this;
	}

	PlaylistExpander withAuthor(String author) {
		playlist.author = author;
		return this;
	}

	PlaylistExpander withImageUrl(String imageUrl) {
		playlist.imageUrl = imageUrl;
		return this;
	}

	PlaylistExpander withLanguage(String language) {
		playlist.language = language;
		return this;
	}

	PlaylistExpander withSource(String source) {
		playlist.source = source;
		return this;
	}

	PlaylistExpander withLinkType(String linkType) {
		playlist.linkType = linkType;
		return this;
	}

	PlaylistExpander withProperties(Map<String, String> properties) {
		playlist.properties.putAll(properties);
		return this;
	}

	PlaylistExpander withSettings(Map<String, String> settings) {
		playlist.settings.putAll(settings);
		return this;
	}

	PlaylistExpander withExtras(Map<String, String> extras) {
		playlist.extras.putAll(extras);
		return this;
	}

	/** Keeps the given tracks ahead of the ones that build() adds. */
	PlaylistExpander withTracks(List<Track> tracks) {
		playlist.tracks.addAll(tracks);
		return this;
	}

	PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.trackTypes = trackTypes;
		return this;
	}

	PlaylistExpander withCurrentTrackIndex(int currentTrackIndex) {
		playlist.currentTrackIndex = currentTrackIndex;
		return this;
	}

	PlaylistExpander withShuffle(boolean shuffled) {
		playlist.shuffled = shuffled;
		return this;
	}

	PlaylistExpander withRepeatMode(int repeatMode) {
		playlist.repeatMode = repeatMode;
		return this;
	}

	/**
	 * Adds a track for each files entry. A blank files entry takes Track.DEFAULT_FILE, a blank
	 * track type Track.DEFAULT_TYPE, else the type's first non-white-space character; arrays
	 * shorter than the files array give blank entries.
	 */
	Playlist build() {
		if (state == TaskState.CANCELLED) {
			return null;
		}
		state = TaskState.RUNNING;
		for (int i = 0; i < files.length; i++) {
			if (state == TaskState.CANCELLED) {
				return null;
			}
			String file = entry(files, i);
			String type = entry(trackTypes, i);
			playlist.tracks.add(new Track(file.length() == 0 ? Track.DEFAULT_FILE : file,
					entry(titles, i), entry(descriptions, i),
					type.length() == 0 ? Track.DEFAULT_TYPE : type.charAt(0)));
		}
		if (state == TaskState.CANCELLED) {
			return null;
		}
		state = TaskState.FINISHED;
		return playlist;
	}

	/** The trimmed entry at i, or "" where the array is missing or shorter. */
	private static String entry(String[] array, int i) {
		return (array != null && i < array.length && array[i] != null) ? array[i].trim() : "";
	}

	void cancel() {
		state = TaskState.CANCELLED;
	}
}
