/*
 * Declares the school API's HTTP endpoints as a Retrofit interface. Retrofit turns each suspend
 * method into one request, filling the path placeholders from the @Path arguments and converting
 * the JSON body and the result with the converter it is built with. Reads are GET requests; writes
 * are POST requests that carry a request body.
 */
package app.library.data

import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiService {

    /**
     * The paths have no leading slash, so Retrofit resolves them relative to the base URL's own
     * path.
     */
    @GET("students/{studentId}/content")
    suspend fun getContentByStudentId(@Path("studentId") studentId: String): List<Content>

    @GET("teachers/{teacherId}/content")
    suspend fun getContentByTeacherId(@Path("teacherId") teacherId: String): List<Content>

    @GET("students/{studentId}/assessments")
    suspend fun getAssessmentsByStudentId(@Path("studentId") studentId: String): List<AssessmentSummary>

    @GET("teachers/{teacherId}/assessments")
    suspend fun getAssessmentsByTeacherId(@Path("teacherId") teacherId: String): List<AssessmentSummary>

    @GET("assessments/{assessmentId}/students")
    suspend fun getStudentListByAssessmentId(@Path("assessmentId") assessmentId: String): StudentList

    @GET("content/{contentId}/students")
    suspend fun getStudentListByContentId(@Path("contentId") contentId: String): StudentList

    @GET("assessments/{assessmentId}/students/{studentId}/answers")
    suspend fun getStudentAnswersByAssessmentId(
        @Path("studentId") studentId: String,
        @Path("assessmentId") assessmentId: String
    ): StudentAnswers

    /**
     * Returns the raw ResponseBody, which the caller must close to release the connection, as the
     * tests do.
     */
    @POST("assessments/{assessmentId}/students/{studentId}/marks")
    suspend fun submitMarksOnAssessment(
        @Path("studentId") studentId: String,
        @Path("assessmentId") assessmentId: String,
        @Body request: SubmitMarksRequest
    ): ResponseBody

    @POST("assessments")
    suspend fun createAssessment(@Body request: CreateAssessmentRequest): Assessment

    @POST("assessments/{assessmentId}/students/{studentId}/feedback")
    suspend fun submitFeedbackOnAssessment(
        @Path("studentId") studentId: String,
        @Path("assessmentId") assessmentId: String,
        @Body request: SubmitFeedbackRequest
    ): ResponseBody
}
