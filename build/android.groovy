// Resolves the AndroidX (AAR) graph, puts its jars on the class paths, runs aapt for R and resources.apk.
import groovy.xml.XmlSlurper
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest

final String ANDROID_NS = 'http://schemas.android.com/apk/res/android'
final String FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'

def system = session.container.lookup(RepositorySystem)
def rs = session.repositorySession
def repos = project.remoteProjectRepositories
def base = project.basedir
def out = new File(project.build.directory, 'android')
out.mkdirs()

def aether = { String g, String a, String ext, String v -> new org.eclipse.aether.artifact.DefaultArtifact(g, a, '', ext, v) }
def newer = { String a, String b -> b == null || new ComparableVersion(a) > new ComparableVersion(b) }
def exact = { String v -> v == null ? null : v.replaceAll(/^[\[(]\s*([^,\])]*).*$/, '$1').trim() ?: null }

// resolve a batch in parallel; missing ones are null
def resolveAll = { List arts ->
    if (!arts) return []
    try {
        system.resolveArtifacts(rs, arts.collect { new ArtifactRequest(it, repos, null) }).collect { it.artifact?.file }
    } catch (org.eclipse.aether.resolution.ArtifactResolutionException e) {
        e.results.collect { it.artifact?.file }
    }
}

def descriptors = [:]
def describe = { String ga, String v ->
    descriptors.computeIfAbsent("$ga:$v".toString()) {
        def (g, a) = ga.split(':')
        def res = system.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(aether(g, a, 'pom', v), repos, null))
        def pom = resolveAll([aether(g, a, 'pom', v)])[0]
        def conv = { d -> [ga: "${d.artifact.groupId}:${d.artifact.artifactId}".toString(), v: exact(d.artifact.version)] }
        [deps     : res.dependencies.findAll { !it.optional && it.scope in ['compile', 'runtime', ''] && !it.artifact.classifier }.collect(conv),
         managed  : res.managedDependencies.collect(conv),
         gradle   : pom?.text?.contains('published-with-gradle-metadata'),
         packaging: (pom ? new XmlSlurper().parse(pom).packaging.text() : '') ?: 'jar']
    }
}

// roots, BOM votes, forced versions, Maven's own versions
def bomCoord = project.properties['android.bom'].trim().split(':')
def bom = describe("${bomCoord[0]}:${bomCoord[1]}", bomCoord[2]).managed.collectEntries { [it.ga, it.v] }
def parseRoots = { String s -> (s ?: '').trim().split(/\s+/).findAll().collect { c ->
    def p = c.split(':'); def ga = "${p[0]}:${p[1]}".toString()
    [ga: ga, v: p.length > 2 ? p[2] : bom[ga]]
} }
def compileRoots = parseRoots(project.properties['android.compile'])
def testRoots = parseRoots(project.properties['android.test'])
def forced = (project.dependencyManagement?.dependencies ?: []).collectEntries { ["${it.groupId}:${it.artifactId}".toString(), it.version] }
def mavenArts = new LinkedHashSet(project.artifacts)
def votes = [:]
bom.each { k, v -> votes[k] = v }
mavenArts.each { a -> def k = "${a.groupId}:${a.artifactId}".toString(); if (newer(a.baseVersion, votes[k])) votes[k] = a.baseVersion }

// Gradle-like walk: the highest requested version wins; the BOM and the constraints of Gradle-published POMs vote too
def sel = [:]
def pick = { String ga, String v ->
    if (forced[ga]) v = forced[ga]
    if (v && newer(v, sel[ga])) { sel[ga] = v; return true }
    false
}
(compileRoots + testRoots).each { pick(it.ga, it.v) }
def walk = { List roots, boolean update ->
    def seen = new LinkedHashSet()
    def queue = roots*.ga
    while (queue) {
        def level = queue.unique().findAll { seen.add(it) }
        resolveAll(level.collect { def (g, a) = it.split(':'); aether(g, a, 'pom', sel[it]) })
        queue = []
        level.each { ga ->
            def d = describe(ga, sel[ga])
            d.deps.each { dep -> if (update && pick(dep.ga, dep.v)) seen.remove(dep.ga); queue << dep.ga }
            if (update && d.gradle) d.managed.each { m -> if (m.v && newer(m.v, votes[m.ga])) votes[m.ga] = m.v }
        }
    }
    seen
}
def all = compileRoots + testRoots
while (true) {
    walk(all, true)
    if (!sel.keySet().findAll { votes[it] && pick(it, votes[it]) }) break
}
def compileSet = walk(compileRoots, false)
def testSet = walk(all, false)
testSet.removeAll(compileSet)

// fetch files: AARs are unpacked, KMP metadata jars and POM-only modules are skipped
def handler = new DefaultArtifactHandler('jar')
handler.addedToClasspath = true
def jarArtifact = { String g, String a, String v, String scope, String classifier, File f ->
    def art = new DefaultArtifact(g, a, v, scope, 'jar', classifier, handler)
    art.file = f
    art.resolved = true
    art
}
def aars = []
def unpack = { File aar, String g, String a, String v ->
    def dir = new File(out, "aar/$g-$a-$v")
    def done = new File(dir, '.done')
    if (!done.exists()) {
        dir.deleteDir(); dir.mkdirs()
        new ZipFile(aar).withCloseable { z ->
            z.entries().each { e ->
                def f = new File(dir, e.name)
                if (e.directory) f.mkdirs() else { f.parentFile.mkdirs(); f.withOutputStream { o -> o << z.getInputStream(e) } }
            }
        }
        done.text = ''
    }
    def manifest = new File(dir, 'AndroidManifest.xml')
    aars << [id: "$g-$a-$v", dir: dir, res: new File(dir, 'res'), manifest: manifest,
             pkg: manifest.exists() ? new XmlSlurper().parse(manifest).@package.text() : null]
    ([new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort() ?: [])).findAll { it.exists() }
}
def isMetadataJar = { File f -> new ZipFile(f).withCloseable { it.getEntry('META-INF/kotlin-project-structure-metadata.json') != null } }

def nodes = (compileSet + testSet).collect { ga ->
    def (g, a) = ga.split(':')
    def p = describe(ga, sel[ga]).packaging
    [g: g, a: a, v: sel[ga], scope: ga in compileSet ? 'compile' : 'test', ext: p == 'aar' ? 'aar' : p == 'pom' ? null : 'jar']
}.findAll { it.ext }
def files = resolveAll(nodes.collect { aether(it.g, it.a, it.ext, it.v) })
def walked = [:]
nodes.eachWithIndex { n, i ->
    def f = files[i]
    if (f == null) throw new IllegalStateException("android: no ${n.ext} for ${n.g}:${n.a}:${n.v}")
    def jars = f == null ? [] : n.ext == 'aar' ? unpack(f, n.g, n.a, n.v) : isMetadataJar(f) ? [] : [f]
    walked["${n.g}:${n.a}".toString()] = jars.withIndex().collect { j, k -> jarArtifact(n.g, n.a, n.v, n.scope, k ? "lib$k" : null, j) }
}
def result = new LinkedHashSet()
mavenArts.each { a ->
    def ga = "${a.groupId}:${a.artifactId}".toString()
    if (walked.containsKey(ga)) {
        if (a.scope == 'compile') walked[ga].each { it.scope = 'compile' }
    } else if (a.type == 'aar') {
        unpack(a.file, a.groupId, a.artifactId, a.baseVersion).withIndex().each { j, k -> result << jarArtifact(a.groupId, a.artifactId, a.baseVersion, a.scope, k ? "lib$k" : null, j) }
    } else if (!(a.type == 'jar' && a.file && isMetadataJar(a.file))) result << a
}
walked.values().each { result.addAll(it) }
project.setResolvedArtifacts(result)
new File(out, 'classpath.txt').text = result.collect { "${it.groupId}:${it.artifactId}:${it.baseVersion}:${it.scope} ${it.file}" }.sort().join('\n') + '\n'
log.info("android: ${walked.size()} AndroidX/Kotlin modules, ${aars.size()} AARs")

// resources: rewrite AAR res for aapt v1 (Android 10) and framework-res.apk (API 29)
def publicRes = new HashSet()
('aapt dump resources ' + FRAMEWORK).execute().text.eachLine { l ->
    def m = l =~ /spec resource 0x\w+ android:(\w+\/[\w.]+): flags=0x(\w+)/
    if (m.find() && (Long.parseLong(m.group(2), 16) & 0x40000000L)) publicRes << m.group(1)
}
def isPublic = { String ref ->
    def m = ref =~ /^\s*([@?])\*?android:(?:(\w+)\/)?([\w.]+)\s*$/
    !m.find() || publicRes.contains("${m.group(2) ?: 'attr'}/${m.group(3)}".toString())
}
def dbf = DocumentBuilderFactory.newInstance()
dbf.namespaceAware = true
def transformer = TransformerFactory.newInstance().newTransformer()
def rewrite = { File src, File dst ->
    def doc = dbf.newDocumentBuilder().parse(src)
    def walkEl
    walkEl = { org.w3c.dom.Element e ->
        def name = e.getAttribute('name')
        if (e.tagName in ['macro', 'overlayable', 'staging-public-group', 'public', 'public-group']) return false
        if (e.tagName in ['item', 'attr'] && name.startsWith('android:') && !publicRes.contains('attr/' + name.substring(8))) return false
        if (!e.getElementsByTagName('*').length && !isPublic(e.textContent)) return false
        if (e.tagName == 'id') {
            def item = doc.createElement('item')
            item.setAttribute('type', 'id'); item.setAttribute('name', name)
            e.parentNode.replaceChild(item, e)
            return true
        }
        def attrs = e.attributes
        (0..<attrs.length).collect { attrs.item(it) }.each { at ->
            if (at.name == 'parent') {
                if (!isPublic(at.value.startsWith('android:') ? '@' + at.value : at.value)) at.value = ''
            } else if ((at.namespaceURI == ANDROID_NS && !publicRes.contains('attr/' + at.localName)) || !isPublic(at.value))
                e.removeAttributeNode(at)
        }
        def kids = e.childNodes
        (0..<kids.length).collect { kids.item(it) }.findAll { it instanceof org.w3c.dom.Element }.each { k ->
            if (!walkEl(k)) e.removeChild(k)
        }
        true
    }
    walkEl(doc.documentElement)
    dst.parentFile.mkdirs()
    transformer.transform(new DOMSource(doc), new StreamResult(dst))
}
def resDirs = []
aars.findAll { it.res.directory && it.res.list() }.each { aar ->
    def dst = new File(out, "res/${aar.id}")
    def done = new File(out, "res/${aar.id}.done")
    if (!done.exists()) {
        dst.deleteDir()
        aar.res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
            def t = new File(dst, f.path.substring(aar.res.path.length() + 1))
            if (f.name.endsWith('.xml') && !f.parentFile.name.startsWith('raw')) rewrite(f, t) else { t.parentFile.mkdirs(); t.bytes = f.bytes }
        }
        done.text = ''
    }
    resDirs << dst
}

// merged manifest: the app's plus the library activities
def appManifest = new File(base, 'src/main/AndroidManifest.xml')
def doc = dbf.newDocumentBuilder().parse(appManifest)
def appPkg = doc.documentElement.getAttribute('package')
def application = doc.getElementsByTagName('application').item(0)
def names = new HashSet()
aars.findAll { it.manifest.exists() }.each { aar ->
    def lib = dbf.newDocumentBuilder().parse(aar.manifest)
    def acts = lib.getElementsByTagName('activity')
    (0..<acts.length).each { i ->
        def act = doc.importNode(acts.item(i), true)
        def n = act.getAttributeNS(ANDROID_NS, 'name')
        if (n.startsWith('.')) act.setAttributeNS(ANDROID_NS, 'android:name', aar.pkg + n)
        if (names.add(act.getAttributeNS(ANDROID_NS, 'name'))) application.appendChild(act)
    }
}
def merged = new File(project.build.directory, 'AndroidManifest.xml')
transformer.transform(new DOMSource(doc), new StreamResult(merged))

// aapt: R for the app and every library package, and the resources APK; skipped when nothing changed
def rDir = new File(project.build.directory, 'generated-sources/r')
def apk = new File(project.build.directory, 'resources.apk')
def appRes = new File(base, 'src/main/res')
def extra = (aars*.pkg.findAll() as TreeSet) - appPkg
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-crunch', '-M', merged.path, '-I', FRAMEWORK,
           '-S', appRes.path] + resDirs.collectMany { ['-S', it.path] } +
          ['--extra-packages', extra.join(':'), '-J', rDir.path, '-F', apk.path]
def stamp = new File(out, 'aapt.stamp')
def stampText = cmd.join(' ') + '\n' + merged.text + (appRes.directory ? appRes.listFiles().collectMany { d ->
    d.directory ? d.listFiles().collect { "${it.path} ${it.length()} ${it.lastModified()}" } : [] }.sort().join('\n') : '')
if (!(stamp.exists() && stamp.text == stampText && apk.exists() && rDir.directory)) {
    rDir.deleteDir(); rDir.mkdirs()
    def proc = cmd.execute()
    def err = new StringBuilder()
    proc.consumeProcessOutput(err, err)
    if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$err")
    stamp.text = stampText
    log.info("android: aapt generated R for $appPkg and ${extra.size()} library packages")
}
project.addCompileSourceRoot(rDir.path)

// Robolectric reads these from the test class path
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${merged.path}\nandroid_resource_apk=${apk.path}\nandroid_custom_package=${appPkg}\n"
