/*
 * Abstract builder whose one step attaches a requirement dialog and returns a non-null builder.
 */
package error;

import androidx.annotation.NonNull;

public abstract class ErrorBuilder {
    public abstract @NonNull ErrorBuilder withRequirement(@NonNull RequirementDialog requirementDialog);
}
