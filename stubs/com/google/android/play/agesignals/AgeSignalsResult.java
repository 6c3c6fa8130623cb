// Stand-in for Google Play's Age Signals API: the answer of a check, a verification status and an age range, each
// null when unknown.
package com.google.android.play.agesignals;

public final class AgeSignalsResult {
    private final Integer userStatus, ageLower, ageUpper;

    private AgeSignalsResult(Builder b) {
        userStatus = b.userStatus;
        ageLower = b.ageLower;
        ageUpper = b.ageUpper;
    }

    public Integer userStatus() { return userStatus; }
    public Integer ageLower() { return ageLower; }
    public Integer ageUpper() { return ageUpper; }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Integer userStatus, ageLower, ageUpper;

        public Builder setUserStatus(Integer status) { userStatus = status; return this; }
        public Builder setAgeLower(Integer age) { ageLower = age; return this; }
        public Builder setAgeUpper(Integer age) { ageUpper = age; return this; }

        public AgeSignalsResult build() {
            return new AgeSignalsResult(this);
        }
    }
}
