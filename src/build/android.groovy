// Android build steps Maven has no plugin for: unpacks each AAR dependency (jetifying those built on
// the old support library) and points it at its classes.jar, so javac and surefire see its classes;
// runs aapt on the app's and the AARs' resources to make the R classes and the resource apk; and
// tells Robolectric where that apk is.
import com.android.tools.build.jetifier.core.config.ConfigParser
import com.android.tools.build.jetifier.processor.FileMapping
import com.android.tools.build.jetifier.processor.Processor

import java.util.zip.ZipFile

def target = new File(project.build.directory)
def supportLibraryGroups = ['com.afollestad.material-dialogs', 'me.zhanghai.android.materialprogressbar', 'me.dm7.barcodescanner']
def resDirs = []
def packages = []

project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(target, "aar/${artifact.groupId}.${artifact.artifactId}")
    if (!dir.exists()) {
        def aar = artifact.file
        if (artifact.groupId in supportLibraryGroups) {
            aar = new File(target, "aar/jetified/${aar.name}")
            aar.parentFile.mkdirs()
            def companion = Processor.getField('Companion').get(null)
            def processor = companion.'createProcessor4$default'(companion, ConfigParser.INSTANCE.loadDefaultConfig(),
                    false, false, false, false, false, null, null, 254, null)
            processor.transform2([new FileMapping(artifact.file, aar)] as Set, true, false)
        }
        new ZipFile(aar).withCloseable { zip ->
            zip.entries().findAll { !it.directory }.each { entry ->
                def file = new File(dir, entry.name)
                file.parentFile.mkdirs()
                file.withOutputStream { out -> out << zip.getInputStream(entry) }
            }
        }
        // aapt 1 only reads ids declared as <item type="id" .../>
        new File(dir, 'res/values/values.xml').with { values ->
            if (values.exists()) values.text = values.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        }
    }
    artifact.file = new File(dir, 'classes.jar')
    artifact.artifactHandler.addedToClasspath = true
    def res = new File(dir, 'res')
    if (res.list()) {
        resDirs << res
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}

def generated = new File(target, 'generated-sources/r')
generated.mkdirs()
def apk = new File(target, 'portal.ap_')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', "${project.basedir}/src/main/AndroidManifest.xml",
               '-I', project.properties['android.framework'],
               '-S', "${project.basedir}/src/main/res"]
resDirs.each { command += ['-S', it.path] }
command += ['--extra-packages', packages.join(':'), '-J', generated.path, '-F', apk.path]
def aapt = command*.toString().execute()
aapt.consumeProcessOutput(System.out, System.err)
if (aapt.waitFor() != 0) throw new RuntimeException('aapt failed: ' + command.join(' '))
project.addCompileSourceRoot(generated.path)
// The stand-ins for what Robolectric, the host, lacks (README)
project.addTestCompileSourceRoot("${project.basedir}/stubs")

def config = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_resource_apk=${apk.path}\nandroid_custom_package=com.cyvirix.android.portal\n"
