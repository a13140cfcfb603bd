/*
 * Holds the single current login session for the process: the session token and Principal stored
 * by LoginModule, a login-in-progress flag that turns itself off after a configured delay, and a
 * renewal token handed out once. LoginModule.login fills it, commit starts the in-progress window
 * and logout resets it. Turning the flag on reads the delay through
 * ConfigurationManager.getInstance, so ConfigurationManager.newInstance must have run first.
 */
package com.brarorex.embedded.fb.login;

import com.brarorex.embedded.fb.config.ConfigurationManager;
import com.brarorex.embedded.fb.plugin.LoginPlugin;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

/**
 * Stores data about the logon session.
 */
public class LoginSessionManager {
    private static final Logger logger = Logger.getLogger(LoginSessionManager.class.getName());
    private static LoginSessionManager instance;

    private String sessionToken;
    private Principal loggedOnUser;
    private boolean inProgress;
    private String renewalToken;

    private LoginSessionManager() {}

    public static synchronized LoginSessionManager getInstance() {
        if (instance==null) instance = new LoginSessionManager();
        return instance;
    }

    public Principal getLoggedOnUser() {
        return loggedOnUser;
    }

    /**
     * Clearing the renewal token means a token saved during an earlier session is not handed out
     * for this user.
     */
    public void setLoggedOnUser(String sessionToken, Principal loggedOnUser) {
        this.sessionToken = sessionToken;
        this.loggedOnUser = loggedOnUser;
        this.renewalToken = null;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * @return true if called within the set time window after a login was committed.
     */
    public synchronized boolean isInProgress() {
        return inProgress;
    }

    /**
     * Each true call schedules its own clearing task and none is cancelled. With a 3000 ms delay,
     * calls at 0 ms and 2000 ms both leave the flag false at 3000 ms.
     */
    public synchronized void setInProgress (boolean inProgress) {
        this.inProgress = inProgress;
        if (inProgress) {
            int delayMillis = getLoginInProgressDelay();
            timerSchedule(new TimerTask() {
                @Override
                public void run() {
                    logger.info("Clear in-progress login state");
                    synchronized (LoginSessionManager.this) {
                        LoginSessionManager.this.inProgress = false;
                    }
                }
            }, delayMillis);
        }
    }

    private int getLoginInProgressDelay() {
        // A missing or non-numeric setting falls back to the default delay.
        return ConfigurationManager.getInstance().getIntProperty(LoginPlugin.PLUGIN_CONFIG_LOGIN_IN_PROGRESS_TIME_MILLIS,
                LoginPlugin.DEFAULT_LOGIN_IN_PROGRESS_TIME_MILLIS);
    }

    /**
     * Read-once: the first call returns the token, and later calls return null until a new one is
     * set.
     */
    public synchronized String getRenewalToken() {
        String token = renewalToken;
        renewalToken = null; // Consume token
        return token;
    }

    public synchronized void setRenewalToken(String renewalToken) {
        this.renewalToken = renewalToken;
    }

    /**
     * The renewal token is left as it is here. A pending in-progress timer still runs later, but
     * it only sets the flag to false.
     */
    public void reset() {
        logger.info("reset");
        setInProgress(false);
        sessionToken = null;
        loggedOnUser = null;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * Schedule a task to run once after the delay on its own Timer, which is cancelled after the run.
     */
    static void timerSchedule(final TimerTask task, int delayMillis) {
        final Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                task.run();
                t.cancel();
            }
        }, delayMillis);
    }

    @Override
    public String toString() {
        return "LoginSessionManager{" +
               "sessionToken=" + sessionToken + ", " +
               "inProgress=" + inProgress + ", " +
               "loggedOnUser=" + loggedOnUser +
               '}';
    }
}
