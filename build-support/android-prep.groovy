import groovy.xml.XmlSlurper
// Runs inside Maven (gmavenplus execute, phase generate-sources), after dependency resolution.
// 1. every resolved artifact of type aar: unpack classes.jar/res/manifest once into target/aar/...,
//    then make the Artifact point at classes.jar with a handler that puts it on the class path.
//    (Maven resolves dependencies once per project build for the union of scopes, and later mojos
//    — kotlin compile, javac, surefire — read the same Artifact objects.)
// 2. aapt (Debian's aapt1) packages src/main/res + every AAR's res into target/android/resources.ap_,
//    generating R.java for each library package (--extra-packages); the app's own R is hand-written.
// 3. writes a merged manifest, BuildConfig.java and Robolectric's com/android/tools/test_config.properties.
// 0. first, copies src/main/java into target/app-src (the build's source directory), less the files
//    that build-support/excluded-sources.txt lists (paths below com/daltedex/app/): files that do not
//    compile yet or alternative versions, each with its reason.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.DefaultArtifact
import java.util.zip.ZipFile

def t0 = System.currentTimeMillis()
def target = new File(project.build.directory)

// ---- sources: src/main/java less the excluded files
def srcMain = new File(project.basedir, 'src/main/java')
def appSrc = new File(target, 'app-src'); appSrc.deleteDir(); appSrc.mkdirs()
def excluded = new File(project.basedir, 'build-support/excluded-sources.txt').readLines()
    .collect { it.replaceAll(/#.*/, '').trim() }.findAll { it }.collect { 'com/daltedex/app/' + it.split(/\s+/)[0] } as Set
def missing = excluded.findAll { !new File(srcMain, it).exists() }
if (missing) throw new IllegalStateException("excluded-sources.txt names files that do not exist: ${missing}")
srcMain.eachFileRecurse { f ->
    if (f.isDirectory()) return
    def rel = srcMain.toPath().relativize(f.toPath()).toString().replace('\\', '/')
    if (rel in excluded) return
    def out = new File(appSrc, rel); out.parentFile.mkdirs()
    java.nio.file.Files.copy(f.toPath(), out.toPath())
}
log.info("android-prep: ${excluded.size()} source files kept out of the build (build-support/excluded-sources.txt)")
def aarRoot = new File(target, 'aar')
def androidDir = new File(target, 'android'); androidDir.mkdirs()
def appPkg = project.properties['android.package'] ?: 'com.daltedex.app'
def frameworkRes = project.properties['android.framework.res'] ?: '/usr/share/android-framework-res/framework-res.apk'

def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.extension = 'jar'
handler.language = 'java'

// attrs the API 29 framework-res.apk knows; newer ones (android:lStar, API 31) make aapt1 fail
def fwAttrsFile = new File(aarRoot, 'framework-attrs.txt')
if (!fwAttrsFile.exists()) {
    aarRoot.mkdirs()
    def dp = new ProcessBuilder('aapt', 'dump', 'resources', frameworkRes).redirectErrorStream(true).start()
    def names = new TreeSet()
    dp.inputStream.eachLine { l -> def m = (l =~ /android:attr\/([A-Za-z0-9_]+)/); if (m.find()) names << m.group(1) }
    dp.waitFor()
    fwAttrsFile.text = names.join('\n') + '\n'
}
def fwAttrs = fwAttrsFile.readLines() as Set
// aapt2-only syntax in AAR values -> aapt1 syntax; drop android: attributes unknown to the framework
def normalizeRes = { File resDir ->
    if (!resDir.isDirectory()) return
    resDir.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        def t = f.text, o = t
        t = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        t = t.replaceAll(/<attr name="android:([A-Za-z0-9_]+)"\s*\/>/) { all, n -> n in fwAttrs ? all : '' }
        t = t.replaceAll(/(?s)<item name="android:([A-Za-z0-9_]+)">.*?<\/item>/) { all, n -> n in fwAttrs ? all : '' }
        t = t.replaceAll(/\s+android:([A-Za-z0-9_]+)="[^"]*"/) { all, n -> (n in fwAttrs || n in ['name', 'id']) ? all : '' }
        if (t != o) f.text = t
    }
}

def libs = []          // [artifact, dir, pkg]
def extraJars = []
def all = new LinkedHashSet(project.artifacts)   // gmavenplus resolves test scope: this is everything
all.findAll { it.type == 'aar' }.each { a ->
    File src = a.file
    def out = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.version}")
    if (src != null && src.name.endsWith('.aar')) {
        def stamp = new File(out, '.unpacked')
        if (!stamp.exists() || stamp.lastModified() < src.lastModified()) {
            out.deleteDir(); out.mkdirs()
            new ZipFile(src).withCloseable { z ->
                z.entries().each { e ->
                    def n = e.name
                    if (e.directory) return
                    if (n == 'classes.jar' || n == 'AndroidManifest.xml' || n == 'R.txt' || n.startsWith('res/') || n.startsWith('libs/') || n.startsWith('assets/')) {
                        def f = new File(out, n); f.parentFile.mkdirs()
                        f.withOutputStream { os -> os << z.getInputStream(e) }
                    }
                }
            }
            def cj = new File(out, 'classes.jar')
            if (!cj.exists()) {   // AAR without code: an empty jar keeps the class path valid
                new java.util.zip.ZipOutputStream(new FileOutputStream(cj)).withCloseable { zo -> zo.putNextEntry(new java.util.zip.ZipEntry('META-INF/')); zo.closeEntry() }
            }
            normalizeRes(new File(out, 'res'))
            stamp.text = src.path
        }
        a.file = new File(out, 'classes.jar')
        a.artifactHandler = handler
    }
    def libsDir = new File(out, 'libs')
    if (libsDir.isDirectory()) libsDir.eachFileMatch(~/.*\.jar/) { j -> extraJars << [a, j] }
    def mf = new File(out, 'AndroidManifest.xml')
    def pkg = mf.exists() ? new XmlSlurper().parse(mf).@package.text() : null
    libs << [a, out, pkg]
}
extraJars.each { pair ->
    def (a, j) = pair
    def x = new DefaultArtifact(a.groupId, a.artifactId + '-libs-' + j.name.replace('.jar', ''), a.version, a.scope, 'jar', null, handler)
    x.file = j
    all << x
    log.info("AAR ${a.artifactId} ships libs/${j.name}: added to the class path")
}
if (extraJars) project.resolvedArtifacts = all
log.info("android-prep: ${libs.size()} AARs on the class path as classes.jar (${System.currentTimeMillis() - t0} ms)")

// ---- merged manifest (app manifest + <activity> entries of libraries, e.g. ui-test-manifest's ComponentActivity)
def appManifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def mtext = appManifest.text
def ANDROID_NS = 'http://schemas.android.com/apk/res/android'
def activities = []
libs.each { l ->
    def (a, dir, pkg) = l
    def mf = new File(dir, 'AndroidManifest.xml')
    if (!mf.exists()) return
    def m = new XmlSlurper(false, true).parse(mf).declareNamespace(android: ANDROID_NS)
    m.application.activity.each { act ->
        def name = act.'@android:name'.text()
        if (name.startsWith('.')) name = pkg + name
        def theme = act.'@android:theme'.text()
        activities << "        <activity android:name=\"${name}\" android:exported=\"true\"" + (theme && theme.startsWith('@android:') ? " android:theme=\"${theme}\"" : '') + " />"
    }
}
if (!mtext.contains('<uses-sdk')) {
    mtext = mtext.replaceFirst(/(<manifest[^>]*>)/, '$1\n    <uses-sdk android:minSdkVersion="' + (project.properties['android.minSdk'] ?: '24') + '" android:targetSdkVersion="' + (project.properties['android.targetSdk'] ?: '35') + '" />')
}
mtext = mtext.replace('</application>', activities.unique().join('\n') + '\n    </application>')
mtext = mtext.replace('${applicationId}', appPkg)
// attributes newer than the API 29 framework-res.apk (android:dataExtractionRules, API 31) are left to the device
mtext = mtext.replaceAll(/\s+android:([A-Za-z0-9_]+)="[^"]*"/) { attr, n -> n in fwAttrs ? attr : '' }
def merged = new File(androidDir, 'AndroidManifest.xml'); merged.text = mtext

// ---- aapt
def resDirs = [new File(project.basedir, 'src/main/res')] + libs.collect { new File(it[1], 'res') }.findAll { it.isDirectory() && it.list().length > 0 }
def pkgs = libs.collect { it[2] }.findAll { it && it != appPkg }.unique()
def rGen = new File(androidDir, 'r-gen'); rGen.deleteDir(); rGen.mkdirs()
def apk = new File(androidDir, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', merged.path, '-I', frameworkRes, '-F', apk.path, '-J', rGen.path,
           '--output-text-symbols', androidDir.path]
resDirs.each { cmd += ['-S', it.path] }
if (pkgs) cmd += ['--extra-packages', pkgs.join(':')]
new File(androidDir, 'aapt-cmd.txt').text = cmd.join(' \\\n  ') + '\n'
def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def outText = p.inputStream.text
def rc = p.waitFor()
new File(androidDir, 'aapt-output.txt').text = outText
if (rc != 0) {
    log.error(outText.readLines().take(60).join('\n'))
    throw new IllegalStateException("aapt failed (exit ${rc}); see ${androidDir}/aapt-output.txt")
}
// the app's R is hand-written: keep aapt's version aside for the id check, never compile it
def appR = new File(rGen, appPkg.replace('.', '/') + '/R.java')
if (appR.exists()) { new File(androidDir, 'R.app-generated.java').text = appR.text; appR.delete() }
def gen = new File(target, 'generated-sources/android'); gen.deleteDir()
gen.parentFile.mkdirs()
if (!rGen.renameTo(gen)) throw new IllegalStateException("cannot move ${rGen} to ${gen}")
def bc = new File(gen, appPkg.replace('.', '/') + '/BuildConfig.java'); bc.parentFile.mkdirs()
bc.text = "package ${appPkg};\n\npublic final class BuildConfig {\n    public static final boolean DEBUG = ${project.properties['android.debug'] ?: 'true'};\n    public static final String APPLICATION_ID = \"${appPkg}\";\n" +
    "    public static final int VERSION_CODE = ${project.properties['android.versionCode']};\n    public static final String VERSION_NAME = \"${project.properties['android.versionName']}\";\n}\n"
project.addCompileSourceRoot(gen.path)

// ---- Robolectric config
def tc = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
tc.parentFile.mkdirs()
tc.text = "android_merged_manifest=${merged.path}\nandroid_resource_apk=${apk.path}\nandroid_custom_package=${appPkg}\n"
log.info("android-prep: aapt packaged ${resDirs.size()} res dirs, R for ${pkgs.size()} library packages; total ${System.currentTimeMillis() - t0} ms")
