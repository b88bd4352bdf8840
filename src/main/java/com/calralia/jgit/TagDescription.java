package com.calralia.jgit;

import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * {@link TagDescription}
 *
 * Holds tag information for a specific commit.
 *
 */
public class TagDescription {

    private final Ref tagRef;
    /**
     * Number of commits between the described commit and the tagged one. It is 0 when the
     * described commit carries the tag itself.
     */
    private final long distance;
    private final RevCommit commit;

    /**
     * Initialises a new {@link TagDescription}.
     */
    public TagDescription(Ref tagRef, long distance, RevCommit commit) {
        super();
        this.tagRef = tagRef;
        this.distance = distance;
        // When built by OXDescribeTagCommand, commit is the tagged commit.
        this.commit = commit;
    }

    /**
     * Get tagRef
     *
     * @return The tagRef
     */
    public Ref getTagRef() {
        return tagRef;
    }

    /**
     * Get distance
     *
     * @return The distance
     */
    public long getDistance() {
        return distance;
    }

    /**
     * Get commit
     *
     * @return The commit
     */
    public RevCommit getCommit() {
        return commit;
    }
}
