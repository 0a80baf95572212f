/*
 * Holds the JSON shapes the API exchanges; with the Gson converter, each property maps to the JSON
 * field of the same name. Requests carry no id, and the created Assessment comes back with one.
 */
package app.library.data

data class Content(val id: String, val title: String, val teacherId: String, val studentIds: List<String>)

data class AssessmentSummary(val id: String, val title: String)

data class Assessment(val id: String, val title: String, val teacherId: String, val studentIds: List<String>)

data class StudentList(val studentIds: List<String>)

/**
 * marks and feedback are nullable, so an answer record can come back without them.
 */
data class StudentAnswers(
    val studentId: String,
    val assessmentId: String,
    val answers: List<String>,
    val marks: Int?,
    val feedback: String?
)

data class CreateAssessmentRequest(val title: String, val teacherId: String, val studentIds: List<String>)

data class SubmitMarksRequest(val marks: Int)

data class SubmitFeedbackRequest(val feedback: String)
