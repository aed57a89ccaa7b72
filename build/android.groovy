// Android build steps for Maven, run by gmavenplus in generate-sources (see pom.xml):
//  1. sources: src/main/java minus ${sources.excluded} (a tree of symlinks under target/sources/main),
//     plus every stubs/<name>/ as a main source root; stubs/backend/java and stubs/backend/data for tests
//  2. AARs: walks the POMs of the aar dependencies (highest version wins, versions of this POM win),
//     unpacks them and puts their classes.jar on the class path as system-scoped dependencies
//  3. resources: AAR res rewritten for aapt 1, merged manifest, aapt -> R.java + resources apk,
//     R classes of the libraries, view binding classes, Robolectric's test_config.properties
import java.nio.file.Files
import java.util.regex.Pattern
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.apache.maven.artifact.versioning.ComparableVersion
import org.apache.maven.model.Dependency
import org.apache.maven.model.Resource
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.VersionRangeRequest
import org.w3c.dom.Element

File base = project.basedir
File target = new File(project.build.directory)
File out = new File(target, 'android')
String appPackage = project.properties['android.package']
def words = { String s -> (s ?: '').split(/[\s,]+/).findAll() }
def t0 = System.currentTimeMillis()
out.mkdirs()

// ---------------------------------------------------------------- 1. sources
def antRegex = { String p ->
  if (p.endsWith('/')) p += '**'
  Pattern.compile(p.replace('.', '\\.').replace('**/', '\u0001').replace('**', '\u0002').replace('*', '[^/]*')
      .replace('?', '[^/]').replace('\u0001', '(.*/)?').replace('\u0002', '.*'))
}
def excluded = words(project.properties['sources.excluded']).collect(antRegex)
File javaDir = new File(base, 'src/main/java'), linkDir = new File(target, 'sources/main')
linkDir.deleteDir()
def left = []
int kept = 0
if (javaDir.isDirectory()) javaDir.eachFileRecurse(groovy.io.FileType.FILES) { File f ->
  String rel = javaDir.toPath().relativize(f.toPath()).toString()
  if (excluded.any { it.matcher(rel).matches() }) { left << rel; return }
  File link = new File(linkDir, rel)
  link.parentFile.mkdirs()
  Files.createSymbolicLink(link.toPath(), f.toPath().toAbsolutePath())
  kept++
}
new File(out, 'sources-excluded.txt').text = left.sort().join('\n') + '\n'
project.compileSourceRoots.remove(javaDir.path)
project.addCompileSourceRoot(linkDir.path)
new File(base, 'stubs').listFiles()?.findAll { it.isDirectory() && it.name != 'backend' }?.sort()?.each {
  project.addCompileSourceRoot(it.path)
}
if (new File(base, 'stubs/backend/java').isDirectory()) project.addTestCompileSourceRoot(new File(base, 'stubs/backend/java').path)
if (new File(base, 'stubs/backend/data').isDirectory()) project.addTestResource(new Resource(directory: new File(base, 'stubs/backend/data').path))
log.info("sources: ${kept} files of src/main/java in the build, ${left.size()} left out (target/android/sources-excluded.txt)")

// ---------------------------------------------------------------- 2. AARs
RepositorySystem repoSystem = session.container.lookup(RepositorySystem)
def rs = session.repositorySession, repos = project.remoteProjectRepositories
def key = { g, a -> "$g:$a".toString() }   // (a GString key would not match a String one)
def newer = { String a, String b -> new ComparableVersion(a) <=> new ComparableVersion(b) }
def skipped = words(project.properties['aars.excluded']).collect { Pattern.compile(it.replace('.', '\\.').replace('*', '.*')) }
def forced = [:]   // g:a -> version fixed by this POM
project.dependencyManagement?.dependencies?.each { forced[key(it.groupId, it.artifactId)] = it.version }
project.dependencies.findAll { it.type == 'aar' }.each { forced[key(it.groupId, it.artifactId)] = it.version }
def mavenHas = project.artifacts.findAll { it.type != 'aar' }.collectEntries { [key(it.groupId, it.artifactId), it.version] }
def roots = project.artifacts.findAll { it.type == 'aar' }.collect { [key(it.groupId, it.artifactId), it.version] }

def descriptors = [:], missing = [] as Set
def readDeps = { String ga, String v ->   // -> [deps: [[ga, version, ext]], managed: [[ga, version]]]
  descriptors.computeIfAbsent("$ga:$v".toString()) {
    def (g, a) = ga.split(':')
    try {
      def r = repoSystem.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(new DefaultArtifact(g, a, 'pom', v), repos, null))
      def version = { String spec ->
        if (!(spec ==~ /[\[(].*/)) return spec
        def range = repoSystem.resolveVersionRange(rs, new VersionRangeRequest(new DefaultArtifact(g, a, 'pom', spec), repos, null))
        range.highestVersion?.toString() ?: spec.replaceAll(/[\[\]()]/, '').split(',')[0]
      }
      [deps: r.dependencies.findAll { !it.optional && it.scope in ['compile', 'runtime', ''] && it.artifact.version != 'unspecified' }
          .collect { [key(it.artifact.groupId, it.artifact.artifactId), version(it.artifact.version), it.artifact.extension] },
       managed: r.managedDependencies.collect { [key(it.artifact.groupId, it.artifact.artifactId), version(it.artifact.version)] }]
    } catch (Exception e) {
      missing << "$ga:$v"
      [deps: [], managed: []]
    }
  }
}
def follow = { String ga -> !skipped.any { it.matcher(ga).matches() } && !mavenHas.containsKey(ga) }

// Fixed point: walk from the roots at the selected versions, select again from what the walk asked, until stable.
def selected = [:], asked, ext, edges
for (int round = 0; round < 20; round++) {
  asked = [:].withDefault { [:] }; def floors = [:].withDefault { [] }
  ext = [:]; edges = [:].withDefault { [] as LinkedHashSet }
  def seen = [:] as LinkedHashMap, queue = new ArrayDeque(roots.collect { [it[0], selected[it[0]] ?: it[1]] })
  roots.each { asked[it[0]][it[1]] = 'pom.xml'; ext[it[0]] = 'aar' }
  while (queue) {
    def (ga, v) = queue.poll()
    if (seen.containsKey(ga)) continue
    seen[ga] = v
    def d = readDeps(ga, v)
    d.deps.each { dga, dv, dext ->
      if (!follow(dga)) return
      asked[dga].putIfAbsent(dv, "$ga:$v"); ext.putIfAbsent(dga, dext); edges[ga] << dga
      queue << [dga, selected[dga] ?: dv]
    }
    d.managed.each { mga, mv -> floors[mga] << mv }
  }
  def next = asked.collectEntries { ga, vs ->
    [ga, forced[ga] ?: (vs.keySet() + (floors[ga] ?: [])).max(newer)]
  }
  if (next == selected) break
  selected = next
}
mavenHas.each { ga, v ->   // what the AARs ask of plain jars that Maven resolves
  def max = descriptors.values().collectMany { d -> d.deps.findAll { it[0] == ga }.collect { it[1] } }.max(newer)
  if (max && newer(max, v) > 0) log.warn("AAR walk: $ga $max asked, Maven has $v")
}
missing.each { log.warn("AAR walk: no POM for $it (left out)") }

// Resolve each selected artifact (a jar asked that does not exist is fetched as aar and vice versa), unpack AARs.
def resolve = { String ga, String v, String x ->
  def (g, a) = ga.split(':')
  for (e in [x, x == 'aar' ? 'jar' : 'aar']) {
    try { return repoSystem.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(g, a, e, v), repos, null)).artifact.file }
    catch (Exception ignored) { }
  }
  null
}
def aars = [:] as LinkedHashMap   // g:a -> unpacked dir
def jars = []                      // [ga, v, file, classifier]
File aarRoot = new File(target, 'aars')
selected.each { ga, v ->
  File f = resolve(ga, v, ext[ga] ?: 'jar')
  if (f == null) { log.warn("AAR walk: $ga:$v has no jar or aar"); return }
  if (f.name.endsWith('.aar') && readDeps(ga, v).deps.any { it[0].startsWith('com.android.support:') }) {
    // written against the old support library: rewritten to AndroidX by Jetifier, as an Android build does
    File j = new File(target, "jetified/${f.name}")
    if (!j.exists()) {
      def companion = com.android.tools.build.jetifier.processor.Processor.getField('Companion').get(null)
      def config = com.android.tools.build.jetifier.core.config.ConfigParser.INSTANCE.loadDefaultConfig()
      companion.getClass()."createProcessor3\$default"(companion, config, false, false, false, false, false, null, 62, null)
          .transform2([new com.android.tools.build.jetifier.processor.FileMapping(f, j)] as Set, true, false)
    }
    f = j
  }
  if (f.name.endsWith('.aar')) {
    File dir = new File(aarRoot, "${ga.replace(':', '-')}-$v")
    if (!new File(dir, '.done').exists()) {
      dir.deleteDir(); dir.mkdirs()
      new ZipFile(f).withCloseable { z -> z.entries().each { e ->
        File o = new File(dir, e.name)
        if (e.directory) { o.mkdirs(); return }
        o.parentFile.mkdirs(); o.withOutputStream { it << z.getInputStream(e) }
      } }
      new File(dir, '.done').text = ''
    }
    aars[ga] = dir
    if (new File(dir, 'classes.jar').exists()) jars << [ga, v, new File(dir, 'classes.jar'), 'aar-classes']
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.sort()?.eachWithIndex { j, i -> jars << [ga, v, j, "aar-libs$i"] }
  } else if (new ZipFile(f).withCloseable { z -> z.entries().any { !it.name.startsWith('META-INF/') } }) {
    jars << [ga, v, f, 'jar']   // a Kotlin-multiplatform root jar with metadata only is skipped
  }
}
jars.each { ga, v, File f, cls ->
  def (g, a) = ga.split(':')
  project.dependencies << new Dependency(groupId: g, artifactId: a, version: v, scope: 'system', systemPath: f.path, classifier: cls)
}
project.setResolvedArtifacts(null)
project.setDependencyArtifacts(null)
new File(out, 'dependencies.txt').text = selected.collect { ga, v ->
  "$ga:$v ${aars.containsKey(ga) ? 'aar' : 'jar'} <- ${asked[ga].collect { av, from -> "$av by $from" }.join(', ')}" }.sort().join('\n') + '\n'
new File(out, 'classpath.txt').text = jars.collect { it[2].path }.join('\n') + '\n'
log.info("AARs: ${aars.size()} AARs, ${jars.size()} jars added to the class path (target/android/dependencies.txt)")

// ---------------------------------------------------------------- 3. resources
String aaptNs = 'http://schemas.android.com/aapt', androidNs = 'http://schemas.android.com/apk/res/android'
File frameworkApk = new File('/usr/share/android-framework-res/framework-res.apk')
if (!frameworkApk.exists() || ['sh', '-c', 'command -v aapt'].execute().waitFor() != 0)
  throw new IllegalStateException('needs Debian aapt and android-framework-res: apt-get install aapt android-framework-res')
def run = { List cmd ->
  def p = cmd.execute(); def text = new StringBuffer(); p.waitForProcessOutput(text, text)
  if (p.exitValue() != 0) throw new IllegalStateException("${cmd.take(2).join(' ')} failed:\n$text")
  text.toString()
}
// public resources of the framework (type/name) that aapt 1 links against (API 29)
File publicList = new File(out, 'framework-public.txt')
if (!publicList.exists()) publicList.text = run(['aapt', 'dump', 'resources', frameworkApk.path]).readLines()
    .findAll { it.contains('flags=0x40000000') }.collect { (it =~ /android:(\w+\/[\w.]+):/)[0][1].replace('.', '_') }.join('\n')
Set framework = publicList.readLines() as Set
def fw = { String typeName -> framework.contains(typeName) }
def ref = ~/^[@?]android:(?:(\w+)\/)?([\w.]+)$/
def unknownFramework = { String value, String defType ->   // true for a reference to a framework resource aapt 1 lacks
  def m = ref.matcher(value.trim())
  m.matches() && !fw("${m.group(1) ?: defType}/${m.group(2).replace('.', '_')}")
}
def dbf = DocumentBuilderFactory.newInstance(); dbf.namespaceAware = true
def parse = { File f -> dbf.newDocumentBuilder().parse(f) }
def write = { doc, File f -> f.parentFile.mkdirs(); TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(f)) }
def children = { Element e -> (0..<e.childNodes.length).collect { e.childNodes.item(it) }.findAll { it instanceof Element } }
def elements = { Element e -> def l = []; def walk; walk = { Element x -> l << x; children(x).each(walk) }; walk(e); l }

// Copies one AAR's res folder, changing what aapt 1 (API 29) does not take (see build-recipe.md §3)
def rewriteRes = { File src, File dst ->
  def macros = [:]
  src.eachFileMatch(groovy.io.FileType.DIRECTORIES, ~/values.*/) { d -> d.eachFileMatch(~/.*\.xml/) { f ->
    children(parse(f).documentElement).findAll { it.tagName == 'macro' }.each { macros[it.getAttribute('name')] = it.textContent.trim() } } }
  def expand; expand = { String v -> v?.startsWith('@macro/') ? expand(macros[v.substring(7)]) : v }
  int n = 0
  src.eachDir { File dir ->
    String type = dir.name.split('-')[0]
    dir.eachFile { File f ->
      File o = new File(dst, "${dir.name}/${f.name}")
      if (!f.name.endsWith('.xml') || type == 'raw') { o.parentFile.mkdirs(); Files.copy(f.toPath(), o.toPath()); return }
      def doc = parse(f); Element root = doc.documentElement
      if (type == 'values') {
        children(root).each { Element e ->
          String tag = e.tagName
          if (tag in ['macro', 'public', 'overlayable', 'staging-public-group', 'staging-public-group-final', 'public-group']) { root.removeChild(e); return }
          if (tag == 'id') { e = doc.renameNode(e, null, 'item'); e.setAttribute('type', 'id') }
          if (tag == 'dimen' && e.textContent.trim().endsWith('%')) { e = doc.renameNode(e, null, 'item'); e.setAttribute('type', 'dimen'); e.setAttribute('format', 'fraction') }
          if (e.textContent.trim().startsWith('@macro/')) e.textContent = expand(e.textContent.trim())
          if (tag == 'color' && unknownFramework(e.textContent, 'color')) e.textContent = '#FF808080'
          if (tag == 'declare-styleable') {
            def names = [] as Set
            children(e).each { Element a ->
              String name = a.getAttribute('name')
              if (!names.add(name)) { e.removeChild(a); return }
              if (!name.startsWith('android:')) return
              a.removeAttribute('format')
              if (!fw("attr/${name.substring(8)}")) { a.setAttribute('name', 'android_' + name.substring(8)); a.setAttribute('format', 'float') }
            }
          }
          if (tag == 'style') {
            String parent = e.getAttribute('parent')
            if (parent && unknownFramework(parent.startsWith('@') ? parent : '@' + parent, 'style')) e.setAttribute('parent', '')
            children(e).each { Element item ->
              String name = item.getAttribute('name'), value = expand(item.textContent.trim())
              if (value != item.textContent.trim()) item.textContent = value
              if ((name.startsWith('android:') && !fw("attr/${name.substring(8)}")) || unknownFramework(value, 'attr')) e.removeChild(item)
            }
          }
        }
      } else {
        def inline = []
        elements(root).each { Element e ->
          if (e.namespaceURI == aaptNs && e.localName == 'attr') { inline << e; return }
          (0..<e.attributes.length).collect { e.attributes.item(it) }.each { a ->
            String v = expand(a.value)
            if (a.namespaceURI == androidNs && !fw("attr/${a.localName}")) { e.removeAttributeNode(a); return }
            if (v.startsWith('@id/')) v = '@+id/' + v.substring(4)
            if (unknownFramework(v, 'attr')) {
              if (v.startsWith('@android:color/')) v = '#FF808080' else { e.removeAttributeNode(a); return }
            }
            if (v != a.value) a.value = v
          }
        }
        inline.each { Element a ->   // <aapt:attr name="x"> inline resource -> own file
          Element child = children(a)[0], owner = a.parentNode
          String ctype = child.tagName in ['objectAnimator', 'animator', 'set', 'propertyValuesHolder'] ? 'animator' : type
          String name = "${f.name - '.xml'}__aapt${n++}"
          def sub = dbf.newDocumentBuilder().newDocument()
          Element copy = sub.importNode(child, true); sub.appendChild(copy)
          (0..<root.attributes.length).collect { root.attributes.item(it) }.findAll { it.name.startsWith('xmlns:') }
              .each { copy.setAttributeNS('http://www.w3.org/2000/xmlns/', it.name, it.value) }
          File subFile = new File(dst, "${dir.name.replaceFirst(/^[a-z]+/, ctype)}/${name}.xml")
          write(sub, subFile)
          String an = a.getAttribute('name')
          String ns = an.contains(':') ? owner.lookupNamespaceURI(an.split(':')[0]) : null
          owner.setAttributeNS(ns, an, "@${ctype}/${name}")
          owner.removeChild(a)
        }
      }
      write(doc, o)
    }
  }
}

// AARs in AGP's priority order: dependents before their dependencies
def post = [] as LinkedHashSet, entered = [] as Set, dfs
dfs = { String ga -> if (!entered.add(ga)) return; edges[ga].each(dfs); post << ga }
roots.each { dfs(it[0]) }
def byPriority = (post as List).reverse().findAll { aars.containsKey(it) }
File resOut = new File(out, 'res'); resOut.deleteDir()
def resDirs = [], assetDirs = []
byPriority.each { ga ->
  File dir = aars[ga]
  File res = new File(dir, 'res')
  if (res.listFiles()) { File d = new File(resOut, dir.name); rewriteRes(res, d); resDirs << d }
  if (new File(dir, 'assets').listFiles()) assetDirs << new File(dir, 'assets')
}

// merged manifest: the app's + the AARs' <activity> elements
File manifest = new File(base, 'src/main/AndroidManifest.xml'), merged = new File(out, 'AndroidManifest.xml')
def mdoc = parse(manifest)
Element app = children(mdoc.documentElement).find { it.tagName == 'application' }
if (!app) { app = mdoc.createElement('application'); mdoc.documentElement.appendChild(app) }
def declared = children(app).collect { it.getAttributeNS(androidNs, 'name') } as Set
byPriority.each { ga ->
  File m = new File(aars[ga], 'AndroidManifest.xml')
  if (!m.exists()) return
  Element lib = parse(m).documentElement
  String libPackage = lib.getAttribute('package')
  children(lib).findAll { it.tagName == 'application' }.collectMany { children(it) }.findAll { it.tagName == 'activity' }.each { Element a ->
    String name = a.getAttributeNS(androidNs, 'name')
    if (name.startsWith('.') || !name.contains('.')) name = libPackage + (name.startsWith('.') ? '' : '.') + name
    if (!declared.add(name)) return
    Element copy = mdoc.importNode(a, true)
    copy.setAttributeNS(androidNs, 'android:name', name)
    elements(copy).each { Element e -> (0..<e.attributes.length).collect { e.attributes.item(it) }.each { at ->
      if (at.namespaceURI == 'http://schemas.android.com/tools') e.removeAttributeNode(at)
      else if (at.value.contains('${applicationId}')) at.value = at.value.replace('${applicationId}', appPackage) } }
    app.appendChild(copy)
  }
}
write(mdoc, merged)

// aapt: R.java of the app (all symbols), R.txt and the resources apk
File rDir = new File(target, 'generated-sources/android-r'), apk = new File(out, 'resources.ap_')
rDir.deleteDir(); rDir.mkdirs()
def appRes = new File(base, 'src/main/res'), appAssets = new File(base, 'src/main/assets')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', merged.path,
           '-I', frameworkApk.path, '-J', rDir.path, '--output-text-symbols', out.path, '-F', apk.path]
([appRes] + resDirs).findAll { it.isDirectory() }.each { cmd += ['-S', it.path] }
([appAssets] + assetDirs).findAll { it.isDirectory() }.each { cmd += ['-A', it.path] }
run(cmd)
project.addCompileSourceRoot(rDir.path)

// R classes of the libraries: the names of each AAR's R.txt with the app's final ids
def ids = [:]
new File(out, 'R.txt').eachLine { line -> def p = line.split(' ', 4); ids["${p[1]}/${p[2]}".toString()] = [p[0], p[3]] }
def libNames = [:].withDefault { [] as LinkedHashSet }
aars.each { ga, dir ->
  File rtxt = new File(dir, 'R.txt'), m = new File(dir, 'AndroidManifest.xml')
  if (!rtxt.exists() || !m.exists()) return
  String p = parse(m).documentElement.getAttribute('package')
  if (p && p != appPackage) rtxt.eachLine { line -> def q = line.split(' ', 4); if (q.length == 4) libNames[p] << [q[0], q[1], q[2]] }
}
int zeroed = 0; new File(out, 'R-zeroed.txt').delete()
libNames.each { p, names ->
  def src = new StringBuilder("package $p;\n\n/** Generated by build/android.groovy: ids from the app's R.txt. */\npublic final class R {\n")
  names.groupBy { it[1] }.each { type, list ->
    src << "  public static final class $type {\n"
    list.each { kind, t, name ->
      def id = ids["$t/$name".toString()]
      if (id == null) { zeroed++; new File(out, 'R-zeroed.txt') << "$p $t $name\n" }
      String value = id ? id[1] : (kind == 'int[]' ? '{ }' : '0')
      src << "    public static ${kind == 'int[]' ? 'int[]' : 'final int'} $name = $value;\n"
    }
    src << "  }\n"
  }
  File f = new File(rDir, "${p.replace('.', '/')}/R.java"); f.parentFile.mkdirs(); f.text = src << "}\n"
}
if (zeroed) log.warn("R classes: $zeroed names of libraries' R.txt have no resource any more (set to 0)")

// view binding classes for the app's layouts (databinding-compiler-common, as AGP does)
File vbDir = new File(target, 'generated-sources/viewbinding'), vbWork = new File(out, 'viewbinding')
vbDir.deleteDir(); vbWork.deleteDir()
if (new File(appRes, 'layout').isDirectory() || appRes.listFiles()?.any { it.name.startsWith('layout') }) {
  def writer = new android.databinding.tool.writer.JavaFileWriter() {
    void writeToFile(String cls, String content) { File f = new File(vbDir, cls.replace('.', '/') + '.java'); f.parentFile.mkdirs(); f.text = content }
    void deleteFile(String cls) { new File(vbDir, cls.replace('.', '/') + '.java').delete() }
  }
  File info = new File(vbWork, 'info'), log2 = new File(vbWork, 'log'), stripped = new File(vbWork, 'res')
  [info, log2, stripped].each { it.mkdirs() }
  def processor = new android.databinding.tool.LayoutXmlProcessor(appPackage, writer, { File f -> f } as android.databinding.tool.LayoutXmlProcessor.OriginalFileLookup, true)
  processor.processResources(new android.databinding.tool.LayoutXmlProcessor.ResourceInput(false, appRes, stripped), true, false)
  processor.writeLayoutInfoFiles(info)
  def input = new android.databinding.tool.store.LayoutInfoInput(new android.databinding.tool.store.LayoutInfoInput.Args(
      [], [], info, [], new File(vbWork, 'artifacts'), log2, appPackage, false, null, true, true, false))
  new android.databinding.tool.BaseDataBinder(input, { a, b -> appPackage } as kotlin.jvm.functions.Function2).generateAll(writer)
  project.addCompileSourceRoot(vbDir.path)
}

// Robolectric finds the manifest, the resources apk and the R package here
File testRes = new File(target, 'generated-test-resources/android')
File config = new File(testRes, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${merged.path}\nandroid_resource_apk=${apk.path}\nandroid_custom_package=${appPackage}\n"
project.addTestResource(new Resource(directory: testRes.path))
log.info("resources: ${resDirs.size()} AAR res folders linked, ${libNames.size()} library R classes; android step ${(System.currentTimeMillis() - t0) / 1000} s")
