/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.accounting.spi;

import com.fujifilm.fb.xcp.accounting.AccountingException;

public interface AccountingProvider {
  AccountingModule createAccountingModule() throws AccountingException;
}
