/*
 * Turns each LibraryDataSource read or submission into a cold Flow that wraps one ApiService call.
 * No request is made until a collector starts the flow; each collection repeats the call, emits
 * its single result and completes. Only the injected service is shared between methods, and no
 * call order is needed. Nothing here catches exceptions, so any error the service throws reaches
 * the collector.
 */
package app.library.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import okhttp3.ResponseBody

class LibraryRepository(
    private val apiService: ApiService
) : LibraryDataSource {

    override fun getContentByStudentId(studentId: String): Flow<List<Content>> = flow {
            emit(apiService.getContentByStudentId(studentId))
            }

    override fun getContentByTeacherId(teacherId: String): Flow<List<Content>> = flow {
            emit(apiService.getContentByTeacherId(teacherId))
            }

    override fun getAssessmentsByStudentId(studentId: String): Flow<List<AssessmentSummary>> = flow {
        emit(apiService.getAssessmentsByStudentId(studentId))
        }

    override fun getAssessmentsByTeacherId(teacherId: String): Flow<List<AssessmentSummary>> = flow {
        emit(apiService.getAssessmentsByTeacherId(teacherId))
    }

    override fun getStudentListByAssessmentId(assessmentId: String): Flow<StudentList> = flow {
        emit(apiService.getStudentListByAssessmentId(assessmentId))
        }

    /**
     * The lower-case name overrides the LibraryDataSource member, so renaming it means changing
     * the interface too; it forwards to getStudentListByContentId.
     */
    override fun getstudentlistbyContentId(contentId: String): Flow<StudentList> = flow {
             emit(apiService.getStudentListByContentId(contentId))
             }

    override fun getStudentAnswersByAssessmentId(studentId: String, assessmentId: String): Flow<StudentAnswers> = flow {
        emit(apiService.getStudentAnswersByAssessmentId(studentId, assessmentId))
        }

    /**
     * Each collection sends the request again, so collecting this flow twice submits the marks
     * twice.
     */
    override fun submitMarksOnAssessment(studentId: String, assessmentId: String, request: SubmitMarksRequest): Flow<ResponseBody> = flow {
        emit(apiService.submitMarksOnAssessment(studentId, assessmentId, request))
        }

    override fun createAssessment(request: CreateAssessmentRequest): Flow<Assessment> = flow {
        emit(apiService.createAssessment(request))
        }

    override fun submitFeedbackOnAssessment(studentId: String, assessmentId: String, request: SubmitFeedbackRequest): Flow<ResponseBody> = flow {
        emit(apiService.submitFeedbackOnAssessment(studentId, assessmentId, request))
        }

}
