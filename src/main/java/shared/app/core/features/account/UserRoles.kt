/*
 * Gives each user role the integer id that is stored as the signed-in role.
 */
package shared.app.core.features.account

object UserRoles {

    enum class Role(val id: Int) {
        STUDENT(1),
        TEACHER(2)
    }
}
