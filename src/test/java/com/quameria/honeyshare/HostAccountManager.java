/*
 * Each of the two overridden AccountManager calls wraps its authenticator request in a Call, and
 * authenticate runs that Call against a fresh HSAuthService binder on a new thread, returning a
 * Task at once. The Task's response stub is the only way the request ends: onResult and onError
 * both lead to finish, which stores the bundle or message, releases the latch and posts the
 * callback. getResult blocks on that latch, so it returns only after finish has run. A result
 * carrying KEY_INTENT does not finish the Task; the Task stays pending until the started screen
 * answers through the response it was handed.
 */
package com.quameria.honeyshare;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.quameria.honeyshare.data.authentication.HSAuthService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the system's account service for addAccount and getAuthToken, which Robolectric's own
 * shadow answers without the app's authenticator: it binds HSAuthService, calls its authenticator
 * on a binder thread, starts the screen an answer asks for on the caller's activity and waits for
 * that screen's answer, then hands the result to the callback on the main thread. The rest of
 * AccountManager (accounts, passwords, user data, tokens) stays Robolectric's.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    /**
     * One authenticator request, given the bound authenticator and the response that must
     * eventually be answered.
     */
    private interface Call {
        void run(IAccountAuthenticator authenticator, IAccountAuthenticatorResponse response) throws RemoteException;
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
                                                      Bundle addAccountOptions, Activity activity,
                                                      AccountManagerCallback<Bundle> callback, Handler handler) {
        // The authenticator is never handed a null options bundle; a missing one becomes empty.
        Bundle options = addAccountOptions == null ? new Bundle() : addAccountOptions;
        return authenticate(activity, callback, handler,
                (authenticator, response) -> authenticator.addAccount(response, accountType, authTokenType, requiredFeatures, options));
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options, Activity activity,
                                                        AccountManagerCallback<Bundle> callback, Handler handler) {
        // Null login options become an empty Bundle before they reach the authenticator, as in
        // addAccount.
        Bundle loginOptions = options == null ? new Bundle() : options;
        return authenticate(activity, callback, handler,
                (authenticator, response) -> authenticator.getAuthToken(response, account, authTokenType, loginOptions));
    }

    private static AccountManagerFuture<Bundle> authenticate(Activity activity, AccountManagerCallback<Bundle> callback,
                                                             Handler handler, Call call) {
        // Each request creates and binds its own HSAuthService, and the binder from onBind is
        // turned into the IAccountAuthenticator interface.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(HSAuthService.class)
                .create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        // With no handler given, the callback and any screen start go to the main looper.
        Task task = new Task(activity, callback, handler == null ? new Handler(Looper.getMainLooper()) : handler);
        // The authenticator runs off the caller's thread, so it may block on network without
        // holding the main looper that later delivers the callback.
        new Thread(() -> {
            try {
                call.run(authenticator, task.response);
            } catch (RemoteException e) {
                // A RemoteException ends the request with its message as the error; a null message
                // leaves both fields null, so getResult throws OperationCanceledException.
                task.finish(null, e.getMessage());
            }
        }, "binder").start();
        // The Task is returned before the authenticator has answered; callers must use the
        // callback or the blocking getResult.
        return task;
    }

    /** The future of one request, answered through the response the authenticator is given. */
    private static class Task implements AccountManagerFuture<Bundle> {
        /**
         * Counted down once in finish; its happens-before edge makes result and error, written on
         * the binder thread, visible to any thread returning from await.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private final Activity activity;
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        private Bundle result;
        private String error;

        /**
         * Answers from the authenticator, or later from the screen it asked to start.
         */
        final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle bundle) {
                // With KEY_INTENT but a null activity, nothing can be started, so the bundle
                // holding the intent becomes the result itself.
                Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                if (intent != null && activity != null) {
                    // the screen's own answer comes later, through the response it carries
                    handler.post(() -> activity.startActivity(intent));
                } else {
                    finish(bundle, null);
                }
            }

            // Nothing to do: the request simply stays pending until onResult or onError.
            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
                // Cancellation finishes with neither bundle nor message, which getResult turns
                // into OperationCanceledException; any other code becomes an
                // AuthenticatorException with the message.
                finish(null, code == AccountManager.ERROR_CODE_CANCELED ? null : message);
            }
        };

        Task(Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
            this.activity = activity;
            this.callback = callback;
            this.handler = handler;
        }

        /**
         * The latch is released before the callback is posted, so a callback that calls getResult
         * never blocks.
         */
        void finish(Bundle bundle, String message) {
            result = bundle;
            error = message;
            done.countDown();
            if (callback != null) {
                handler.post(() -> callback.run(this));
            }
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            try {
                done.await();
            } catch (InterruptedException e) {
                throw new OperationCanceledException(e);
            }
            if (error != null) {
                throw new AuthenticatorException(error);
            }
            if (result == null) {
                throw new OperationCanceledException();
            }
            return result;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            return getResult();
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return done.getCount() == 0;
        }
    }
}
