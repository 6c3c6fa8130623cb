/*
 * Holds an age range under an integer id, where either bound may be null.
 */
package age.verification

class AgeGroup(
        val id: Int,
        val minAge: Int?,
        val maxAge: Int?
)
