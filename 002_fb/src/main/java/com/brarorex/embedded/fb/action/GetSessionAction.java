package com.brarorex.embedded.fb.action;

import com.fujifilm.fb.xcp.security.action.Action;
import com.fujifilm.fb.xcp.security.action.ActionException;
import com.brarorex.embedded.fb.login.LoginSessionManager;
import com.brarorex.embedded.fb.login.Principal;
import com.brarorex.embedded.fb.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Get details of the current authenticated session.
 * <p/>
 * <h1>Input Parameters</h1>
 * None.
 * <h1>Output Parameters</h1>
 * <ul>
 * <li><b>result [boolean]</b> - whether or not a session token is set.</li>
 * <li><b>renewalToken [string]</b> - cached renewal token, or empty string.</li>
 * </ul>
 * <p/>
 * If a session token is set, the following values are also output.
 * <ul>
 * <li><b>sessionToken [string]</b> - session identifier.</li>
 * <li><b>username [string]</b> - authenticated username.</li>
 * <li>
 * <b>accountId [string]</b> - id of the logged on user's account, or fixed string "PERSONAL" for
 * the personal account.
 * </li>
 * <li><b>inProgress [boolean]</b> - whether or not login in progress.</li>
 * </ul>
 */
class GetSessionAction implements Action {

    private static final Logger logger = Logger.getLogger(GetSessionAction.class.getName());

    public static final String TYPE = "GetSession";

    public static final String SESSION_TOKEN = "sessionToken";
    public static final String USERNAME = "username";
    public static final String ACCOUNT_ID = "accountId";
    public static final String IN_PROGRESS = "inProgress";
    public static final String RENEWAL_TOKEN = "renewalToken";
    public static final String RESULT = "result";

    private final LoginSessionManager sessionManager = LoginSessionManager.getInstance();

    /**
     * All values are returned as strings, booleans included. The session-only keys appear only
     * when a session token is set.
     */
    public Map execute() throws ActionException {

        String sessionToken = sessionManager.getSessionToken();
        Principal user = sessionManager.getLoggedOnUser();

        Map<String, String> res = new HashMap<String, String>();

        // A session token is assumed to mean a logged-on user exists. A null user here would throw
        // while reading the username.
        if (sessionToken != null) {
            res.put(SESSION_TOKEN, sessionToken);
            res.put(USERNAME, user.getUserName());
            res.put(ACCOUNT_ID, user.getAccountInfo().getAccountId());
            res.put(IN_PROGRESS, Boolean.toString(sessionManager.isInProgress()));
        }

        String renewalToken = sessionManager.getRenewalToken();
        // A null or empty renewal token is reported as "", so the key is always present.
        res.put(RENEWAL_TOKEN, !StringUtils.isEmpty(renewalToken) ? renewalToken : "");

        // The result is "true" exactly when a session token exists. It does not depend on the
        // renewal token.
        res.put(RESULT, Boolean.toString(sessionToken != null));

        // Tokens are kept out of the log
        Map<String, String> logged = new HashMap<String, String>(res);
        logged.remove(SESSION_TOKEN);
        logged.remove(RENEWAL_TOKEN);
        logger.info("GetSession: " + logged);

        return res;
    }
}
