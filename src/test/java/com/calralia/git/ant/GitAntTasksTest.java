/*
 * Runs the GitDescription and GitTagInformation Ant tasks against one shared branched repository
 * and reads their results back from Ant project properties. The repository and the abbreviated
 * HEAD id are built once per class, so every expected description ends with that same id. The
 * failure cases check that an unknown mode, a missing repository name or a history with only
 * lightweight tags raise BuildException.
 */
package com.calralia.git.ant;

import static org.junit.Assert.assertEquals;

import com.calralia.git.TestRepository;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.eclipse.jgit.lib.ObjectReader;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the Ant tasks as Ant does on the branched test repository.
 */
public class GitAntTasksTest {

	@ClassRule
	public static final TemporaryFolder FOLDER = new TemporaryFolder();

	private static TestRepository repository;
	private static String head;

	@BeforeClass
	public static void createRepository() throws Exception {
		repository = TestRepository.branched(FOLDER.newFolder());
		try (ObjectReader reader = repository.getGit().getRepository().newObjectReader()) {
			// Abbreviated HEAD id, used as the part after -g in every expected description.
			head = reader.abbreviate(repository.getGit().getRepository().resolve("HEAD")).name();
		}
	}

	/**
	 * Configures a fresh task on a fresh project each call; a null mode or pattern leaves that
	 * setter uncalled, so the task's own default applies.
	 */
	private static String describe(final String mode, final String tagPattern) {
		final Project project = new Project();
		project.init();
		final GitDescription task = new GitDescription();
		task.setProject(project);
		task.setRepositoryName(repository.getGitDir().getPath());
		if (mode != null) {
			task.setMode(mode);
		}
		if (tagPattern != null) {
			task.setTagPattern(tagPattern);
		}
		task.execute();
		return project.getProperty("gitDescription");
	}

	@Test
	public void describesNearestOrHighestTag() {
		// Without a mode the nearest tag wins, 1.5.0-2 at distance 3; highest mode takes 2.0.0-1
		// at distance 4 even though it is farther away.
		assertEquals("1.5.0-2-3-g" + head, describe(null, null));
		assertEquals("2.0.0-1-4-g" + head, describe("highest", null));
		// The pattern admits only 2.0.0-1, so shortest mode has no other candidate and gives the
		// same result as highest.
		assertEquals("2.0.0-1-4-g" + head, describe("shortest", "2\\..*"));
		// No tag matches the pattern, so the property holds the fallback text instead of a
		// description.
		assertEquals("not available", describe(null, "9\\..*"));
	}

	@Test(expected = BuildException.class)
	public void refusesUnknownMode() {
		describe("newest", null);
	}

	@Test(expected = BuildException.class)
	public void refusesMissingRepository() {
		final GitDescription task = new GitDescription();
		task.setProject(new Project());
		// No repository name was set, so execution fails.
		task.execute();
	}

	@Test
	public void readsHighestAnnotatedTag() throws Exception {
		final Project project = new Project();
		project.init();
		final GitTagInformation task = new GitTagInformation();
		task.setProject(project);
		task.setRepositoryName(repository.getGitDir().getPath());
		task.execute();
		assertEquals("Release 2.0.0-1", project.getProperty("gitTagAnnotation"));
		assertEquals("Jane Doe <jane@example.com>", project.getProperty("gitTagAuthor"));
		// the tagger time of 2.0.0-1, the sixth time TestRepository hands out
		final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		assertEquals(TestRepository.ident(5).getWhen(), format.parse(project.getProperty("gitTagTime")));
	}

	@Test(expected = BuildException.class)
	public void refusesRepositoryWithoutAnnotatedTag() throws Exception {
		// The tag has a release-shaped name but is lightweight, so there is no annotated tag to
		// read.
		final TestRepository lightweight = new TestRepository(FOLDER.newFolder());
		lightweight.getGit().tag().setName("1.0.0-1").setAnnotated(false).setObjectId(lightweight.commit("only")).call();
		final GitTagInformation task = new GitTagInformation();
		task.setProject(new Project());
		task.setRepositoryName(lightweight.getGitDir().getPath());
		task.execute();
	}

}
