/*
 * Checks what the integration build wrote to target: the dependency zip holds just the two
 * expected jars, the list file gives their local-repository paths and the .ass file their
 * coordinates, and the log shows the zip being installed.
 */
import java.util.zip.ZipFile

def jars = ['org/apache/ant/ant-launcher/1.9.16/ant-launcher-1.9.16.jar',
            'org/hamcrest/hamcrest-core/1.3/hamcrest-core-1.3.jar'].collect { new File(localRepositoryPath, it) }
def target = new File(basedir, 'target')

def zip = new ZipFile(new File(target, 'dependencies.zip'))
// The expected names are already in sorted order, so only the entry names need sorting.
assert zip.entries()*.name.sort() == jars*.name
zip.close()
assert new File(target, 'dependencies.txt').readLines().sort() == jars*.absolutePath.sort()
assert new File(target, 'dependencies.zip.ass').readLines() ==
        ['org.apache.ant:ant-launcher:1.9.16', 'org.hamcrest:hamcrest-core:1.3']
assert new File(basedir, 'build.log').text.contains("Installing ${new File(target, 'dependencies.zip')} to ")
