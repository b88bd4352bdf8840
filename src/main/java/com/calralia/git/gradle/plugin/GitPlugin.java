package com.calralia.git.gradle.plugin;

import com.calralia.git.Git;

import java.io.IOException;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;

/**
 * {@link GitPlugin}
 *
 * Plugin that initializes the Git Gradle Extensions.
 *
 */
public final class GitPlugin implements Plugin<Project> {

    /**
     * Initialises a new {@link GitPlugin}.
     */
    public GitPlugin() {
        super();
    }

    @Override
    public void apply(Project project) {
        try {
            // The project directory is wrapped in a Git instance and exposed as the extra property
            // "git". An IOException fails the build with a GradleException.
            project.getExtensions().getExtraProperties().set("git", new Git(project.getProjectDir()));
        } catch (IOException e) {
            throw new GradleException("Can not initialize Git extension.", e);
        }
    }

}
