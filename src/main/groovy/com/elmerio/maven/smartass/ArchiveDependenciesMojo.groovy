/*
 * Zips the project's dependency artifacts of one scope into a file under the build directory, and
 * updates it only as far as needed. Each artifact file's modification time is compared with the
 * archive's. The sorted groupId:artifactId:version set is compared with a sidecar .ass file. If
 * that set has changed and the archive exists, the zip is rebuilt from all artifacts instead of
 * updated. Afterwards an existing archive is attached as a zip artifact, and a list file of all
 * artifact paths is written.
 */
package com.elmerio.maven.smartass

import org.apache.maven.plugins.annotations.Component
import org.apache.maven.plugins.annotations.Mojo
import org.apache.maven.plugins.annotations.Parameter
import org.apache.maven.plugins.annotations.ResolutionScope
import org.apache.maven.project.MavenProject
import org.apache.maven.project.MavenProjectHelper
import org.codehaus.gmaven.mojo.GroovyMojo

@Mojo(name = 'archive-dependencies', requiresDependencyResolution = ResolutionScope.TEST)
class ArchiveDependenciesMojo extends GroovyMojo {
    /**
     * The zip file to create.
     *
     * @parameter
     * @required
     */
    @Parameter(required = true)
    String archiveName

    /**
     * The name of the list of dependencies.
     *
     * @parameter
     * @required
     */
    @Parameter(required = true)
    String listFileName

    /**
     * Scope of the dependencies to include.
     *
     * @parameter
     * @required
     */
    @Parameter(required = true)
    String includeScope

    /**
     * Whether to skip the actual zip modification.
     *
     * @parameter
     */
    @Parameter
    boolean skipZipUpdate

    /** @parameter expression="${project}" */
    @Parameter(defaultValue = '${project}', readonly = true)
    MavenProject project

    /** @component */
    @Component
    MavenProjectHelper projectHelper

    AntBuilder ant = new AntBuilder()

    void execute() {
        def archive = new File("${project.build.directory}/${archiveName}")

        // A missing archive counts as modified at 0, so every artifact file with a positive
        // timestamp counts as changed and the first build includes them all.
        Long archiveLastModified = archive.exists() ? archive.lastModified() : 0
        if (log.debugEnabled) {
            log.debug("Archive '${archive.absolutePath}' modified on ${new Date(archiveLastModified)}")
        }

        def allArtifacts = project.dependencyArtifacts.findAll { it.scope == includeScope }
        log.debug("Considering all dependencies with '$includeScope' scope")

        // Example: with the archive at time 100 and artifacts at 90 and 120, only the second
        // counts as changed and goes into the update.
        def changedArtifacts = allArtifacts.findAll { it.file.lastModified() > archiveLastModified }
        def updatedArtifacts = changedArtifacts

        if (log.debugEnabled) {
            allArtifacts.each {
                log.debug("Artifact ${it.id} resolves to ${it.file.absolutePath} (modified on ${new Date(it.file.lastModified())})")
            }
        }

        // readLines yields a List, so both sides become SortedSets and the comparison ignores
        // order and duplicates.
        Set cachedDeps = readDependenciesFromAssFile() as SortedSet
        log.debug "Cached dependency set: $cachedDeps"

        def isOverwrite = false
        Set currentDeps = allArtifacts.collect { "$it.groupId:$it.artifactId:$it.version".toString() } as SortedSet

        // Only an existing archive is rebuilt here, because for a missing one changedArtifacts
        // already holds every file.
        if (archive.exists() && currentDeps != cachedDeps) {
            log.info("Dependency set has changed. Rebuilding archive...")
            updatedArtifacts = allArtifacts
            isOverwrite = true
        }

        // When skipping, the .ass file is not rewritten either, so the next run still compares
        // against the old set.
        if (updatedArtifacts && skipZipUpdate) {
            log.info("Skipping the update of $archiveName")
        } else {
            if (updatedArtifacts) {
                if (archive.exists() && !isOverwrite) {
                    log.info("Updating archive. These artifacts have changed:")
                    updatedArtifacts.each {
                        log.info(" - $it.groupId:$it.artifactId:$it.version")
                    }
                }
                archive.parentFile.mkdirs()
                // With update true, changed files are added to the existing zip. A rebuild deletes
                // the old zip first, which drops entries of removed dependencies.
                if (isOverwrite) {
                    archive.delete()
                }
                ant.zip(destfile: archive.absolutePath, update: !isOverwrite) {
                    updatedArtifacts.each { artifact ->
                        zipfileset(file: artifact.file)
                    }
                }
            } else {
                log.info('Bundled plugins zip is up to date.')
            }
            // Runs even when nothing changed, so the recorded set always matches the current
            // dependencies after a non-skipped run.
            writeDependenciesToAssFile(currentDeps)
        }

        // No archive exists when the dependency set was empty or the update was skipped before any
        // zip was built.
        if (archive.isFile()) {
            projectHelper.attachArtifact(project, "zip", null, archive)
        }

        writeArtifactsToListFile(allArtifacts)
    }

    /**
     * Writes one absolute path per line for every included artifact, not only the changed ones.
     */
    protected void writeArtifactsToListFile(Collection allArtifacts) {
        def listFile = new File("${project.build.directory}/${listFileName}")
        listFile.parentFile.mkdirs()
        listFile.withWriter { writer ->
            allArtifacts.each { artifact -> writer.writeLine(artifact.file.getAbsolutePath()) }
        }
    }

    // The .ass file records the dependency set the archive was last built from
    protected Set readDependenciesFromAssFile() {
        def assFile = new File("${project.build.directory}/${archiveName}.ass")
        return assFile.exists() ? assFile.readLines() : []
    }

    /**
     * The lines must match the strings execute builds for currentDeps, or the next comparison
     * reports a change.
     */
    protected void writeDependenciesToAssFile(dependencies) {
        def assFile = new File("${project.build.directory}/${archiveName}.ass")
        assFile.parentFile.mkdirs()
        assFile.withWriter { writer ->
            dependencies.each { dep -> writer.writeLine(dep) }
        }
    }

}
