/*
 * Applies GitPlugin to a Gradle project built over the branched repository and drives the Git
 * object the plugin publishes as the extra property git. That object is fetched once per class and
 * shared by every test. The tests cover the nearest and highest version tags, tag listing, printed
 * tag details, and GradleException when no version tag or no such tag exists.
 */
package com.calralia.git.gradle.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calralia.git.Git;
import com.calralia.git.TestRepository;
import com.calralia.git.VersionTag;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Applies the plugin to a Gradle project whose directory is the branched test repository, while
 * the working directory is elsewhere.
 */
public class GitPluginTest {

	@ClassRule
	public static final TemporaryFolder FOLDER = new TemporaryFolder();

	private static Git git;

	@BeforeClass
	public static void applyPlugin() throws Exception {
		final Project project = ProjectBuilder.builder()
				.withProjectDir(TestRepository.branched(FOLDER.newFolder()).getGit().getRepository().getWorkTree())
				.build();
		project.getPluginManager().apply(GitPlugin.class);
		// The plugin stores its helper under the extra property git; the cast fails if something
		// else is stored there.
		git = (Git) project.getExtensions().getExtraProperties().get("git");
	}

	@Test
	public void findsNewestVersionTag() throws Exception {
		final VersionTag tag = git.getNewestVersionTag();
		assertEquals("1.5.0-2", tag.toString());
		// Y, S and the merge commit are reachable from HEAD but not from X, giving a distance of
		// 3.
		assertEquals(3, tag.getCommitDistance());
		// The commit id comes back abbreviated to five characters.
		assertEquals(5, tag.getCommitId().length());
	}

	@Test
	public void findsHighestVersionTag() throws Exception {
		final VersionTag tag = git.findHighestVersionTag();
		assertEquals("2.0.0-1", tag.toString());
		assertEquals("Release 2.0.0-1", tag.getAnnotation());
		assertEquals(TestRepository.AUTHOR, tag.getAuthor());
		assertEquals(TestRepository.EMAIL, tag.getEMail());
	}

	@Test(expected = GradleException.class)
	public void refusesHistoryWithoutVersionTag() throws Exception {
		final TestRepository repository = new TestRepository(FOLDER.newFolder());
		// The only tag is named release, which does not match the version pattern, so no version
		// tag exists.
		repository.tag("release", repository.commit("A"));
		new Git(repository.getGit().getRepository().getWorkTree()).findHighestVersionTag();
	}

	@Test
	public void listsTagsReachableFromHead() throws Exception {
		final List<String> tags = git.getTags();
		// Three tags, 1.5.0-2, 2.0.0-1 and snapshot, are all reachable from HEAD, the side tag
		// through the merge.
		assertEquals(3, tags.size());
		assertTrue(tags.toString().contains("refs/tags/snapshot"));
	}

	@Test
	public void printsTagAttributes() throws Exception {
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// getTag reports by printing, so standard output is captured here and restored in finally
		// even if the call throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			git.getTag("1.5.0-2");
		} finally {
			System.setOut(out);
		}
		final String text = printed.toString("UTF-8");
		assertTrue(text.contains("Release 1.5.0-2"));
		assertTrue(text.contains(TestRepository.EMAIL));
	}

	@Test(expected = GradleException.class)
	public void refusesUnknownTag() throws Exception {
		git.getTag("9.9.9-9");
	}

}
