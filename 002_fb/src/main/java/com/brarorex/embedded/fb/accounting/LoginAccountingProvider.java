/*
 * Accounting provider that hands out a new LoginAccountingModule on every request, so each module
 * keeps its own credential and parameter fields.
 */
package com.brarorex.embedded.fb.accounting;

import com.fujifilm.fb.xcp.accounting.AccountingException;
import com.fujifilm.fb.xcp.accounting.spi.AccountingModule;
import com.fujifilm.fb.xcp.accounting.spi.AccountingProvider;

/**
 * Implements the login-accounting-provider.
 */
public class LoginAccountingProvider implements AccountingProvider {

    public AccountingModule createAccountingModule() throws AccountingException {
        return new LoginAccountingModule();
    }
}
