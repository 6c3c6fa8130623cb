/*
 * Declares an annotation kept only in source, for functions, parameters and local variables, with
 * an empty companion.
 */
package age.verification

@Retention(AnnotationRetention.SOURCE)
@Target(
	AnnotationTarget.FUNCTION,
	AnnotationTarget.VALUE_PARAMETER,
	AnnotationTarget.LOCAL_VARIABLE
)

annotation class SourceHolderMarker {
	companion object
}
