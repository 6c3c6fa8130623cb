// The part of src/main/java/com/zalsabex/sdk/SdkFacade.java that waits for the registration flow
// (com/zalsabex/sdk/registration) to build; these members go back into that class when it does.
package com.zalsabex.sdk;

import android.app.Activity;

import com.zalsabex.sdk.registration.RegistrationCallback;
import com.zalsabex.sdk.registration.RegistrationFlow;

import age.verification.AgeGroup;
import bolts.Task;

public class SdkFacade {
  /**
   * The check runs on Task.UI_THREAD_EXECUTOR, off the calling thread.
   */
  public static void registerAccountAsync(final Activity origin, final String accountName, final PluginCallback callback) {
    Task.UI_THREAD_EXECUTOR.execute(() -> {
      RegistrationFlow.checkUserRequirements(origin, accountName, callback);
    });
  }

  public static void registerWithAccountAsync(Activity origin, String accountName, String hashedPassword, boolean askGender, RegistrationCallback registrationCallback) {
    Task.call(() -> {
      RegistrationFlow.startRegistrationFlow(origin, accountName, hashedPassword, askGender, registrationCallback);
      return null;
    }, Task.UI_THREAD_EXECUTOR);
  }

  public static void setAutoRegisterEnabled(boolean enabled) {
    RegistrationFlow.setWebViewCookieCheck(enabled);
  }

  public static void verifyAccountAsync(String accountName, PluginCallback errorResultCallback) {
    Task.UI_THREAD_EXECUTOR.execute(() -> RegistrationFlow.checkAgeSignals(accountName, errorResultCallback));
  }

  public static void sendRegistrationInfo(final AgeGroup ageGroup) {
    Task.UI_THREAD_EXECUTOR.execute(() -> {
      RegistrationFlow.setAgeSignalsConfig(ageGroup);
    });
  }

  public static void prepareAccount() {
    Task.call(() -> {
          RegistrationFlow.dismissDialog();
          return null;
        },
        Task.UI_THREAD_EXECUTOR);
  }
}
