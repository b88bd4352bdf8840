package com.calralia.jgit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.GitCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevFlag;
import org.eclipse.jgit.revwalk.RevFlagSet;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * Similar to git-describe, but fully within the JGit framework.
 * <p>
 * The describe command will find a valid tag by looking through the ancestry
 * history of the current commit until it finds a commit with one of the
 * possible tags assigned.
 * <p>
 * The result is a tag reference and the distance in commits between
 * the current commit and the tagged commit.
 *
 */
public class OXDescribeTagCommand extends GitCommand<TagDescription> {

    /**
     * Quoted so the prefix is matched literally. Every tag pattern is prefixed with it, so only
     * full names under refs/tags/ can match.
     */
    private static final String TAG_PREFIX = Pattern.quote(Constants.R_TAGS);

    /**
     * Three dot-separated numbers, a dash and one more number, e.g. 7.10.3-12.
     */
    private static final String RELEASE_SUFFIX = "\\d+\\.\\d+\\.\\d+-\\d+";

    private static final Comparator<Candidate> SHORTEST = new Comparator<Candidate>() {

        @Override
        public int compare(Candidate o1, Candidate o2) {
            return o1.depth - o2.depth;
        }
    };

    private Pattern tagPattern;

    private RevCommit target;

    private int maxCandidates = 10;

    /**
     * Creates a new command to describe the current commit
     *
     * @param repo
     */
    public OXDescribeTagCommand(final Repository repo) {
        super(repo);
        this.tagPattern = Pattern.compile(TAG_PREFIX + RELEASE_SUFFIX);
    }

    /**
     * Sets tagPattern pattern that must match the {@link Ref#getName() full
     * name}.
     *
     * @param tagPattern
     * @return {@code this} (for chaining calls)
     */
    public OXDescribeTagCommand settagPattern(String tagPattern) {
        // The argument must match the whole remainder after refs/tags/, because matches() requires
        // a full-string match.
        this.tagPattern = Pattern.compile(TAG_PREFIX + tagPattern);
        return this;
    }

    class Candidate {

        final Ref tag;

        final RevFlag flag;

        final RevCommit commit;

        int depth;

        Candidate(RevCommit commit, Ref tag, RevFlag flag) {
            this.tag = tag;
            this.flag = flag;
            this.commit = commit;
            // The tagged commit gets this candidate's own flag, and carry passes the flag on to
            // parents, so every ancestor of the tagged commit ends up flagged.
            commit.add(flag);
            commit.carry(flag);
        }

        RevFlag getFlag() {
            return flag;
        }

        /**
         * True once c is the tagged commit or one of its ancestors.
         */
        boolean reaches(RevCommit c) {
            return c.has(flag);
        }

        public RevCommit getCommit() {
            return commit;
        }

    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.jgit.api.GitCommand#call()
     */
    @Override
    public TagDescription call() throws GitAPIException {

        RevWalk w = new RevWalk(repo);
        w.setRetainBody(false);
        try {
            checkCallable();

            if (target == null) {
                // With no target set, HEAD is described.
                target = w.parseCommit(repo.resolve(Constants.HEAD));
            }

            // get candidate tags
            Map<ObjectId, Ref> tags = new HashMap<>();
            for (Ref r : repo.getRefDatabase().getRefs(Constants.R_TAGS).values()) {
                // Annotated tags are keyed by the commit they peel to and lightweight tags by
                // their own id, so a lookup by commit id finds both. With two matching tags on one
                // commit, the last one iterated wins.
                ObjectId key = repo.peel(r).getPeeledObjectId();
                if (key == null)
                    key = r.getObjectId();
                if (tagPattern.matcher(r.getName()).matches()) {
                    tags.put(key, r);
                }
            }

            RevFlagSet allFlags = new RevFlagSet();
            List<Candidate> candidates = new ArrayList<>();

            // check if the target commit is tagged
            Ref lucky = tags.get(target);
            // RevCommit is an ObjectId, so it works directly as a key here. A tag on the target
            // itself yields distance 0.
            if (lucky != null) {
                return new TagDescription(lucky, 0, target);
            }

            // queue all candidates
            w.markStart(target);
            int seen = 0;
            for (RevCommit c; (c = w.next()) != null;) {

                // A flagged commit is an ancestor of an earlier candidate, so a tag found there is
                // never added as a new candidate.
                if (!c.hasAny(allFlags)) {
                    Ref t = tags.get(c);
                    if (t != null) {

                        RevFlag flag = w.newFlag(t.getName());
                        Candidate cd = new Candidate(c, t, flag);
                        candidates.add(cd);
                        // seen is the number of commits walked before c. Every one of them is
                        // counted against this tag.
                        cd.depth = seen;
                        allFlags.add(flag);
                        w.carry(flag);
                    }
                }

                // Each commit a candidate does not reach adds one to its distance. Example:
                // target, then A, then tagged B gives depth 2.
                for (Candidate cd : candidates) {
                    if (!cd.reaches(c))
                        cd.depth++;
                }

                // Once maxCandidates tags are found, no further candidates are added. The loop
                // below only finishes counting depths.
                if (candidates.size() >= maxCandidates)
                    break;
                seen++;
            }

            // If we saw all tags mark the not yet found parents as seen
            for (RevCommit c; (c = w.next()) != null;) {
                if (c.hasAll(allFlags)) {
                    // we already reach all: mark parents as seen
                    for (RevCommit p : c.getParents()) {
                        // A commit reached by every candidate can change no depth. Marking its
                        // parents SEEN keeps the walk from queuing them.
                        p.add(RevFlag.SEEN);
                    }
                } else {
                    for (Candidate cd : candidates) {
                        if (!cd.reaches(c))
                            cd.depth++;
                    }
                }
            }

            // Find the shortest path and we found our tag or null if no matching tag was found
            if (candidates.isEmpty()) {
                return null;
            }

            // Nearest tag wins. On a tie, the candidate found first is kept.
            Candidate best = Collections.min(candidates, SHORTEST);
            return new TagDescription(best.tag, best.depth, best.commit);

        } catch (IOException e) {
            throw new JGitInternalException(e.getMessage(), e);
        } finally {
            // The command is usable once only. It is marked used even if the call fails.
            setCallable(false);
            w.close();
        }
    }
}
