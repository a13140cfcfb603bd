/*
 * Dispatches action type names to new action objects on each call. GetSession takes no arguments,
 * while SetRenewalToken and SetSessionToken receive the argument map to read their token. Any
 * other type, including null, raises ActionException with code -200.
 */
package com.brarorex.embedded.fb.action;

import com.fujifilm.fb.xcp.security.action.Action;
import com.fujifilm.fb.xcp.security.action.ActionException;

import java.util.Map;

/**
 * Implements the action-factory-spi.
 */
public class ActionFactorySpi implements com.fujifilm.fb.xcp.security.action.ActionFactorySpi {

    public ActionFactorySpi(Object authenticationContext) {
        // do nothing
    }

    public Action getAction(String type, Map args) throws ActionException {

        if (GetSessionAction.TYPE.equals(type)) {
            return new GetSessionAction();
        } else if (SetRenewalTokenAction.TYPE.equals(type)) {
            return new SetRenewalTokenAction(args);
        } else if(SetSessionTokenAction.TYPE.equals(type)) {
            return new SetSessionTokenAction(args);
        } else {
            throw new ActionException("Illegal Action Type : " + type, -200);
        }
    }
}
