/*
 * Runs the library repository end to end against a local school API server. It lists a student's
 * content, creates an assessment, seeds answers, submits marks and reads the record back, printing
 * each step. use closes the server when main ends.
 */
package app.library.data

import kotlinx.coroutines.flow.single
import kotlinx.coroutines.runBlocking
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import schoolapi.SchoolApiServer

/**
 * Retrofit requires the base URL to end with a slash; Gson converts the model classes.
 */
fun libraryRepository(baseUrl: String) = LibraryRepository(
    Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build()
        .create(ApiService::class.java)
)

/** The README's example: the repository against the school API stand-in. */
fun main() = SchoolApiServer(listOf(Content("c1", "Fractions", "t1", listOf("s1", "s2")))).use { server ->
    val repository = libraryRepository(server.baseUrl)
    runBlocking {
        println("Content of student s1: " + repository.getContentByStudentId("s1").single())
        val quiz = repository.createAssessment(CreateAssessmentRequest("Fractions quiz", "t1", listOf("s1"))).single()
        println("Created: $quiz")
        // ApiService has no call that submits answers, so they are put on the server directly.
        server.answers["s1" to quiz.id] = listOf("1/2", "3/4")
        // single() throws if the flow emits no value or more than one; close releases the
        // response.
        repository.submitMarksOnAssessment("s1", quiz.id, SubmitMarksRequest(9)).single().close()
        println("Answers of s1: " + repository.getStudentAnswersByAssessmentId("s1", quiz.id).single())
    }
}
