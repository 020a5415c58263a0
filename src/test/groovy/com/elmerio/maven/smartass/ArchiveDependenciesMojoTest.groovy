/*
 * Tests the dependency-archiving mojo against a temporary target folder. Its project helper is a
 * stub that records every attached file. Each test writes small fake jars dated in the past, runs
 * the mojo one or more times, and then checks the zip entries, the .ass coordinates file, the list
 * file and the attachments.
 */
package com.elmerio.maven.smartass

import org.apache.maven.artifact.Artifact
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.project.MavenProject
import org.apache.maven.project.MavenProjectHelper
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.util.zip.ZipFile

class ArchiveDependenciesMojoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    /**
     * Rounds a time 100 seconds ago down to a whole two seconds, which zip entry times store
     * exactly; e.g. 1,000,101,500 ms becomes 1,000,000,000.
     */
    long old = (System.currentTimeMillis() - 100000).intdiv(2000) * 2000
    List attached = []
    ArchiveDependenciesMojo mojo
    File zip, ass

    @Before
    void setUp() {
        def project = new MavenProject()
        project.build.directory = tmp.newFolder('target').path
        zip = new File(project.build.directory, 'deps.zip')
        ass = new File(project.build.directory, 'deps.zip.ass')
        // The helper map becomes a MavenProjectHelper whose attachArtifact only appends the file
        // to attached.
        mojo = new ArchiveDependenciesMojo(archiveName: 'deps.zip', listFileName: 'deps.txt', includeScope: 'runtime',
                project: project, projectHelper: [attachArtifact: { p, type, classifier, file -> attached << file }] as MavenProjectHelper)
    }

    Artifact artifact(String id, String scope = 'runtime') {
        def file = new File(tmp.root, "${id}.jar")
        file.text = id
        file.lastModified = old
        def artifact = new DefaultArtifact('g', id, '1', scope, 'jar', null, new DefaultArtifactHandler('jar'))
        artifact.file = file
        artifact
    }

    void run(Artifact... artifacts) {
        mojo.project.dependencyArtifacts = artifacts as Set
        mojo.execute()
    }

    /** Builds the zip from the artifacts and dates it after them. */
    void build(Artifact... artifacts) {
        run(artifacts)
        // The zip is dated ten seconds after the artifacts, so only artifacts touched later count
        // as newer.
        zip.lastModified = old + 10000
    }

    Map entries() {
        new ZipFile(zip).withCloseable { zipFile -> zipFile.entries().collectEntries { [it.name, zipFile.getInputStream(it).text] } }
    }

    @Test
    void updatesTheZipWithTheNewerArtifactOnly() {
        def a = artifact('a'), b = artifact('b')
        build(a, b)
        // a gets new content but its old date back, so it still looks older than the zip; writing
        // b leaves it with the current time, newer than the zip.
        a.file.text = 'a2'
        a.file.lastModified = old
        b.file.text = 'b2'
        run(a, b)
        assert entries() == ['a.jar': 'a', 'b.jar': 'b2']
        // One attachment per run.
        assert attached == [zip, zip]
    }

    @Test
    void leavesAnUpToDateZipAsItWas() {
        def a = artifact('a')
        build(a)
        def bytes = zip.bytes
        run(a)
        assert zip.lastModified() == old + 10000 && zip.bytes == bytes
        assert ass.readLines() == ['g:a:1']
    }

    @Test
    void rebuildsTheZipWhenTheDependencySetChanges() {
        build(artifact('a'), artifact('b'))
        // c is dated before the zip, so only the changed dependency set can cause this rebuild.
        build(artifact('a'), artifact('c'))
        assert entries().keySet() == ['a.jar', 'c.jar'] as Set
        assert ass.readLines() == ['g:a:1', 'g:c:1']
        run(artifact('a'))
        assert entries().keySet() == ['a.jar'] as Set
    }

    @Test
    void skipZipUpdateLeavesZipAndAssFileButListsAndAttaches() {
        def a = artifact('a'), b = artifact('b')
        build(a)
        def bytes = zip.bytes
        // With zip updates skipped, the newer b is still listed and attached.
        mojo.skipZipUpdate = true
        run(a, b)
        assert zip.bytes == bytes && ass.readLines() == ['g:a:1']
        assert new File(zip.parentFile, 'deps.txt').readLines().sort() == [a.file.absolutePath, b.file.absolutePath]
        assert attached == [zip, zip]
    }

    @Test
    void aScopeWithoutDependenciesLeavesNoZip() {
        // The only artifact is test-scoped and includeScope is runtime, so nothing is archived.
        run(artifact('a', 'test'))
        assert !zip.exists() && attached.empty
    }
}
