package com.calralia.git;

import com.calralia.build.utils.Version;

import java.util.Date;

/**
 * A parsed version tag plus the tag message, tagger and tag time. Ordering comes from Version.
 */
public final class VersionTag extends Version {

	private final String annotation;
	private final String author;
	private final String email;
	private final Date when;
	/**
	 * Commit distance and id stay 0 and null unless the setters run, as getNewestVersionTag does.
	 * Tags from findHighestVersionTag keep these defaults.
	 */
	private long commitDistance;
	private String commitId;

	public VersionTag(final int major, final int minor, final int patch,
			final int revision, final String annotation, final String author,
			final String email, final Date when) {
		super(major, minor, patch, revision);
		this.annotation = annotation;
		this.author = author;
		this.email = email;
		this.when = when;
	}

	/**
	 * Gets the annotation
	 * 
	 * @return The annotation
	 */
	public String getAnnotation() {
		return annotation;
	}

	/**
	 * Gets the author
	 * 
	 * @return The author
	 */
	public String getAuthor() {
		return author;
	}

	/**
	 * Gets the eMail address
	 * 
	 * @return The eMail address
	 */
	public String getEMail() {
		return email;
	}

	/**
	 * Gets the date/time when
	 * 
	 * @return The date/time when
	 */
	public Date getWhen() {
		return when;
	}

	public void setCommitDistance(final long commitDistance) {
		this.commitDistance = commitDistance;
	}

	public void setCommitId(final String commitId) {
		this.commitId = commitId;
	}

	public long getCommitDistance() {
		return commitDistance;
	}

	public String getCommitId() {
		return commitId;
	}

}
