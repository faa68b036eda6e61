// Runs inside Maven (gmavenplus, phase generate-sources). Bound: project, log.
// 1. unpack every resolved AAR (classes.jar, res/, assets/, AndroidManifest.xml) to target/aar/<id>/
// 2. swap the AAR artifact's file for its classes.jar and mark it "added to classpath",
//    so kotlinc, javac and surefire all see it (Maven's default handler for type aar does not)
// 3. aapt: app res first, then every AAR res as overlay -> target/resources.ap_ (binary resources)
//    + R.java for the app package, copied for the extra app R packages and every AAR package;
//    the R.java files are compiled right away into target/classes
// 4. write com/android/tools/test_config.properties for Robolectric
// 0. stubs/ as a second compile source root
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def target    = new File(project.build.directory)
def aarRoot   = new File(target, 'aar')
def genR      = new File(target, 'generated-sources/r')
def apk       = new File(target, 'resources.ap_')
def manifest  = new File(project.basedir, 'src/main/AndroidManifest.xml')
def appRes    = new File(project.basedir, 'src/main/res')
def appAssets = new File(project.basedir, 'src/main/assets')
def frameworkRes = project.properties['android.framework.res'] ?: '/usr/share/android-framework-res/framework-res.apk'
def aapt      = project.properties['aapt'] ?: 'aapt'
// AAR res folders qualified -vNN with NN > this are dropped: they reference API-30+ framework
// resources (@android:color/system_neutral1_1000 ...) that the API-29 framework-res lacks
def maxApi    = (project.properties['android.maxResApi'] ?: '29') as int
// extra R packages of the app itself (same res/ folder), from the pom property
def appExtra  = (project.properties['android.extraPackages'] ?: '').split(/[\s,:]+/).findAll { it }

project.addCompileSourceRoot(new File(project.basedir, 'stubs').path)

def resDirs = [], assetDirs = [], libPkgs = new LinkedHashSet()
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}_${a.artifactId}_${a.version}${a.classifier ? '_' + a.classifier : ''}")
    if (!dir.isDirectory()) {                       // unpacked once; `mvn clean` after editing this script
        def tmp = new File(aarRoot, dir.name + '.tmp'); tmp.deleteDir()
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory && (it.name ==~ /(classes\.jar|AndroidManifest\.xml|res\/.*|assets\/.*|libs\/.*\.jar)/) && !tooNew(it.name, maxApi) }.each { e ->
                def f = new File(tmp, e.name); f.parentFile.mkdirs()
                zip.getInputStream(e).withCloseable { f.bytes = it.bytes }
            }
        }
        if (new File(tmp, 'res').isDirectory()) normalize(new File(tmp, 'res'))
        if (!tmp.renameTo(dir)) throw new IOException("cannot rename ${tmp} to ${dir}")
    }
    def pkg = new groovy.xml.XmlSlurper(false, false).parse(new File(dir, 'AndroidManifest.xml')).@package.text()
    if (new File(dir, 'res').isDirectory()) resDirs << new File(dir, 'res')
    if (new File(dir, 'assets').isDirectory()) assetDirs << new File(dir, 'assets')
    libPkgs << pkg
    def h = new DefaultArtifactHandler('aar'); h.extension = 'aar'; h.language = 'java'; h.addedToClasspath = true
    a.artifactHandler = h
    a.file = new File(dir, 'classes.jar')
    if (new File(dir, 'libs').isDirectory()) log.warn("AAR ${a} has libs/*.jar - not on the classpath")
}

def appPkg = new groovy.xml.XmlSlurper(false, false).parse(manifest).@package.text()
def extra = (appExtra + libPkgs.toList()).unique() - appPkg

// --- aapt (skipped when nothing changed) ---
def inputs = [manifest, appRes, appAssets] + resDirs
def stamp = new File(target, 'aapt.cmd')
def cmd = [aapt, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', frameworkRes, '-J', genR.path, '-F', apk.path]
([appRes] + resDirs).findAll { it.isDirectory() }.each { cmd += ['-S', it.path] }
([appAssets] + assetDirs).findAll { it.isDirectory() }.each { cmd += ['-A', it.path] }
if (!stamp.exists() || stamp.text != cmd.join(' ') || !apk.exists() ||
        !new File(project.build.outputDirectory, appPkg.replace('.', '/') + '/R.class').exists() ||
        inputs.any { it.exists() && lastMod(it) > apk.lastModified() }) {
    genR.deleteDir(); genR.mkdirs()
    long t0 = System.currentTimeMillis()
    def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def out = p.inputStream.text
    if (p.waitFor() != 0) { log.error(out); throw new RuntimeException("aapt failed: ${cmd.join(' ')}") }
    if (out.trim()) log.info(out)
    // aapt --extra-packages p1:p2 writes the very same R.java once per package (0.25 s each);
    // copying the app's R.java with another package line is equivalent and ~10x faster
    def appR = new File(genR, appPkg.replace('.', '/') + '/R.java').getText('UTF-8')
    extra.each { pkg ->
        def f = new File(genR, pkg.replace('.', '/') + '/R.java'); f.parentFile.mkdirs()
        f.setText(appR.replaceFirst(/(?m)^package [\w.]+;/, "package ${pkg};"), 'UTF-8')
    }
    log.info("aapt: ${resDirs.size()} AAR res dirs, ${extra.size() + 1} R packages, ${System.currentTimeMillis() - t0} ms")
    // ~50 R.java of ~3 MB each: compile them here, once per aapt run, straight into target/classes
    // (kotlinc/javac then read them as classes instead of re-parsing ~140 MB of source every build)
    t0 = System.currentTimeMillis()
    def rSources = []; genR.eachFileRecurse { if (it.name == 'R.java') rSources << it.path }
    def classes = new File(project.build.outputDirectory); classes.mkdirs()
    if (javax.tools.ToolProvider.systemJavaCompiler.run(null, null, null,
            (['-d', classes.path, '-g:none', '-proc:none', '-nowarn', '-encoding', 'UTF-8'] + rSources) as String[]) != 0)
        throw new RuntimeException('javac failed on generated R.java')
    log.info("javac: ${rSources.size()} R.java, ${System.currentTimeMillis() - t0} ms")
    stamp.text = cmd.join(' ')
}

// --- Robolectric: binary resources come from the aapt apk ---
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = new Properties()
props['android_resource_apk'] = apk.absolutePath          // the one key Robolectric 4.18 needs (manifest is in the apk)
props['android_merged_manifest'] = manifest.absolutePath  // the rest as AGP writes them
props['android_merged_resources'] = appRes.absolutePath
if (appAssets.isDirectory()) props['android_merged_assets'] = appAssets.absolutePath
props['android_custom_package'] = appPkg
cfg.withWriter { props.store(it, 'generated by build/aar.groovy') }

static boolean tooNew(String entry, int maxApi) {
    def m = entry =~ /^res\/[^\/]*-v(\d+)(-[^\/]*)?\//
    m.find() && (m.group(1) as int) > maxApi
}

// aapt2-only syntax that aapt v10 rejects, rewritten in the unpacked AAR res/ (once, at unpack time)
static void normalize(File res) {
    def files = []
    res.eachFileRecurse { if (it.name.endsWith('.xml')) files << it }
    // <macro name="m">?attr/x</macro> (aapt2, material >= 1.8): inline every @macro/m, drop the definitions
    def macros = [:]
    files.findAll { it.parentFile.name.startsWith('values') }.each { f ->
        (f.getText('UTF-8') =~ /<macro\s+name="([^"]+)"\s*>([^<]*)<\/macro>/).each { m -> macros[m[1]] = m[2].trim() }
    }
    files.each { f ->
        def t = f.getText('UTF-8')
        def n = t
        for (int i = 0; i < 5 && n.contains('@macro/'); i++)
            n = n.replaceAll(/@macro\/([A-Za-z0-9_.]+)/) { all, name -> macros.containsKey(name) ? macros[name] : all }
        if (!f.parentFile.name.startsWith('values')) {
            // forward reference to an id declared later in the same layout ("No resource found ... @id/x")
            n = n.replace('="@id/', '="@+id/')
        } else {
            n = n
            .replaceAll(/\s*<macro\s+name="[^"]+"\s*>[^<]*<\/macro>/, '')
            // <id name="x"/>  ->  <item type="id" name="x"/>   ("Found tag id where item is expected")
            .replaceAll(/<id(\s+name="[^"]*")\s*\/>/, '<item type="id"$1/>')
            // <attr format="dimension" name="android:translationX"/> in a styleable: drop the format
            // ("Attribute "android:translationX" has already been defined")
            .replaceAll(/(<attr\b[^>]*?name="android:[^"]*"[^>]*?)\s+format="[^"]*"/, '$1')
            .replaceAll(/(<attr\b[^>]*?)\s+format="[^"]*"([^>]*?name="android:[^"]*")/, '$1$2')
            // API-31 android:lStar (core >= 1.7) is unknown to the API-29 framework-res: declare a local
            // attr whose R.styleable field name is identical (ColorStateListItem_android_lStar)
            .replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            // <dimen name="x">30%</dimen>  ->  fraction-typed dimen item ("Fraction types not allowed")
            .replaceAll(/<dimen(\s+name="[^"]*")\s*>\s*([-0-9.]+%p?)\s*<\/dimen>/, '<item type="dimen" format="fraction"$1>$2</item>')
        }
        if (n != t) f.setText(n, 'UTF-8')
    }
}

static long lastMod(File f) {
    if (!f.isDirectory()) return f.lastModified()
    long m = f.lastModified()
    f.eachFileRecurse { if (it.lastModified() > m) m = it.lastModified() }
    m
}
