/* Stand-in of the device platform (XCP): the host provides this type at run time. */
package com.fujifilm.fb.xcp.accounting.spi;

import com.fujifilm.fb.xcp.accounting.AccountAttribute;
import com.fujifilm.fb.xcp.accounting.AccountingException;
import com.fujifilm.fb.xcp.accounting.CurrentImpressionCollection;
import com.fujifilm.fb.xcp.accounting.Parameters;
import com.fujifilm.fb.xcp.accounting.UpperLimitCollection;
import com.fujifilm.fb.xcp.accounting.UserPasswordCredential;

public interface AccountingModule {
  void initialize(UserPasswordCredential credential, Parameters parameters) throws AccountingException;

  void validate(String accountId) throws AccountingException;

  String[] getAccountIDList() throws AccountingException;

  CurrentImpressionCollection getCurrentImpressions() throws AccountingException;

  UpperLimitCollection getUpperLimits() throws AccountingException;

  AccountAttribute getAttribute() throws AccountingException;

  void terminate();
}
