/*
 * Stand-in for the Hugging Face Hub and for a model manifest host, for tests only: a small HTTP
 * server on 127.0.0.1 that serves a folder laid out as <host>/<path>. Every answer is computed
 * from the files it serves:
 *  - huggingface.co/api/models/<owner>/<name>/revision/main: {"sha"} of the repo folder's content
 *  - huggingface.co/api/models/<owner>/<name>/tree/<rev>/<subdir>: path, size, and lfs.oid (the
 *    sha256) for *.onnx files, as the Hub stores those in LFS
 *  - huggingface.co/<owner>/<name>/resolve/<rev>/<path>: the file; "Range: bytes=N-" gets 206
 *  - any other host: its files, and <dir>/manifest.json computed from <dir>/version.json's
 *    version V and the files in <dir>/V/ (base_url, version, revision, each file's size and sha256)
 * A revision other than the current one or "main" is not found: the stand-in holds no history.
 */
package hub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class HubStandIn(val root: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port: Int get() = server.address.port

    /** While set, file downloads wait before they answer, as on a slow line. */
    @Volatile var held = false

    init {
        server.createContext("/") { ex -> ex.use { runCatching { answer(it) }.onFailure { _ -> send(it, 500, "error") } } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(ex: HttpExchange) {
        val seg = URLDecoder.decode(ex.requestURI.rawPath, "UTF-8").trim('/').split('/')
        val host = seg[0]
        if (host == "huggingface.co" && seg.getOrNull(1) == "api" && seg.getOrNull(2) == "models") {
            val repo = File(root, "$host/${seg[3]}/${seg[4]}")
            if (!repo.isDirectory) return send(ex, 404, "no such repo")
            when (seg.getOrNull(5)) {
                "revision" -> send(ex, 200, JSONObject().put("sha", revision(repo)).toString())
                "tree" -> {
                    if (seg[6] != "main" && seg[6] != revision(repo)) return send(ex, 404, "no such revision")
                    val sub = seg.drop(7).joinToString("/")
                    val dir = File(repo, sub)
                    val list = JSONArray()
                    dir.listFiles()?.filter { it.isFile }?.sortedBy { it.name }?.forEach { f ->
                        val e = JSONObject().put("type", "file").put("path", listOf(sub, f.name).filter { it.isNotEmpty() }.joinToString("/"))
                            .put("size", f.length())
                        if (f.name.endsWith(".onnx")) e.put("lfs", JSONObject().put("oid", sha(f, "SHA-256")).put("size", f.length()))
                        list.put(e)
                    }
                    send(ex, 200, list.toString())
                }
                else -> send(ex, 404, "unknown api")
            }
            return
        }
        if (host == "huggingface.co" && seg.getOrNull(3) == "resolve") {
            val repo = File(root, "$host/${seg[1]}/${seg[2]}")
            if (seg[4] != "main" && seg[4] != revision(repo)) return send(ex, 404, "no such revision")
            return file(ex, File(repo, seg.drop(5).joinToString("/")))
        }
        val f = File(root, seg.joinToString("/"))
        if (f.name == "manifest.json" && !f.exists()) return manifest(ex, seg)
        file(ex, f)
    }

    private fun manifest(ex: HttpExchange, seg: List<String>) {
        val dir = File(root, seg.dropLast(1).joinToString("/"))
        val versionFile = File(dir, "version.json")
        if (!versionFile.isFile) return send(ex, 404, "no version.json")
        val version = JSONObject(versionFile.readText()).getString("version")
        val files = JSONObject()
        val build = File(dir, version)
        build.listFiles()?.filter { it.isFile }?.forEach { f ->
            files.put(f.name, JSONObject().put("size", f.length()).put("sha256", sha(f, "SHA-256")))
        }
        send(ex, 200, JSONObject()
            .put("base_url", "https://" + (seg.dropLast(1) + version).joinToString("/") + "/")
            .put("version", version)
            .put("revision", revision(build))
            .put("files", files).toString())
    }

    private fun file(ex: HttpExchange, f: File) {
        while (held) Thread.sleep(10)
        if (!f.isFile) return send(ex, 404, "not found")
        val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toLongOrNull() ?: 0L
        if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${f.length() - 1}/${f.length()}")
        ex.sendResponseHeaders(if (from > 0) 206 else 200, f.length() - from)
        f.inputStream().use { it.skip(from); it.copyTo(ex.responseBody) }
    }

    private fun send(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** A commit-like sha of a folder: its files' relative paths and contents. */
    private fun revision(dir: File): String {
        val md = MessageDigest.getInstance("SHA-1")
        dir.walk().filter { it.isFile }.sortedBy { it.path }.forEach {
            md.update(it.relativeTo(dir).path.toByteArray()); md.update(it.readBytes())
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun sha(f: File, algorithm: String) =
        MessageDigest.getInstance(algorithm).digest(f.readBytes()).joinToString("") { "%02x".format(it) }
}
