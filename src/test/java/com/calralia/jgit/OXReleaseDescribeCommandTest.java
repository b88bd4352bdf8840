/*
 * Checks that the describe command on a commit carrying its own release tag gives the bare tag
 * name, and that with setLong it adds a zero distance and the abbreviated id.
 */
package com.calralia.jgit;

import static org.junit.Assert.assertEquals;

import com.calralia.git.TestRepository;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OXReleaseDescribeCommandTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void describesTagOnHead() throws Exception {
		final TestRepository repository = new TestRepository(folder.getRoot());
		final RevCommit head = repository.commit("tagged");
		repository.tag("3.1.0-7", head);
		final Repository repo = repository.getGit().getRepository();
		// No commits lie between the tag and HEAD, hence the -0- part.
		assertEquals("3.1.0-7-0-g" + repo.newObjectReader().abbreviate(head).name(),
				new OXReleaseDescribeCommand(repo).setLong(true).call());
		assertEquals("3.1.0-7", new OXReleaseDescribeCommand(repo).call());
	}

}
