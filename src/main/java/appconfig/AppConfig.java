/*
 * One shared instance holds the test-app flag, which is read through isTestApp.
 */
package appconfig;

/**
 * Build-time settings of the app.
 */
public final class AppConfig {
    public static final AppConfig INSTANCE = new AppConfig();

    private boolean testApp;

    public boolean isTestApp() {
        return testApp;
    }
}
