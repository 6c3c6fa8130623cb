/*
 * Parcelable-valued field whose constructor passes five sub-names, each made of the field name, a
 * dot and a suffix.
 */
package app.drive.metadata;

import java.util.Arrays;
import java.util.Collections;

public final class PermissionField extends ParcelableField {
    /**
     * For example, "owner" and "picture" give "owner.picture"; the builder capacity is sized to
     * that exact length.
     */
    private static String qualifyName(String str, String str2) {
        StringBuilder sb = new StringBuilder(String.valueOf(str).length() + 1 + String.valueOf(str2).length());
        sb.append(str).append(".").append(str2);
        return sb.toString();
    }

    public PermissionField(String str, int i) {
        super(str, Arrays.asList(qualifyName(str, "permissionId"), qualifyName(str, "displayName"), qualifyName(str, "picture"), qualifyName(str, "isAuthenticatedUser"), qualifyName(str, "emailAddress")), Collections.emptyList(), 6000000);
    }
}
