/*
 * Checks the repository's reads and writes against an in-process school API server: seeded
 * content, an assessment created and then listed, marks and feedback posted and read back, and an
 * HTTP error ending a flow. JUnit builds a new instance for each test, so each test has its own
 * server, which stop closes.
 */
package app.library.data

import kotlinx.coroutines.flow.single
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import schoolapi.SchoolApiServer

/** Under Robolectric: coroutines look for android.os.Build, which the plain class path cannot start. */
@RunWith(RobolectricTestRunner::class)
class LibraryRepositoryTest {
    /**
     * s2 belongs to both contents and t2 owns only c2, which the first assertions rely on.
     */
    private val server = SchoolApiServer(listOf(
        Content("c1", "Fractions", "t1", listOf("s1", "s2")),
        Content("c2", "Poems", "t2", listOf("s2"))
    ))
    private val repository = libraryRepository(server.baseUrl)

    @After
    fun stop() = server.close()

    @Test
    fun readsAndWritesThroughTheApi() = runBlocking {
        assertEquals(listOf("c1", "c2"), repository.getContentByStudentId("s2").single().map { it.id })
        assertEquals(listOf("c2"), repository.getContentByTeacherId("t2").single().map { it.id })
        assertEquals(listOf("s1", "s2"), repository.getstudentlistbyContentId("c1").single().studentIds)

        val quiz = repository.createAssessment(CreateAssessmentRequest("Quiz", "t1", listOf("s1"))).single()
        assertEquals(listOf(AssessmentSummary(quiz.id, "Quiz")), repository.getAssessmentsByTeacherId("t1").single())
        assertEquals(listOf(AssessmentSummary(quiz.id, "Quiz")), repository.getAssessmentsByStudentId("s1").single())
        // A student with no assessment gets an empty list, not an error.
        assertEquals(emptyList<AssessmentSummary>(), repository.getAssessmentsByStudentId("s2").single())
        assertEquals(listOf("s1"), repository.getStudentListByAssessmentId(quiz.id).single().studentIds)

        // No API call submits answers, so they are seeded on the server before marking.
        server.answers["s1" to quiz.id] = listOf("3/4")
        repository.submitMarksOnAssessment("s1", quiz.id, SubmitMarksRequest(8)).single().close()
        repository.submitFeedbackOnAssessment("s1", quiz.id, SubmitFeedbackRequest("Well done")).single().close()
        // A single record combines the seeded answers with the marks and feedback just posted.
        assertEquals(StudentAnswers("s1", quiz.id, listOf("3/4"), 8, "Well done"),
            repository.getStudentAnswersByAssessmentId("s1", quiz.id).single())
    }

    @Test
    fun unknownIdEndsTheFlowWithTheHttpError() {
        val values = mutableListOf<StudentList>()
        val error = assertThrows(HttpException::class.java) {
            // toList adds each value to values as it arrives; assertThrows takes a plain lambda,
            // so runBlocking goes inside it.
            runBlocking { repository.getStudentListByAssessmentId("unknown").toList(values) }
        }
        assertEquals(404, error.code())
        // The 404 ends the flow before it emits anything.
        assertEquals(emptyList<StudentList>(), values)
    }
}
