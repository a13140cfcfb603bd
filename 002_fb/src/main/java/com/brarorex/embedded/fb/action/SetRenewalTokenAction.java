/*
 * Action that stores the renewal token from the "renewalToken" argument in the shared
 * LoginSessionManager singleton. GetSessionAction reads the renewal token back from that same
 * manager. execute always reports result "true".
 */
package com.brarorex.embedded.fb.action;

import com.fujifilm.fb.xcp.security.action.Action;
import com.fujifilm.fb.xcp.security.action.ActionException;
import com.brarorex.embedded.fb.login.LoginSessionManager;

import java.util.Collections;
import java.util.Map;
import java.util.logging.Logger;

public class SetRenewalTokenAction implements Action {

    public static final Logger logger = Logger.getLogger(SetRenewalTokenAction.class.getName());

    public static final String TYPE = "SetRenewalToken";

    public static final String RESULT = "result";

    private final LoginSessionManager loginSessionManager = LoginSessionManager.getInstance();

    private final String renewalToken;

    public SetRenewalTokenAction(Map args) {
        // The token is read when the action is built, so later changes to the map do not affect
        // execute; a missing key gives null, which is handed to the manager unchanged.
        this.renewalToken = (String) args.get("renewalToken");
    }

    @Override
    public Map execute() throws ActionException {

        logger.info("Flagging session as requiring re-authentication with renewal token");

        loginSessionManager.setRenewalToken(renewalToken);

        return Collections.singletonMap(RESULT, Boolean.TRUE.toString());
    }
}
