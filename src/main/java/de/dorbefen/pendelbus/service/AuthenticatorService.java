/*
 * Exposes an AccountAuthenticator to the system: onCreate builds one authenticator per service
 * instance, and onBind hands out that authenticator's binder.
 */
package de.dorbefen.pendelbus.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.dorbefen.pendelbus.sync.AccountAuthenticator;

public class AuthenticatorService extends Service {

    private AccountAuthenticator authenticator;
    
    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
    
    @Override
    public void onCreate() {
        authenticator = new AccountAuthenticator(this);
    }
}
