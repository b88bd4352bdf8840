/*
 * Ant task that computes a version description with OXReleaseDescribeCommand and stores it in an
 * inherited project property. execute validates mode and repositoryName, opens the repository,
 * sets the command to pick the highest version or filter by tagPattern, and writes the result.
 * When nothing comes back or anything fails, the property becomes "not available" and a warning is
 * logged, with formatLastTags listing nearby tags to show why.
 */
package com.calralia.git.ant;

import com.calralia.jgit.OXReleaseDescribeCommand;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public class GitDescription extends Task {
	
	private static final String DEFAULT_PROPERTY_NAME = "gitDescription";
	/**
	 * Matches names such as 1.2.3-4: three dot-separated numbers, a hyphen and a fourth number.
	 */
	private static final String DEFAULT_PATTERN = "\\d+\\.\\d+\\.\\d+-\\d+";
	
	private String mode = "shortest"; // shortest or highest
	private String propertyName;
	private String repositoryName;
	private String tagPattern;
	
	
	/**
	 * Sets the mode, possible values are shortest and highest.
	 * shortest is default.
	 * 
	 * @param mode
	 */
	public void setMode(final String mode) {
		this.mode = mode;
	}
	
	/**
	 * Set the desired property name.
	 * @param propertyName
	 */
	public void setPropertyName(final String propertyName) {
		this.propertyName = propertyName;
	}
	
	public void setRepositoryName(final String repositoryName) {
		this.repositoryName = repositoryName;
	}
	
	public void setTagPattern(final String tagPattern) {
		// Ant passes an unresolved property reference through literally as ${tagPattern}; that,
		// null and empty all fall back to DEFAULT_PATTERN.
		if (null == tagPattern || tagPattern.isEmpty() || "${tagPattern}".equals(tagPattern)) {
			this.tagPattern = DEFAULT_PATTERN;			
		} else{

			this.tagPattern = tagPattern;
		}
	}
	
	@Override
	public void execute() throws BuildException {
		
		// Mode can only be shortest or highest
		if(!"shortest".equals(mode) && !"highest".equals(mode)) {
			throw new BuildException("Only the modes shortest and highest are supported.");
		}
		
		// Use default property name
		if (propertyName == null) {
			log("Missing parameter propertyName, going to use default: " + DEFAULT_PROPERTY_NAME);
			propertyName = DEFAULT_PROPERTY_NAME;
		}
		
		// Need a repository name
		if (repositoryName == null || repositoryName.isEmpty()) {
			throw new BuildException("Missing parameter: repositoryName");
		}
		
		Repository repo = null;
		try {
			final FileRepositoryBuilder frb = new FileRepositoryBuilder();
			// repositoryName is used as the git directory itself; findGitDir only searches when no
			// git directory has been set.
			frb.setGitDir(new File(repositoryName)).readEnvironment().findGitDir();
			repo = frb.build();

			final OXReleaseDescribeCommand ordc = new OXReleaseDescribeCommand(repo);

			// Highest mode takes precedence, and the tag pattern is then not passed to the command
			// even when set.
			if("highest".equals(mode)) {
				log("Mode highest");
				ordc.pickHighestVersion();
			} else if (tagPattern != null && !tagPattern.isEmpty()) {
				log("Pattern " + tagPattern);
				ordc.settagPattern(tagPattern);
			}

			ordc.setLong(true);

			final String releaseDescription = ordc.call();
			// A null description is not an error: the property still gets "not available" and the
			// warning explains why.
			if (releaseDescription != null) {
				getProject().setInheritedProperty(propertyName, releaseDescription);
				log("Setting property '" + propertyName + "' for repository '"+repositoryName+"' with tagPattern '"+tagPattern+"' to value: " + releaseDescription);
			} else {
				final StringBuilder sb = new StringBuilder();
				sb.append("Unable to determine git description for repo ").append(repositoryName).append(".");
				// Separates a repository without tags from a pattern mismatch; for a mismatch up
				// to three tags reachable from HEAD are shown as examples.
				if (repo.getTags().isEmpty()) {
					sb.append(" There are currently no tags known for this repository.");
				} else {
					sb.append(" The current pattern is: ").append(tagPattern).append(".");
					sb.append(" Some found patterns look like: ").append(formatLastTags(repo, 3)).append(".");
				}
				log(sb.toString(), Project.MSG_WARN);
				getProject().setInheritedProperty(propertyName, "not available");
			}
		} catch (Exception e) {
			log("Unable to determine git description for repo: " + repositoryName + ". Reason: " + e.getLocalizedMessage(), Project.MSG_WARN);
			getProject().setInheritedProperty(propertyName, "not available");
		} finally {
			if (repo != null) {
				repo.close();
			}
		}
	}
	
	/**
	 * Returns up to count tags reachable from HEAD in walk order, formatted like [1.2.3-4,
	 * 1.2.2-0]; an IOException or an empty result gives "no tags found".
	 */
	private String formatLastTags(final Repository repo, final int count) {
		if (count < 0) {
			throw new IllegalArgumentException("Parameter count has to be positive");
		}
		final Map<ObjectId, Ref> tags = new HashMap<>();
        final List<Ref> walkedTags = new ArrayList<>();
		final RevWalk revw = new RevWalk(repo);
		try {
			for (final Ref r : repo.getRefDatabase().getRefs("refs/tags/").values()) {
				ObjectId key = repo.peel(r).getPeeledObjectId();
				if (key == null) {
					key = r.getObjectId();
				}
				tags.put(key, r);
			}
			
			ObjectId headId = repo.resolve("HEAD");
			RevCommit headCommit = revw.parseCommit(headId);
			revw.markStart(headCommit);
			RevCommit candidate = null;
			int added = 0;
			while ((candidate = revw.next()) != null) {
				// The limit is checked after next(), so at most count refs are added; count 0 adds
				// none and returns the fallback string.
				if (added >= count) {
					break;
				}
				final ObjectId candidateId = candidate.getId();
				if (tags.containsKey(candidateId)) {
					walkedTags.add(tags.get(candidateId));
					added++;
				}
			}
		} catch (IOException ioex) {
			log("Failed to format last known tags. Reason: " + ioex.getLocalizedMessage(), Project.MSG_ERR);
			return "no tags found";
		} finally {
			if (revw != null) {
				revw.close();
			}
		}
		
		if(walkedTags.isEmpty()) {
			return "no tags found";
		}
		
		final ArrayList<String> shortenedTags = new ArrayList<>(walkedTags.size());
		for (Ref ref : walkedTags) {
			// shortenRefName strips refs/tags/, so refs/tags/1.2.3-4 prints as 1.2.3-4.
			shortenedTags.add(Repository.shortenRefName(ref.getName()));
		}
		return shortenedTags.toString();
	}
	
}
