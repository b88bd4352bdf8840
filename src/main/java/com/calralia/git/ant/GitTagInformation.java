/*
 * Ant task that finds the highest version among annotated tags reachable from HEAD and publishes
 * its annotation, author and tag time as three inherited project properties. execute opens the
 * repository, indexes tags by the commit they point to, walks history from HEAD collecting
 * VersionTag values from tags whose names match the version pattern, closes the repository and
 * then sets the properties from the maximum.
 */
package com.calralia.git.ant;

import com.calralia.build.utils.Definitions;
import com.calralia.git.VersionTag;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public class GitTagInformation extends Task {

	private static final String DEFAULT_ANNOTATION_PROPERTY = "gitTagAnnotation";
	private static final String DEFAULT_AUTHOR_PROPERTY = "gitTagAuthor";
	private static final String DEFAULT_TIME_PROPERTY = "gitTagTime";

	private String annotationProperty;
	private String authorProperty;
	private String timeProperty;
	private String repositoryName;

	public void setAnnotationProperty(final String annotationProperty) {
		this.annotationProperty = annotationProperty;
	}

	public void setAuthorProperty(final String authorProperty) {
		this.authorProperty = authorProperty;
	}

	public void setTimeProperty(final String timeProperty) {
		this.timeProperty = timeProperty;
	}

	public void setRepositoryName(final String repositoryName) {
		this.repositoryName = repositoryName;
	}

	@Override
	public void execute() throws BuildException {
		// Each property name falls back to its default on its own; only repositoryName is
		// required.
		if (annotationProperty == null) {
			log("Missing parameter annotationProperty, going to use default: " + DEFAULT_ANNOTATION_PROPERTY, Project.MSG_DEBUG);
			annotationProperty = DEFAULT_ANNOTATION_PROPERTY;
		}
		if (authorProperty == null) {
			log("Missing parameter authorProperty, going to use default: " + DEFAULT_AUTHOR_PROPERTY, Project.MSG_DEBUG);
			authorProperty = DEFAULT_AUTHOR_PROPERTY;
		}
		if (timeProperty == null) {
			log("Missing parameter timeProperty, going to use default: " + DEFAULT_TIME_PROPERTY, Project.MSG_DEBUG);
			timeProperty = DEFAULT_TIME_PROPERTY;
		}
		if (repositoryName == null || repositoryName.isEmpty()) {
			throw new BuildException("Missing parameter: repositoryName");
		}
		final List<VersionTag> versions = new ArrayList<>();
		Repository repository = null;
		try {
			final FileRepositoryBuilder frb = new FileRepositoryBuilder();
			RevWalk walk;
			RevCommit candidate = null;
			RevObject object;
			repository = frb.setGitDir(new File(repositoryName)).readEnvironment().findGitDir().build();
			final Map<ObjectId, Ref> tags = new HashMap<>();
			for (final Ref r : repository.getRefDatabase().getRefs("refs/tags/")
					.values()) {

				// Keying by the peeled id lets the commit ids from the walk find both annotated
				// and lightweight tags; one ref per commit is kept.
				ObjectId key = repository.peel(r).getPeeledObjectId();
				if (key == null) {
					key = r.getObjectId();
				}
				tags.put(key, r);
			}
			// a RevWalk allows to walk over commits based on some filtering that is defined
			walk = new RevWalk(repository);
			try {
				// Only tags on commits reachable from HEAD are considered.
				walk.markStart(walk.parseCommit(repository.resolve("HEAD")));
				while ((candidate = walk.next()) != null) {
					final ObjectId candidateId = candidate.getId();
					final Ref ref = tags.get(candidateId);
					if (null == ref) {
						continue;
					}
					// the RevObject is the raw representation of a commit/tree/blob/...
					// with no filters applied
					object = walk.parseAny(ref.getObjectId());
					// Lightweight tags are skipped because message, tagger and date are read from
					// the tag object.
					if (!(object instanceof RevTag)) {
						continue;
					}
					final RevTag revTag = (RevTag) object;
					final Matcher matcher = Definitions.VERSION_AND_REVISION_PATTERN
							.matcher(revTag.getTagName());

					// Names not matching the version pattern are ignored; groups 1 to 4 become
					// major, minor, patch and revision.
					if (matcher.matches()) {
						try {
							versions.add(new VersionTag(Integer.parseInt(matcher
									.group(1)), Integer.parseInt(matcher.group(2)),
									Integer.parseInt(matcher.group(3)), Integer
											.parseInt(matcher.group(4)), revTag
											.getShortMessage(), revTag
											.getTaggerIdent().getName(), revTag
											.getTaggerIdent().getEmailAddress(),
											revTag.getTaggerIdent().getWhen()));
						} catch (NumberFormatException e) {
							// A number outside the int range aborts the task, since this
							// IOException is rethrown as a BuildException below.
							throw new IOException("Unable to parse version tag: \""
									+ revTag.getTagName() + "\".", e);
						}
					}
				}
			} finally {
				walk.close();
			}
		} catch (IOException e) {
			// Any IOException from opening, reading refs or walking fails the build.
			throw new BuildException(e.getMessage(), e);
		} finally {
			// Closed before the properties are set; only the collected VersionTag values are used
			// afterwards.
			if (repository != null) {
				repository.close();
			}
		}
		if (versions.isEmpty()) {
			throw new BuildException(
					"Unable to find any Git tags usable for packaging changelogs.");
		}
		// Find highest version
		final VersionTag tag = Collections.max(versions);
		getProject().setInheritedProperty(annotationProperty, tag.getAnnotation());
		// Formatted as name <address>, joining the tagger's name and email.
		getProject().setInheritedProperty(authorProperty, tag.getAuthor() + " <" + tag.getEMail() + ">");
		// The English locale keeps day and month names English whatever the JVM locale; Z appends
		// a numeric offset such as +0100, taken from the JVM's default time zone, not the
		// tagger's.
		final DateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		df.getCalendar().setTime(tag.getWhen());
		getProject().setInheritedProperty(timeProperty, df.format(tag.getWhen()));
	}

}
