/*
 * Finds version tags through JGit and builds VersionTag values from annotated tags whose names
 * match Definitions.VERSION_AND_REVISION_PATTERN. readTags indexes tags by the commit they point
 * to, walkTags walks history from HEAD and keeps the tags it meets, and findHighestVersionTag
 * turns those into versions and returns the largest. getNewestVersionTag instead asks
 * OXDescribeTagCommand for the nearest tag and adds the commit distance and a short commit id.
 */
package com.calralia.git;

import com.calralia.build.utils.Definitions;
import com.calralia.jgit.OXDescribeTagCommand;
import com.calralia.jgit.TagDescription;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.gradle.api.GradleException;

/**
 * Reads version tags from the Git repository found through the environment or by searching from the
 * given directory upwards, and turns them into VersionTag values. Tag lookups are cached per instance.
 */
public class Git {

	private final Repository repository;

	/**
	 * Every other method reads through the repository opened here; a null result from the builder
	 * becomes a GradleException, so the field is never null afterwards.
	 */
	public Git(final File gitDir) throws IOException {
		super();
		repository = initialize(gitDir);
		if (repository == null) {
			throw new GradleException("Did not find GIT directory");
		}
	}

	private Repository initialize(final File gitDir) throws IOException {
		final FileRepositoryBuilder builder = new FileRepositoryBuilder();
		return builder.readEnvironment().findGitDir(gitDir).build();
	}

	/**
	 * Filled lazily by readTags, where null means not yet read. Keys are commit ids, so when two
	 * tags sit on one commit only the one put last survives.
	 */
	private Map<ObjectId, Ref> tags = null;
	/**
	 * Tag refs reachable from HEAD in walk order, filled once by walkTags and handed out as the
	 * same list to later callers.
	 */
	private final List<Ref> walkedTags = new ArrayList<>();

	private Map<ObjectId, Ref> readTags() throws IOException {
		if (null != tags) {
			return tags;
		}
		tags = new HashMap<>();
		for (final Ref r : repository.getRefDatabase().getRefs("refs/tags/")
				.values()) {
			// An annotated tag peels to the commit it points at; a lightweight tag has no peeled
			// id, and its own id already names the commit, so keys match the commit ids the walk
			// yields.
			ObjectId key = repository.peel(r).getPeeledObjectId();
			if (key == null) {
				key = r.getObjectId();
			}
			tags.put(key, r);
		}
		return tags;
	}

	private List<Ref> walkTags() throws MissingObjectException,
			IncorrectObjectTypeException, IOException {
		// An empty list also means "not walked yet", so a history with no reachable tags is walked
		// again on each call.
		if (!walkedTags.isEmpty()) {
			return walkedTags;
		}
		// a RevWalk allows to walk over commits based on some filtering that is defined
		final RevWalk walk = new RevWalk(repository);
		try {
			walk.markStart(walk.parseCommit(repository.resolve("HEAD")));
			RevCommit candidate = null;
			final Map<ObjectId, Ref> tags = readTags();
			while ((candidate = walk.next()) != null) {
				final ObjectId candidateId = candidate.getId();
				final Ref ref = tags.get(candidateId);
				if (null != ref) {
					walkedTags.add(ref);
				}
			}
		} finally {
			walk.close();
		}
		return walkedTags;
	}

	public List<String> getTags() throws MissingObjectException,
			IncorrectObjectTypeException, IOException {
		List<String> retval = new ArrayList<>();
		for (final Ref ref : walkTags()) {
			retval.add(ref.toString());
		}
		return retval;
	}

	public VersionTag findHighestVersionTag()
			throws MissingObjectException, IncorrectObjectTypeException,
			IOException {
			RevObject object;
			final List<Ref> refs = walkTags();
			final List<VersionTag> versions = new ArrayList<>();
			final RevWalk walk = new RevWalk(repository);
			try {
				for (final Ref ref : refs) {
					// the RevObject is the raw representation of a commit/tree/blob/...
					// with no filters applied
					object = walk.parseAny(ref.getObjectId());
					// Lightweight tags parse to commits, not RevTag objects, and are skipped
					// because tagger and message come from the tag object.
					if (!(object instanceof RevTag)) {
						continue;
					}
					final RevTag revTag = (RevTag) object;
					final Matcher matcher = Definitions.VERSION_AND_REVISION_PATTERN
							.matcher(revTag.getTagName());

					// Groups 1 to 4 become major, minor, patch and revision; names that don't
					// match are ignored rather than failing.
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
							// A matched group that doesn't fit an int, such as a number beyond the
							// int range, ends the whole search with an IOException.
							throw new IOException("Unable to parse version tag: \""
									+ revTag.getTagName() + "\".", e);
						}
					}
				}
			} finally {
				walk.close();
			}
		// With no usable tag the caller gets a GradleException; otherwise Collections.max picks by
		// Version's natural ordering.
		if (versions.isEmpty()) {
			throw new GradleException("Cannot find any version tag");
		}
		// Find highest version
		return Collections.max(versions);
	}

	public VersionTag getNewestVersionTag() throws GitAPIException, IOException {
		// The newest tag can be found by going directly to the most recent
		// commit
		OXDescribeTagCommand odtc = new OXDescribeTagCommand(repository);
		TagDescription desc = odtc.call();

		if (null == desc) {
			throw new GradleException("Cannot find any version tag");
		}

		RevWalk walk = new RevWalk(repository);

		final RevObject revObject;
		try {
			revObject = walk.parseAny(desc.getTagRef().getObjectId());
		} finally {
			walk.close();
		}
		RevTag revTag = (RevTag) revObject;

		Matcher matcher = Definitions.VERSION_AND_REVISION_PATTERN.matcher(revTag.getTagName());

		// A nearest tag whose name doesn't match is not replaced by an older one; it falls through
		// to the GradleException below.
		if (matcher.matches()) {
			try {
				final VersionTag versionTag = new VersionTag(Integer
						.parseInt(matcher.group(1)), Integer
						.parseInt(matcher.group(2)), Integer
						.parseInt(matcher.group(3)), Integer
						.parseInt(matcher.group(4)), revTag
						.getShortMessage(), revTag
						.getTaggerIdent().getName(), revTag
						.getTaggerIdent()
						.getEmailAddress(), revTag
						.getTaggerIdent().getWhen());

				// "Add" information about how many commits were made on top
				// of the previous tag and the abbreviated hash for the last commit
				versionTag.setCommitDistance(desc.getDistance());
				// abbreviate(5) keeps the first five hex digits of the commit id, so an id
				// starting 3f9c2a becomes 3f9c2.
				versionTag.setCommitId(desc.getCommit().getId().abbreviate(5).name());
				return versionTag;
			} catch (NumberFormatException e) {
				throw new IOException("Unable to parse version tag: \""
						+ revTag.getTagName() + "\".", e);
			}
		}

		throw new GradleException("Cannot find any version tag");
	}

	public void getTag(final String tag) throws IOException {
		final Map<String, Ref> tags = repository.getRefDatabase()
				.getRefs("refs/tags/");
		// getRefs with a prefix keys refs by the name without refs/tags/, so the argument is the
		// short tag name, e.g. 1.2.3-4.
		final Ref ref = tags.get(tag);
		if (null == ref) {
			throw new GradleException("Can not find tag \"" + tag + "\"");
		}
		// a RevWalk allows to walk over commits based on some filtering that is defined
		final RevWalk walk = new RevWalk(repository);
		try {
			// For a lightweight tag the id names a commit, and parseTag fails with
			// IncorrectObjectTypeException.
			final RevTag revTag = walk.parseTag(ref.getObjectId());
			// now we have the tag
			// let's print all tag attributes
			System.out.println(revTag.getFullMessage());
			System.out.println(revTag.getName());
			System.out.println(revTag.getShortMessage());
			System.out.println(revTag.getTagName());
			System.out.println(revTag.getTaggerIdent().getName());
			System.out.println(revTag.getTaggerIdent().getEmailAddress());
			System.out.println(revTag.getTaggerIdent().getTimeZone());
			System.out.println(revTag.getTaggerIdent().getWhen());
		} finally {
			walk.close();
		}
	}

}
