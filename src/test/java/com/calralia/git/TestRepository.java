package com.calralia.git;

import java.io.File;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Builds small Git repositories with version tags for the tests.
 */
public final class TestRepository {

	public static final String AUTHOR = "Jane Doe";
	public static final String EMAIL = "jane@example.com";

	private final org.eclipse.jgit.api.Git git;
	private int hour;

	public TestRepository(final File directory) throws Exception {
		git = org.eclipse.jgit.api.Git.init().setDirectory(directory).call();
	}

	/**
	 * Builds the branched history A - P - X(1.5.0-2) - Y(snapshot) on the main branch and
	 * A - S(2.0.0-1) on a side branch, then merges the side branch into HEAD. The nearest release
	 * tag is 1.5.0-2 three commits from HEAD; the highest is 2.0.0-1 four commits from HEAD.
	 */
	public static TestRepository branched(final File directory) throws Exception {
		final TestRepository repository = new TestRepository(directory);
		final org.eclipse.jgit.api.Git git = repository.git;
		final String main = git.getRepository().getBranch();
		final RevCommit root = repository.commit("A");
		repository.commit("P");
		repository.tag("1.5.0-2", repository.commit("X"));
		git.branchCreate().setName("side").setStartPoint(root).call();
		git.checkout().setName("side").call();
		final RevCommit side = repository.commit("S");
		repository.tag("2.0.0-1", side);
		git.checkout().setName(main).call();
		git.tag().setName("snapshot").setAnnotated(false).setObjectId(repository.commit("Y")).call();
		git.merge().include(side).setMessage("M").call();
		return repository;
	}

	public RevCommit commit(final String message) throws Exception {
		final PersonIdent ident = ident(hour++);
		return git.commit().setMessage(message).setAuthor(ident).setCommitter(ident).setAllowEmpty(true).call();
	}

	public void tag(final String name, final RevCommit commit) throws Exception {
		git.tag().setName(name).setObjectId(commit).setMessage("Release " + name).setTagger(ident(hour++)).call();
	}

	public static PersonIdent ident(final int hour) {
		return new PersonIdent(AUTHOR, EMAIL, new Date(1767225600000L + hour * 3600000L), TimeZone.getTimeZone("UTC"));
	}

	public File getGitDir() {
		return git.getRepository().getDirectory();
	}

	public org.eclipse.jgit.api.Git getGit() {
		return git;
	}

}
