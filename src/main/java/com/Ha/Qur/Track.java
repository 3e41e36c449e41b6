package com.Ha.Qur;

import java.io.Serializable;

/** One track of a playlist: its audio file, title, description and a one-character type. */
final class Track implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The file of a track whose files entry is blank: the default reader's. */
	static final String DEFAULT_FILE = "";

	/** The type of a track whose track-type entry is blank. */
	static final char DEFAULT_TYPE = 'a';

	final String file;
	final String title;
	final String description;
	final char type;

	Track(String file, String title, String description, char type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
