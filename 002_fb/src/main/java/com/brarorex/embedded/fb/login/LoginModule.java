/*
 * Logs a user in from values supplied by the callback handler rather than from a password check.
 * login asks the handler, in one call, for twenty-one keyed text values and refuses any request
 * that carries a card ID. It then parses the permission and limit values as integers, builds a
 * Principal and stores it with the session token in the shared LoginSessionManager. commit adds
 * that Principal to the Subject and opens the login-in-progress window, while abort and logout
 * remove it and reset the shared session. initialize must run before login, and login must succeed
 * before commit has a user to add.
 */
package com.brarorex.embedded.fb.login;

import com.fujifilm.fb.xcp.security.auth.callback.CredentialCallback;
import com.brarorex.embedded.fb.accounting.AccountInfo;
import com.brarorex.embedded.fb.accounting.Limits;
import com.brarorex.embedded.fb.accounting.Permission;
import com.brarorex.embedded.fb.accounting.ServicePermissions;
import com.brarorex.embedded.fb.util.StringUtils;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.CredentialException;
import javax.security.auth.login.CredentialNotFoundException;
import javax.security.auth.login.LoginException;

/**
 * Login module used by PaperCut. Reads the login user data from credential callbacks.
 */
public class LoginModule implements javax.security.auth.spi.LoginModule {
    private static final Logger logger = Logger.getLogger(LoginModule.class.getName());

    /**
     * Each constant is the key a CredentialCallback is created with. Principal also reuses the
     * user name, email and home directory keys as its attribute names.
     */
    public static final String XCP_CALLBACK_CARD_ID = "icCardId";
    public static final String XCP_CALLBACK_SESSION_TOKEN = "sessionToken";

    public static final String XCP_CALLBACK_USER_ID = "userId";
    public static final String XCP_CALLBACK_USER_NAME = "userName";
    public static final String XCP_CALLBACK_EMAIL_ADDRESS = "emailAddress";
    public static final String XCP_CALLBACK_HOME_DIRECTORY = "homeDirectory";

    public static final String XCP_CALLBACK_ACCOUNT_NAME = "accountName";
    public static final String XCP_CALLBACK_ACCOUNT_ID = "accountId";

    public static final String XCP_CALLBACK_PERMISSIONS_COPY = "permissionsCopy";
    public static final String XCP_CALLBACK_PERMISSIONS_PRINT = "permissionsPrint";
    public static final String XCP_CALLBACK_PERMISSIONS_SCAN = "permissionsScan";
    public static final String XCP_CALLBACK_PERMISSIONS_FAX = "permissionsFax";
    public static final String XCP_CALLBACK_PERMISSIONS_IFAX = "permissionsIfax";

    public static final String XCP_CALLBACK_LIMITS_COLOR_COPIES = "limitsColorCopies";
    public static final String XCP_CALLBACK_LIMITS_MONO_COPIES = "limitsMonoCopies";
    public static final String XCP_CALLBACK_LIMITS_COLOR_SCANS = "limitsColorScans";
    public static final String XCP_CALLBACK_LIMITS_MONO_SCAN = "limitsMonoScans";
    public static final String XCP_CALLBACK_LIMITS_FAXES = "limitsFaxes";
    public static final String XCP_CALLBACK_LIMITS_IFAXES = "limitsIfaxes";
    public static final String XCP_CALLBACK_LIMITS_COLOR_PRINTS = "limitsColorPrints";
    public static final String XCP_CALLBACK_LIMITS_MONO_PRINTS = "limitsMonoPrints";

    /**
     * Both fields are set by initialize and cleared by logout, so a module must be initialized
     * again after logging out.
     */
    private Subject subject;
    private CallbackHandler handler;

    /**
     * Set by login, added to the Subject by commit, and cleared by logout.
     */
    private Principal loggedOnUser;
    /**
     * Every instance gets the same object, so a second login overwrites the session stored by the
     * first.
     */
    private final LoginSessionManager loginSessionManager = LoginSessionManager.getInstance();

    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.handler = callbackHandler;
    }
    
    public boolean login() throws LoginException {
        // One callback per expected value. After the handler runs, getText on each one yields
        // whatever was supplied for its key.
        CredentialCallback
                cardCallback = new CredentialCallback(XCP_CALLBACK_CARD_ID),
                sessionTokenCallback = new CredentialCallback(XCP_CALLBACK_SESSION_TOKEN),
                userIdCallback = new CredentialCallback(XCP_CALLBACK_USER_ID),
                userNameCallback = new CredentialCallback(XCP_CALLBACK_USER_NAME),
                emailAddressCallback = new CredentialCallback(XCP_CALLBACK_EMAIL_ADDRESS),
                homeDirectoryCallback = new CredentialCallback(XCP_CALLBACK_HOME_DIRECTORY),
                accountNameCallback = new CredentialCallback(XCP_CALLBACK_ACCOUNT_NAME),
                accountIdCallback = new CredentialCallback(XCP_CALLBACK_ACCOUNT_ID),
                copyPermissionCallback = new CredentialCallback(XCP_CALLBACK_PERMISSIONS_COPY),
                printPermissionCallback = new CredentialCallback(XCP_CALLBACK_PERMISSIONS_PRINT),
                scanPermissionCallback = new CredentialCallback(XCP_CALLBACK_PERMISSIONS_SCAN),
                faxPermissionCallback = new CredentialCallback(XCP_CALLBACK_PERMISSIONS_FAX),
                ifaxPermissionCallback = new CredentialCallback(XCP_CALLBACK_PERMISSIONS_IFAX),
                colorCopyLimitCallback = new CredentialCallback(XCP_CALLBACK_LIMITS_COLOR_COPIES),
                monoCopyLimitCallback = new CredentialCallback(XCP_CALLBACK_LIMITS_MONO_COPIES),
                colorScanLimitCallback = new CredentialCallback(XCP_CALLBACK_LIMITS_COLOR_SCANS),
                monoScanLimitCallback = new CredentialCallback(XCP_CALLBACK_LIMITS_MONO_SCAN),
                faxLimitCallback = new CredentialCallback(XCP_CALLBACK_LIMITS_FAXES),
                ifaxLimitCallback = new CredentialCallback(XCP_CALLBACK_LIMITS_IFAXES),
                colorPrintLimitCallback = new CredentialCallback(XCP_CALLBACK_LIMITS_COLOR_PRINTS),
                monoPrintLimitCallback = new CredentialCallback(XCP_CALLBACK_LIMITS_MONO_PRINTS);

        CredentialCallback[] callbacks = {
                cardCallback,
                sessionTokenCallback,
                userIdCallback,
                userNameCallback,
                emailAddressCallback,
                homeDirectoryCallback,
                accountNameCallback,
                accountIdCallback,
                copyPermissionCallback,
                printPermissionCallback,
                scanPermissionCallback,
                faxPermissionCallback,
                ifaxPermissionCallback,
                colorCopyLimitCallback,
                monoCopyLimitCallback,
                colorScanLimitCallback,
                monoScanLimitCallback,
                faxLimitCallback,
                ifaxLimitCallback,
                colorPrintLimitCallback,
                monoPrintLimitCallback,
        };

        // Runs before any check, so every later getText reads handler output. Handler I/O or
        // unsupported-callback errors end the login here as a LoginException.
        handleCredentials(callbacks);

        String cardId = cardCallback.getText();
        // A non-empty card ID ends the login before anything is parsed or stored, so the shared
        // session keeps whatever it held before.
        if (!StringUtils.isEmpty(cardId)) {
            logger.info("Card ID detected on 'authenticate' request. Reset login state to clear any previous card data.");
            throw new LoginException("Card ID authentication is handled by remote service");
        }

        // Every permission value must be integer text, or parseIntegerField throws
        // CredentialException. Permissions and limits are all checked before the user ID and name.
        ServicePermissions permissions = new ServicePermissions(
            parsePermission(copyPermissionCallback), parsePermission(printPermissionCallback),
            parsePermission(scanPermissionCallback), parsePermission(faxPermissionCallback),
            parsePermission(ifaxPermissionCallback));

        // The arguments follow the callback order: colour then mono copies, colour then mono
        // scans, faxes, ifaxes, then colour and mono prints.
        Limits limits = new Limits(
            parseIntegerField(colorCopyLimitCallback), parseIntegerField(monoCopyLimitCallback),
            parseIntegerField(colorScanLimitCallback), parseIntegerField(monoScanLimitCallback), parseIntegerField(faxLimitCallback),
            parseIntegerField(ifaxLimitCallback), parseIntegerField(colorPrintLimitCallback), parseIntegerField(monoPrintLimitCallback));

        String accountName = accountNameCallback.getText();
        String accountIdString = accountIdCallback.getText();
        // The account ID is optional. An empty value becomes null and "42" becomes 42L, while text
        // that Long.parseLong cannot read raises NumberFormatException out of login.
        AccountInfo accountInfo = new AccountInfo(accountName, StringUtils.isEmpty(accountIdString) ? null : Long.parseLong(accountIdString));

        // A missing user ID or name raises CredentialNotFoundException naming the key, for example
        // "Missing required field 'userId'".
        String userId = getRequiredField(userIdCallback);
        String username = getRequiredField(userNameCallback);
        loggedOnUser = new Principal(userId, username, permissions, limits,
                                  accountInfo, emailAddressCallback.getText(),
                                  homeDirectoryCallback.getText());

        // The session token is checked last, so the shared session changes only after every other
        // field has parsed. Storing the user also clears any pending renewal token.
        loginSessionManager.setLoggedOnUser(getRequiredField(sessionTokenCallback), loggedOnUser);
        logger.info("login succeeded: "+loggedOnUser);
        return true;
    }
    
    private static String getRequiredField(CredentialCallback callback) throws CredentialNotFoundException {
        String value = callback.getText();
        if (StringUtils.isEmpty(value)) {
            throw new CredentialNotFoundException(String.format("Missing required field '%s'", callback.getKey()));
        }
        return value;
    }

    /**
     * Uses Integer.parseInt, so "5" gives 5 and "-1" gives -1. Empty, null or "5.0" text throws
     * NumberFormatException, which is logged with the key and rethrown as CredentialException.
     */
    private static int parseIntegerField (CredentialCallback callback) throws CredentialException {
        String param = callback.getText();
        try {
            return Integer.parseInt(param);
        } catch (NumberFormatException nfe) {
            logger.severe("Error parsing '" + callback.getKey() + "' value '" + param + "' as integer");
            throw new CredentialException(nfe.getLocalizedMessage());
        }
    }

    /**
     * The integer is read under the same rules as the limits, and Permission.fromPermission then
     * turns it into a Permission.
     */
    private static Permission parsePermission(CredentialCallback callback) throws CredentialException {
        return Permission.fromPermission(parseIntegerField(callback));
    }

    /**
     * Both checked exceptions from the handler are logged and converted to a LoginException
     * carrying their message, which is what login declares.
     */
    private void handleCredentials(CredentialCallback[] callbacks) throws LoginException {
        try {
            this.handler.handle(callbacks);
        } catch (IOException e) {
            logger.severe("Login failed: " + e);
            throw new LoginException(e.getLocalizedMessage());
        } catch (UnsupportedCallbackException e) {
            logger.severe("Login failed: " + e);
            throw new LoginException(e.getLocalizedMessage());
        }
    }

    public boolean commit() throws LoginException {
        // The user is added only if the Subject holds no Principal of this class yet. Otherwise
        // commit returns false, the Subject is left unchanged and no in-progress window starts.
        if (subject.getPrincipals(Principal.class).isEmpty()) {
            subject.getPrincipals().add(loggedOnUser);
            loginActionInProgress();
            return true;
        } else return false;
    }

    private void loginActionInProgress() {
        loginSessionManager.setInProgress(true);
    }

    public boolean abort() throws LoginException {
        // If login never produced a user there is nothing to undo, and abort returns false.
        // Otherwise logout runs, and since it always returns true, abort does too.
        return loggedOnUser != null && logout();
    }
    
    public boolean logout() throws LoginException { 
        if (subject!=null && loggedOnUser!=null) subject.getPrincipals().remove(loggedOnUser);
        // The shared session is reset even when this module holds no user, so calling logout on
        // any module clears the current login.
        loginSessionManager.reset();
        subject = null;
        loggedOnUser = null;
        handler = null;
        return true;
    }

}
