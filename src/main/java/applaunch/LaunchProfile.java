/*
 * Supplies the platform, deeplink and web URL used to open a profile.
 */
package applaunch;

/**
 * What SocialLauncher needs to open a profile: its platform, the app's deeplink and the web page.
 */
public interface LaunchProfile {
    int platform();

    String deeplink();

    String webUrl();
}
