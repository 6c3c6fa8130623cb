/*
 * Hands the account manager a fresh AccountAuthenticator on each bind, returning that
 * authenticator's binder for this service.
 */
package com.zalsabex.sdk.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import auth.AccountAuthenticator;

/**
 * Service used as entrypoint for the account manager.
 */
public class AccountAuthenticatorService extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    AccountAuthenticator authenticator = new AccountAuthenticator(this);
    return authenticator.getIBinder();
  }

}
