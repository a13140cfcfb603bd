package com.brarorex.embedded.fb.accounting;

/**
 * Information about an account.
 */
public class AccountInfo {

    /**
     * Returned by getAccountId in place of a numeric id when the account is the user's personal
     * account.
     */
    public static final String PERSONAL_ACCOUNT_IDENTIFIER = "PERSONAL";

    private final Long accountId;
    private final String accountName;

    /**
     * A null accountId marks the personal account; the id is kept as a Long and only turned into
     * text on read.
     */
    public AccountInfo(String accountName, Long accountId) {
        this.accountName = accountName;
        this.accountId = accountId;
    }

    /**
     * Returns the identifier of the account.
     *
     * @return the identifier of the account as a String or "PERSONAL".
     */
    public String getAccountId() {
        // For example, 42L gives "42" and null gives "PERSONAL".
        return accountId != null ? accountId.toString() : PERSONAL_ACCOUNT_IDENTIFIER;
    }

    /**
     * Returns the name of the account.
     *
     * @return the name of the account.
     */
    public String getAccountName() {
        return accountName;
    }

    @Override
    public String toString() {
        return "AccountInfo{" +
                "accountId=" + accountId +
                ", accountName='" + accountName + '\'' +
                '}';
    }
}
