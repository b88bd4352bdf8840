package com.calralia.jgit;

import com.calralia.build.utils.Version;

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
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevFlag;
import org.eclipse.jgit.revwalk.RevFlagSet;
import org.eclipse.jgit.revwalk.RevWalk;

/**
 * Similar to git-describe, but fully within the JGit framework.
 * <p>
 * The describe command will find a valid tag by looking through the ancestry history of the current commit until it finds a
 * commit with one of the possible tags assigned.
 * <p>
 * The result is the tag name, or in long format the tag name, the distance in commits between the tagged commit and the
 * current commit and the abbreviated commit hash.
 *
 */
public class OXReleaseDescribeCommand extends GitCommand<String> {

    private static final String TAG_PREFIX = Pattern.quote(Constants.R_TAGS);

    private static final String RELEASE_SUFFIX = "\\d+\\.\\d+\\.\\d+-\\d+";

    private static final Comparator<Candidate> SHORTEST = new Comparator<Candidate>() {

        @Override
        public int compare(Candidate o1, Candidate o2) {
            return o1.depth - o2.depth;
        }
    };

    /**
     * Orders by the version parsed from the name after refs/tags/. When parsing fails, the pair
     * compares as equal.
     */
    private static final Comparator<Candidate> HIGHEST = new Comparator<Candidate>() {

        @Override
        public int compare(Candidate o1, Candidate o2) {
            try {
                System.err.println(o1.tag.getName() + " " +o2.tag.getName());
                return Version.parse(o1.tag.getName().substring(Constants.R_TAGS.length())).compareTo(Version.parse(o2.tag.getName().substring(Constants.R_TAGS.length())));
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }
            return 0;
        }
    };

    private Pattern tagPattern;

    /**
     * Nearest tag by default. pickHighestVersion switches to HIGHEST.
     */
    private Comparator<Candidate> mode = SHORTEST;

    private RevCommit target;

    private int maxCandidates = 10;

    /**
     * Defaults to false, so an exact match returns just the tag name.
     */
    private boolean longDesc;

    /**
     * Creates a new command to describe the current commit
     *
     * @param repo
     */
    public OXReleaseDescribeCommand(final Repository repo) {
        super(repo);
        this.tagPattern = Pattern.compile(TAG_PREFIX + RELEASE_SUFFIX);
    }

    /**
     * Sets tagPattern pattern that must match the {@link Ref#getName() full name}.
     *
     * @param tagPattern
     * @return {@code this} (for chaining calls)
     */
    public OXReleaseDescribeCommand settagPattern(String tagPattern) {
        this.tagPattern = Pattern.compile(TAG_PREFIX + tagPattern);
        return this;
    }

    /**
     * Use long format that contains the commit hash ala <code>$tag-$distance-g$hash</code>
     *
     * @param longDesc <code>true</code> for long format. <code>false</code> for short format. (default)
     * @return {@code this} (for chaining calls)
     */
    public OXReleaseDescribeCommand setLong(boolean longDesc) {
        this.longDesc = longDesc;
        return this;
    }

    /**
     * Pick the highest version instead of the nearest
     */
    public void pickHighestVersion() {
        System.err.println("Highest mode");
        // Replaces any earlier settagPattern with the release pattern, so only names of that form
        // reach Version.parse.
        this.tagPattern = Pattern.compile(TAG_PREFIX + RELEASE_SUFFIX);
        this.mode = HIGHEST;
    }

    private String longDescription(Ref tag, int depth, ObjectId tip) throws IOException {
        // Example: refs/tags/7.10.3-12 with depth 4 gives "7.10.3-12-4-g" followed by the
        // abbreviated hash of tip.
        try (ObjectReader reader = repo.newObjectReader()) {
            return String.format("%s-%d-g%s", tag.getName().substring(Constants.R_TAGS.length()), depth, reader.abbreviate(tip).name());
        }
    }

    class Candidate {

        final Ref tag;

        final RevFlag flag;

        int depth;

        /**
         * Marks the tagged commit with this candidate's flag and lets the walk carry the flag to
         * every ancestor.
         */
        Candidate(RevCommit commit, Ref tag, RevFlag flag) {
            this.tag = tag;
            this.flag = flag;
            commit.add(flag);
            commit.carry(flag);
        }

        RevFlag getFlag() {
            return flag;
        }

        boolean reaches(RevCommit c) {
            return c.has(flag);
        }

        String describe(ObjectId tip) throws IOException {
            return longDescription(tag, depth, tip);
        }

    }

    /**
     * {@inheritDoc}
     *
     * @see org.eclipse.jgit.api.GitCommand#call()
     */
    @Override
    public String call() throws GitAPIException {

        RevWalk w = new RevWalk(repo);
        w.setRetainBody(false);
        try {
            checkCallable();

            if (target == null) {
                target = w.parseCommit(repo.resolve(Constants.HEAD));
            }

            // get candidate tags
            Map<ObjectId, Ref> tags = new HashMap<>();
            for (Ref r : repo.getRefDatabase().getRefs(Constants.R_TAGS).values()) {
                // Annotated tags are keyed by their peeled commit and lightweight tags by their
                // own id. Only names matching tagPattern are kept.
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
            if (lucky != null) {
                // The target carries a matching tag. In long form the distance is 0.
                return longDesc ? longDescription(lucky, 0, target) : lucky.getName().substring(Constants.R_TAGS.length());
            }

            // queue all candidates
            w.markStart(target);
            int seen = 0;
            for (RevCommit c; (c = w.next()) != null;) {

                // Commits already carrying a flag are ancestors of a nearer tag, so they cannot
                // start a new candidate.
                if (!c.hasAny(allFlags)) {
                    Ref t = tags.get(c);
                    if (t != null) {

                        RevFlag flag = w.newFlag(t.getName());
                        Candidate cd = new Candidate(c, t, flag);
                        candidates.add(cd);
                        // The distance starts at the number of commits walked before this tagged one.
                        cd.depth = seen;
                        allFlags.add(flag);
                        w.carry(flag);
                    }
                }

                // Every commit a candidate does not reach counts toward that candidate's distance.
                for (Candidate cd : candidates) {
                    if (!cd.reaches(c))
                        cd.depth++;
                }

                // After maxCandidates tags, the walk continues only to finish counting depths.
                if (candidates.size() >= maxCandidates)
                    break;
                seen++;
            }

            // If we saw all tags mark the not yet found parents as seen
            for (RevCommit c; (c = w.next()) != null;) {
                if (c.hasAll(allFlags)) {
                    // we already reach all: mark parents as seen
                    for (RevCommit p : c.getParents()) {
                        // Every candidate reaches this commit, so its parents cannot change any
                        // depth. SEEN stops the walk from queuing them.
                        p.add(RevFlag.SEEN);
                    }
                } else {
                    for (Candidate cd : candidates) {
                        if (!cd.reaches(c))
                            cd.depth++;
                    }
                }
            }

            // Pick the nearest or highest tag, or null if no matching tag was found
            if (candidates.isEmpty()) {
                return null;
            }

            // HIGHEST takes the largest version. Otherwise the smallest depth wins, and the first
            // one found is kept on a tie.
            Candidate best = mode == HIGHEST ? Collections.max(candidates, mode) : Collections.min(candidates, mode);
            // A result found by walking is always in the long form. longDesc only affects the
            // exact-match case.
            return best.describe(target);

        } catch (IOException e) {
            throw new JGitInternalException(e.getMessage(), e);
        } finally {
            // Marks the command as used even when the call throws.
            setCallable(false);
            w.close();
        }
    }
}
