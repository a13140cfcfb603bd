/*
 * Action that passes the "sessionToken" argument to the shared LoginSessionManager singleton.
 * GetSessionAction and LoginAccountingModule read the session token from that same manager.
 * validate expects an id of the form "<accountId>:<token>", and GetSession reports result true
 * only when a token is set.
 */
package com.brarorex.embedded.fb.action;

import com.fujifilm.fb.xcp.security.action.Action;
import com.fujifilm.fb.xcp.security.action.ActionException;
import com.brarorex.embedded.fb.login.LoginSessionManager;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

public class SetSessionTokenAction implements Action {

    public static final Logger logger = Logger.getLogger(SetSessionTokenAction.class.getName());

    public static final String RESULT = "result";
    public static final String TYPE = "SetSessionToken";
    public static final String SESSION_TOKEN = "sessionToken";

    private final LoginSessionManager loginSessionManager = LoginSessionManager.getInstance();
    private String sessionToken;

    public SetSessionTokenAction(Map args) {
        this.sessionToken = (String)args.get(SESSION_TOKEN);
    }

    @Override
    public Map execute() throws ActionException {
        logger.info("Updating session token");
        loginSessionManager.setSessionToken(sessionToken);
        // Always reports "true", even when the argument was missing and a null token was passed
        // on.
        return Collections.singletonMap(RESULT, Boolean.TRUE.toString());
    }
}
