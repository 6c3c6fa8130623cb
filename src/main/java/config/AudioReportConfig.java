/*
 * Maps the two result kinds to ints: SUCCESS gives 0 and ERROR gives 1 through getValue.
 */
package config;

/**
 * Holds the result code a payment transaction reports (TransactionInfo.getResultCode).
 */
public class AudioReportConfig {
    public enum Result {
        SUCCESS(0),
        ERROR(1);

        private final int value;

        Result(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
