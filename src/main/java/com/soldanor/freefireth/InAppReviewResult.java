/*
 * A plain data holder: two failure flags and an exception's type and message, defaulting to false
 * and null.
 */
package com.soldanor.freefireth;

/**
 * Sent to Unity as JSON by doInAppReview.
 */
public class InAppReviewResult {
    public boolean RequestFailure;
    public boolean LaunchFailure;
    public String ExceptionType;
    public String ExceptionMessage;
}
