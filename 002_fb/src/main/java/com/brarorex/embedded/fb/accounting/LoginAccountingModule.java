package com.brarorex.embedded.fb.accounting;

import com.fujifilm.fb.xcp.accounting.AccountAttribute;
import com.fujifilm.fb.xcp.accounting.AccountingException;
import com.fujifilm.fb.xcp.accounting.CurrentImpressionCollection;
import com.fujifilm.fb.xcp.accounting.Feature;
import com.fujifilm.fb.xcp.accounting.Parameters;
import com.fujifilm.fb.xcp.accounting.UpperLimitCollection;
import com.fujifilm.fb.xcp.accounting.UserPasswordCredential;
import com.fujifilm.fb.xcp.accounting.ValidationException;
import com.fujifilm.fb.xcp.accounting.spi.AccountingModule;
import com.brarorex.embedded.fb.login.LoginSessionManager;
import com.brarorex.embedded.fb.login.Principal;

import java.util.logging.Logger;

/**
 * Implements the credential-login-accounting module.
 */
public class LoginAccountingModule implements AccountingModule {

    private static final Logger logger = Logger.getLogger(LoginAccountingModule.class.getName());

    private static final Feature[] FEATURES = Feature.values();

    private final LoginSessionManager loginSessionManager = LoginSessionManager.getInstance();

    private UserPasswordCredential credential;
    private Parameters parameters;
    private Principal user;

    /**
     * Must run before any other method, because they all read the user captured here. Later
     * changes to the logged-on session are not picked up by this instance.
     */
    public void initialize(UserPasswordCredential credential, Parameters parameters) throws AccountingException {
        this.credential = credential;
        this.parameters = parameters;

        user = loginSessionManager.getLoggedOnUser();
        // With no logged-on user the module cannot account for anything, so initialization fails
        // with a ValidationException.
        if (user == null) {
            logger.severe("No user session set");
            throw new ValidationException("No user session present for accounting module");
        }

        logger.info("initialize: username=" + this.credential.getUsername() + ", icCardId=" + this.parameters.get("icCardId") + ", realm=" + this.parameters.get("realm") +
                ", accountName=" + user.getAccountInfo().getAccountName() + ", accountID=" + user.getAccountInfo().getAccountId());
    }

    public void validate(String accountId) throws AccountingException {
        logger.info("validate: accountId=" + accountId);

        // The expected id joins the account id and the session token with a colon. For example,
        // account 42 and token "abc" give "42:abc", and the personal account gives "PERSONAL:abc".
        String expectedAccountId = String.format("%s:%s", user.getAccountInfo().getAccountId(), loginSessionManager.getSessionToken());

        // Only an id tied to the current session token passes. An id from an earlier session fails
        // once the token changes.
        if (!accountId.equals(expectedAccountId)) {
            logger.severe("Account ID mismatch: " + accountId + ", expected: " + expectedAccountId);
            throw new ValidationException("Account not currently logged on: " + accountId);
        }
    }

    /**
     * Always a single entry: the logged-on user's own account id, without the session token
     * suffix.
     */
    public String[] getAccountIDList() throws AccountingException {
        return new String[]{user.getAccountInfo().getAccountId()};
    }

    public CurrentImpressionCollection getCurrentImpressions() throws AccountingException {
        return getImpressions(user.getPermissions());
    }

    public UpperLimitCollection getUpperLimits() throws AccountingException {
        return getUpperLimits(user.getPermissions(), user.getLimits());
    }

    public AccountAttribute getAttribute() throws AccountingException {
        return null;
    }

    /**
     * Clears credential and parameters but leaves the user in place.
     */
    public void terminate() {
        credential = null;
        parameters = null;
    }

    /**
     * Get current full-color impressions.
     *
     * @param permission the permission (colour or not).
     * @return -1 if no permission.
     */
    private static int currentFullColorImpressions(Permission permission) {
        switch (permission) {
            case COLOR:
            case FULL_ACCESS:
            case FULL_COLOR:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Get current limited-color impressions.
     *
     * @param permission the permission (colour or not).
     * @return -1 if no permission.
     */
    private static int currentLimitedColorImpressions(Permission permission) {
        switch (permission) {
            case COLOR:
            case FULL_ACCESS:
            case LIMITED_COLOR:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Get current monochrome impressions.
     *
     * @param permission the permission (colour or not).
     * @return -1 if no permission.
     */
    private static int currentMonochromeImpressions(Permission permission) {
        switch (permission) {
            case FULL_ACCESS:
            case MONOCHROME:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Get assigned upper limit on full-color for the user.
     *
     * @param permission the permission (colour or not).
     * @param limit the limit for the user.
     * @return the upper limit.
     */
    private static int upperLimitsFullColor(Permission permission, int limit) {
        switch (permission) {
            case COLOR:
            case FULL_ACCESS:
            case FULL_COLOR:
                return limit;
            default:
                return Integer.MIN_VALUE;
        }
    }

    /**
     * Get assigned upper limit on limited-color for the user.
     *
     * @param permission the permission (colour or not).
     * @param limit the limit for the user.
     * @return the upper limit.
     */
    private static int upperLimitsLimitedColor(Permission permission, int limit) {
        switch (permission) {
            case COLOR:
            case FULL_ACCESS:
            case LIMITED_COLOR:
                return limit;
            default:
                return Integer.MIN_VALUE;
        }
    }

    /**
     * Get assigned upper limit on monochrome for the user.
     *
     * @param permission the permission (colour or not).
     * @param limit the limit for the user.
     * @return the upper limit.
     */
    private static int upperLimitsMonochrome(Permission permission, int limit) {
        switch (permission) {
            case FULL_ACCESS:
            case MONOCHROME:
                return limit;
            default:
                return Integer.MIN_VALUE;
        }
    }

    /**
     * Get current impressions.
     *
     * @param permissions the permissions for the user.
     * @return the current impressions.
     */
    private static CurrentImpressionCollection getImpressions(ServicePermissions permissions) {
        CurrentImpressionCollection cic = new CurrentImpressionCollection();

        // Copy is the only service reported in all three colour modes. Scan gets full colour and
        // mono, and fax and ifax get mono only.
        cic.setCurrentImpression(Feature.COPY_FULL_COLOR, currentFullColorImpressions(permissions.copy));
        cic.setCurrentImpression(Feature.COPY_LIMITED_COLOR, currentLimitedColorImpressions(permissions.copy));
        cic.setCurrentImpression(Feature.COPY_MONOCHROME, currentMonochromeImpressions(permissions.copy));

        cic.setCurrentImpression(Feature.SCAN_FULL_COLOR, currentFullColorImpressions(permissions.scan));
        cic.setCurrentImpression(Feature.SCAN_MONOCHROME, currentMonochromeImpressions(permissions.scan));

        cic.setCurrentImpression(Feature.FAX_MONOCHROME, currentMonochromeImpressions(permissions.fax));
        cic.setCurrentImpression(Feature.IFAX_MONOCHROME, currentMonochromeImpressions(permissions.ifax));

        return cic;
    }

    /**
     * Get upper limits of impressions.
     *
     * @param permissions the permissions for the user.
     * @param limits the limits for the user.
     * @return the upper limits.
     */
    private static UpperLimitCollection getUpperLimits(ServicePermissions permissions, Limits limits) {
        UpperLimitCollection ulc = new UpperLimitCollection();

        ulc.setUpperLimit(Feature.COPY_FULL_COLOR, upperLimitsFullColor(permissions.copy, limits.colorCopies));
        // Full and limited colour copies share the single colorCopies limit.
        ulc.setUpperLimit(Feature.COPY_LIMITED_COLOR, upperLimitsLimitedColor(permissions.copy, limits.colorCopies));
        ulc.setUpperLimit(Feature.COPY_MONOCHROME, upperLimitsMonochrome(permissions.copy, limits.monoCopies));

        ulc.setUpperLimit(Feature.SCAN_FULL_COLOR, upperLimitsFullColor(permissions.scan, limits.colorScans));
        ulc.setUpperLimit(Feature.SCAN_MONOCHROME, upperLimitsMonochrome(permissions.scan, limits.monoScans));

        ulc.setUpperLimit(Feature.FAX_MONOCHROME, upperLimitsMonochrome(permissions.fax, limits.faxes));
        ulc.setUpperLimit(Feature.IFAX_MONOCHROME, upperLimitsMonochrome(permissions.ifax, limits.ifaxes));

        // The print rows are checked against the print permission, and the limits come from the
        // media print fields.
        ulc.setUpperLimit(Feature.PRINT_FULL_COLOR, upperLimitsFullColor(permissions.print, limits.colorMediaPrints));
        ulc.setUpperLimit(Feature.PRINT_LIMITED_COLOR, upperLimitsLimitedColor(permissions.print, limits.colorMediaPrints));
        ulc.setUpperLimit(Feature.PRINT_MONOCHROME, upperLimitsMonochrome(permissions.print, limits.monoMediaPrints));

        return ulc;
    }
}
