/*
 * Declares the data contract the app uses: each ApiService query or write is offered as a Flow, so
 * callers collect a result instead of calling a suspend function. The tests expect each flow to
 * emit exactly one value, or to end with the HTTP error before emitting anything.
 */
package app.library.data

import kotlinx.coroutines.flow.Flow
import okhttp3.ResponseBody

interface LibraryDataSource {
    fun getContentByStudentId(studentId: String): Flow<List<Content>>
    fun getContentByTeacherId(teacherId: String): Flow<List<Content>>
    fun getAssessmentsByStudentId(studentId: String): Flow<List<AssessmentSummary>>
    fun getAssessmentsByTeacherId(teacherId: String): Flow<List<AssessmentSummary>>
    fun getStudentListByAssessmentId(assessmentId: String): Flow<StudentList>
    fun getstudentlistbyContentId(contentId: String): Flow<StudentList>
    fun getStudentAnswersByAssessmentId(studentId: String, assessmentId: String): Flow<StudentAnswers>
    /**
     * The emitted ResponseBody is still open, and the collector must close it, as the tests do
     * after single().
     */
    fun submitMarksOnAssessment(studentId: String, assessmentId: String, request: SubmitMarksRequest): Flow<ResponseBody>
    fun createAssessment(request: CreateAssessmentRequest): Flow<Assessment>
    fun submitFeedbackOnAssessment(studentId: String, assessmentId: String, request: SubmitFeedbackRequest): Flow<ResponseBody>
}
