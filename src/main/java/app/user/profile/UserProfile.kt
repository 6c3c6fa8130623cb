package app.user.profile

/**
 * User profile information
 */
class UserProfile(
    val avatarUrl: String,
    val firstName: String,
    val lastName: String,
    val screenName: String,
)
