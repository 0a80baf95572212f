// Stand-in for the school API behind app.library.data.ApiService and for the media host of the
// download services; neither server can be had. An in-memory JDK HttpServer on the loopback
// address: it routes ApiService's paths, keeps the assessments it creates and the marks and
// feedback it is sent, and serves the files of filesDir under /files/. Content and answers, which
// ApiService cannot write, are given by whoever starts it. What it does not hold answers 404.
package schoolapi

import app.library.data.Assessment
import app.library.data.AssessmentSummary
import app.library.data.Content
import app.library.data.CreateAssessmentRequest
import app.library.data.StudentAnswers
import app.library.data.StudentList
import app.library.data.SubmitFeedbackRequest
import app.library.data.SubmitMarksRequest
import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class SchoolApiServer(
    private val contents: List<Content> = emptyList(),
    private val filesDir: File? = null
) : Closeable {

    /** A student's answers, keyed by (studentId, assessmentId). */
    val answers = ConcurrentHashMap<Pair<String, String>, List<String>>()

    private val assessments = ConcurrentHashMap<String, Assessment>()
    private val marks = ConcurrentHashMap<Pair<String, String>, Int>()
    private val feedback = ConcurrentHashMap<Pair<String, String>, String>()
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val post = exchange.requestMethod == "POST"
        if (path[0] == "files" && !post) {
            return sendFile(exchange, path.drop(1).joinToString("/"))
        }
        val result: Any? = when {
            post && path == listOf("assessments") -> {
                val request = read(exchange, CreateAssessmentRequest::class.java)
                val id = "assessment-${assessments.size + 1}"
                Assessment(id, request.title, request.teacherId, request.studentIds).also { assessments[id] = it }
            }
            post || path.size != 3 -> answersOf(exchange, path, post)
            path[0] == "students" && path[2] == "content" -> contents.filter { path[1] in it.studentIds }
            path[0] == "teachers" && path[2] == "content" -> contents.filter { it.teacherId == path[1] }
            path[0] == "students" && path[2] == "assessments" ->
                assessments.values.filter { path[1] in it.studentIds }.map { AssessmentSummary(it.id, it.title) }
            path[0] == "teachers" && path[2] == "assessments" ->
                assessments.values.filter { it.teacherId == path[1] }.map { AssessmentSummary(it.id, it.title) }
            path[0] == "assessments" && path[2] == "students" -> assessments[path[1]]?.let { StudentList(it.studentIds) }
            path[0] == "content" && path[2] == "students" ->
                contents.find { it.id == path[1] }?.let { StudentList(it.studentIds) }
            else -> null
        }
        if (result == null) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val bytes = gson.toJson(result).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** assessments/{id}/students/{studentId}/answers, or /marks and /feedback to post them. */
    private fun answersOf(exchange: HttpExchange, path: List<String>, post: Boolean): StudentAnswers? {
        if (path.size != 5 || path[0] != "assessments" || path[2] != "students") return null
        val (assessmentId, studentId) = path[1] to path[3]
        if (assessments[assessmentId]?.studentIds?.contains(studentId) != true) return null
        val key = studentId to assessmentId
        when {
            post && path[4] == "marks" -> marks[key] = read(exchange, SubmitMarksRequest::class.java).marks
            post && path[4] == "feedback" -> feedback[key] = read(exchange, SubmitFeedbackRequest::class.java).feedback
            post || path[4] != "answers" -> return null
        }
        return StudentAnswers(studentId, assessmentId, answers[key].orEmpty(), marks[key], feedback[key])
    }

    private fun <T> read(exchange: HttpExchange, type: Class<T>): T =
        exchange.requestBody.reader().use { gson.fromJson(it, type) }

    private fun sendFile(exchange: HttpExchange, name: String) {
        val dir = filesDir?.canonicalFile
        val file = dir?.let { File(it, name).canonicalFile }
        if (file == null || !file.isFile || !file.path.startsWith(dir.path + File.separator)) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(exchange.responseBody) }
    }
}
