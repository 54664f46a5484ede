// Runs inside Maven (gmavenplus execute, phase initialize), after Maven resolved the test class path.
// 1. Every resolved artifact of type "aar" is unpacked once into target/aars/, and the Maven artifact
//    is re-pointed at its classes.jar with a "jar" handler, so every later plugin (kapt, kotlinc,
//    javac, surefire) sees it on the compile/test class path. libs/*.jar inside an AAR are added too.
// 2. Debian aapt compiles src/main/res together with all AAR res/ dirs into target/resources.ap_
//    and writes R.java for every library package (--extra-packages); the app's own R.java stays the
//    hand-written one, and the build fails if aapt's ids for it differ from the hand-written ids.
// 3. Writes com/android/tools/test_config.properties so Robolectric finds the manifest and the apk.
import org.apache.maven.artifact.Artifact
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact as AetherArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.versioning.ComparableVersion

def base = project.basedir
def target = new File(project.build.directory)
target.mkdirs()
def aarRoot = new File(target, 'aars')
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.extension = 'jar'
jarHandler.language = 'java'
jarHandler.addedToClasspath = true

def unzip = { File zip, File dir ->
  new ZipFile(zip).withCloseable { zf ->
    zf.entries().each { e ->
      def out = new File(dir, e.name)
      if (!out.canonicalPath.startsWith(dir.canonicalPath)) throw new IllegalStateException("bad entry ${e.name}")
      if (e.directory) { out.mkdirs() } else {
        out.parentFile.mkdirs()
        zf.getInputStream(e).withCloseable { ins -> out.withOutputStream { it << ins } }
      }
    }
  }
}


// ---- 0. Gradle-style closure of the declared AARs ---------------------------------------------
// The AAR dependencies are declared in the pom with <exclusions>*:*</exclusions>, because Maven cannot
// walk their graph: AndroidX KMP "-android" POMs and Coil/Accompanist POMs name AAR dependencies without
// <type>aar</type> (Maven then wants a .jar that does not exist), and Gradle "strictly" pins appear as
// ranges like [1.7.0] that conflict under Maven's rules. Here the graph is walked with Maven's own
// descriptor reader, Gradle's rule (highest version wins), and each node's <packaging> decides aar/jar.

def repoSystem = session.container.lookup(RepositorySystem)
def rsession = session.repositorySession
def repos = project.remoteProjectRepositories
def cmpV = { String x, String y -> new ComparableVersion(x).compareTo(new ComparableVersion(y)) }
def plainVersion = { String v ->            // "[1.7.0]" / "[1.7.0,1.7.0]" / "[1.2,)" -> a concrete version
  if (!(v.startsWith('[') || v.startsWith('('))) return v
  v.replaceAll(/[\[\]\(\)\s]/, '').split(',').findAll { it }.max { a, b -> cmpV(a, b) }
}
def descriptorCache = [:]
def describe = { String g, String a, String v ->
  descriptorCache.computeIfAbsent("$g:$a:$v".toString()) {
    def req = new ArtifactDescriptorRequest(new AetherArtifact(g, a, 'pom', v), repos, null)
    repoSystem.readArtifactDescriptor(rsession, req)
  }
}
def packagingOf = { String g, String a, String v ->
  def req = new ArtifactRequest(new AetherArtifact(g, a, 'pom', v), repos, null)
  def pom = repoSystem.resolveArtifact(rsession, req).artifact.file
  def m = pom.text =~ /<packaging>\s*([^<\s]+)\s*<\/packaging>/
  m.find() ? m.group(1) : 'jar'
}
def skipScopes = ['test', 'provided', 'system', 'import']
def alignGroups = ((project.properties['android.alignGroups'] ?: '').split(',')*.trim().findAll { it }) as Set
def closureOf = { List roots ->              // roots: [[g,a,v], ...] -> [ "g:a" : version ]
  def selected = [:]
  roots.each { selected["${it[0]}:${it[1]}".toString()] = it[2] }
  boolean changed = true
  def reached = [:]
  while (changed) {                          // re-walk until the highest-version choice is stable
    changed = false
    reached = [:]
    def queue = new ArrayDeque(roots.collect { [it[0], it[1], [] as Set] })
    while (queue) {
      def (g, a, excl) = queue.poll()
      def key = "$g:$a".toString()
      if (reached.containsKey(key)) continue
      reached[key] = true
      def v = selected[key]
      describe(g, a, v).dependencies.each { d ->
        if (d.optional || d.scope in skipScopes) return
        def da = d.artifact
        def dk = "${da.groupId}:${da.artifactId}".toString()
        if (excl.any { e -> (e[0] == '*' || e[0] == da.groupId) && (e[1] == '*' || e[1] == da.artifactId) }) return
        def dv = plainVersion(da.version)
        if (!selected.containsKey(dk) || cmpV(dv, selected[dk]) > 0) {
          if (selected.containsKey(dk) && reached.containsKey(dk)) changed = true
          selected[dk] = dv
        }
        def ex = excl + d.exclusions.collect { [it.groupId, it.artifactId] }
        queue.add([da.groupId, da.artifactId, ex as Set])
      }
    }
    // version alignment (what the Compose BOM does in Gradle): every module of the groups named in
    // android.alignGroups takes the highest version seen in those groups
    def inAligned = selected.keySet().findAll { k -> alignGroups.contains(k.split(':')[0]) }
    if (inAligned) {
      def top = inAligned.collect { selected[it] }.max { x, y -> cmpV(x, y) }
      inAligned.each { k -> if (selected[k] != top) { selected[k] = top; changed = true } }
    }
  }
  selected.findAll { reached.containsKey(it.key) }
}
def declared = project.dependencies.findAll { it.type == 'aar' }
def mainRoots = declared.findAll { !(it.scope in ['test']) }.collect { [it.groupId, it.artifactId, it.version] }
def testRoots = declared.collect { [it.groupId, it.artifactId, it.version] }
def mainSel = closureOf(mainRoots)
def testSel = closureOf(testRoots)
def byKey = new LinkedHashMap<String, Artifact>()
project.artifacts.each { byKey["${it.groupId}:${it.artifactId}".toString()] = it }
def defaultHandler = { String t -> def h = new DefaultArtifactHandler(t); h.extension = t; h.language = 'java'; h.addedToClasspath = true; h }
int added = 0, upgraded = 0
testSel.each { key, v ->
  def (g, a) = key.split(':')
  def scope = mainSel.containsKey(key) ? 'compile' : 'test'
  if (mainSel.containsKey(key) && cmpV(mainSel[key], v) > 0) v = mainSel[key]
  def have = byKey[key]
  if (have != null && cmpV(have.version, v) >= 0) {   // Maven already has it at this or a higher version
    if (scope == 'compile' && have.scope == 'test') have.scope = 'compile'
    return
  }
  def packaging = packagingOf(g, a, v)
  if (packaging == 'pom') return
  def type = packaging == 'aar' ? 'aar' : 'jar'
  def file = repoSystem.resolveArtifact(rsession, new ArtifactRequest(new AetherArtifact(g, a, type, v), repos, null)).artifact.file
  def art = new DefaultArtifact(g, a, v, have?.scope == 'compile' ? 'compile' : scope, type, null, defaultHandler(type))
  art.file = file
  if (have != null) upgraded++ else added++
  byKey[key] = art
}
def resolved = new LinkedHashSet<Artifact>(byKey.values())

// AAR res/ is written for aapt2; Debian's aapt (v1, Android 10) needs a few rewrites.
def frameworkAttrs = null   // android:attr names that framework-res.apk (API 29) defines
def loadFrameworkAttrs = {
  if (frameworkAttrs == null) {
    def out = ['aapt', 'dump', 'resources', project.properties['aapt.framework']].execute().text
    frameworkAttrs = (out =~ /spec resource 0x0101[0-9a-f]{4} android:attr\/(\w+)/).collect { it[1] } as Set
  }
  frameworkAttrs
}
def sanitizeRes = { File res ->
  res.listFiles()?.findAll { it.isDirectory() && it.name.startsWith('values') }?.each { File vd ->
    vd.listFiles().findAll { it.name.endsWith('.xml') }.each { File f ->
      def t = f.text
      def o = t
      t = t.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
      t = t.replaceAll(/<id\s+name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
      // attributes newer than API 29 (android:lStar, ...) are unknown to framework-res.apk: drop their uses
      def known = loadFrameworkAttrs()
      t = t.replaceAll(/<attr\s+name="android:(\w+)"\s*\/>/) { all, n -> n in known ? all : '' }
      t = t.replaceAll(/(?s)<item\s+name="android:(\w+)"\s*>.*?<\/item>/) { all, n -> n in known ? all : '' }
      if (t != o) f.text = t
    }
  }
}

log.info("android: AAR closure: ${mainSel.size()} main + ${testSel.size() - mainSel.size()} test-only modules; ${added} added, ${upgraded} raised to a higher version than Maven chose")
new File(target, 'android-closure.txt').text = byKey.values().collect { "${it.groupId}:${it.artifactId}:${it.type}:${it.version}:${it.scope}" }.sort().join('\n') + '\n'
if (resolved.isEmpty()) throw new IllegalStateException('no resolved artifacts')
def extra = []
def libRes = []
int aarCount = 0
resolved.each { Artifact a ->
  if (a.type != 'aar') return
  aarCount++
  def dir = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.version}")
  def marker = new File(dir, '.unpacked')
  if (!marker.exists() || marker.lastModified() < a.file.lastModified()) {
    dir.deleteDir(); dir.mkdirs()
    unzip(a.file, dir)
    sanitizeRes(new File(dir, 'res'))
    marker.text = a.file.path
  }
  def classes = new File(dir, 'classes.jar')
  if (!classes.exists()) {             // resource-only AAR: make an empty jar so the path is valid
    new java.util.zip.ZipOutputStream(new FileOutputStream(classes)).close()
  }
  a.file = classes
  a.artifactHandler = jarHandler
  new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort()?.each { File j ->
    def x = new DefaultArtifact(a.groupId, "${a.artifactId}__${j.name - '.jar'}", a.version, a.scope, 'jar', null, jarHandler)
    x.file = j
    extra << x
  }
  def res = new File(dir, 'res')
  if (res.isDirectory() && res.listFiles().length > 0) {
    def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package\s*=\s*"([^"]+)"/)[0][1]
    libRes << [pkg, res, a.scope]
  }
}
resolved.addAll(extra)
project.resolvedArtifacts = resolved
log.info("android: ${aarCount} AARs -> classes.jar on the class path, ${extra.size()} extra libs jars, ${libRes.size()} AARs with res/")

// ---- aapt -------------------------------------------------------------------------------------
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def appRes = new File(base, 'src/main/res')
def apk = new File(target, 'resources.ap_')
def gen = new File(target, 'generated-sources/aapt')
def framework = project.properties['aapt.framework']
gen.deleteDir(); gen.mkdirs()
def packages = libRes.collect { it[0] }.unique().findAll { it != 'com.talratra.android' }
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest.path, '-I', framework, '-F', apk.path, '-J', gen.path, '-S', appRes.path]
libRes.each { cmd += ['-S', it[1].path] }
if (packages) cmd += ['--extra-packages', packages.join(':')]
new File(target, 'aapt-command.txt').text = cmd.join(' \\\n  ') + '\n'
def proc = cmd.execute()
def sout = new StringBuilder(), serr = new StringBuilder()
proc.waitForProcessOutput(sout, serr)
if (proc.exitValue() != 0) {
  log.error(sout.toString()); log.error(serr.toString())
  throw new IllegalStateException("aapt failed (${proc.exitValue()}), command in target/aapt-command.txt")
}

// The app's R: compare aapt's ids with the hand-written R.java, then drop aapt's copy.
def parseIds = { String text ->
  def ids = [:]; def cls = null
  text.eachLine { line ->
    def m = line =~ /class\s+(\w+)\s*\{/
    if (m.find() && m.group(1) != 'R') cls = m.group(1)
    def f = line =~ /public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+)/
    if (f.find() && cls) ids["${cls}.${f.group(1)}"] = Integer.decode(f.group(2))
  }
  ids
}
def appPkgDir = 'com/talratra/android'
def genR = new File(gen, "${appPkgDir}/R.java")
def handR = new File(base, "src/main/java/${appPkgDir}/R.java")
def aaptIds = parseIds(genR.text)
def handIds = parseIds(handR.text)
def wrong = handIds.findAll { k, v -> aaptIds[k] != v }.collect { k, v -> "${k}: hand-written ${String.format('0x%08x', v)}, aapt ${aaptIds[k] == null ? 'missing' : String.format('0x%08x', aaptIds[k])}" }
// every hand-written id must be the one aapt gave the same resource
if (wrong) throw new IllegalStateException("R.java ids differ from the resource table:\n  " + wrong.join('\n  '))
genR.delete()
project.addCompileSourceRoot(gen.path)
log.info("android: aapt -> ${apk.name} (${apk.length()} bytes), R for ${packages.size()} library packages, ${handIds.size()} hand-written ids verified")

// ---- hand-written copies of generated classes ---------------------------------------------------
// Property android.excludeSources (comma-separated globs, relative to src/main/java): those files are kept
// out of kapt, kotlinc and javac by compiling a filtered copy of src/main/java (target/java-src) instead.
def excludes = (project.properties['android.excludeSources'] ?: '').split(/[,\s]+/)*.trim().findAll { it }
if (excludes) {
  def srcRoot = new File(base, 'src/main/java').toPath()
  def copyRoot = new File(target, 'java-src').toPath()
  def matchers = excludes.collect { java.nio.file.FileSystems.default.getPathMatcher("glob:" + it) }
  def kept = [] as Set
  int skipped = 0
  java.nio.file.Files.walk(srcRoot).filter { java.nio.file.Files.isRegularFile(it) }.each { java.nio.file.Path f ->
    def rel = srcRoot.relativize(f)
    if (matchers.any { it.matches(rel) }) { skipped++; return }
    def to = copyRoot.resolve(rel)
    kept << to
    if (!java.nio.file.Files.exists(to) || java.nio.file.Files.getLastModifiedTime(to) != java.nio.file.Files.getLastModifiedTime(f)) {
      java.nio.file.Files.createDirectories(to.parent)
      java.nio.file.Files.copy(f, to, java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.COPY_ATTRIBUTES)
    }
  }
  if (java.nio.file.Files.exists(copyRoot)) {
    java.nio.file.Files.walk(copyRoot).filter { java.nio.file.Files.isRegularFile(it) && !(it in kept) }.each { java.nio.file.Files.delete(it) }
  }
  project.compileSourceRoots.remove(srcRoot.toString())
  project.compileSourceRoots.add(0, copyRoot.toString())
  log.info("android: ${skipped} source files matched android.excludeSources and are not compiled")
}

// The server stand-in is compiled with the tests, so they start it in-process.
def stubs = new File(base, 'stubs/src/main/java')
if (stubs.isDirectory()) project.addTestCompileSourceRoot(stubs.path)

// ---- Robolectric ------------------------------------------------------------------------------
def cfgDir = new File(project.build.testOutputDirectory, 'com/android/tools')
cfgDir.mkdirs()
new File(cfgDir, 'test_config.properties').text = """\
android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=com.talratra.android
"""
