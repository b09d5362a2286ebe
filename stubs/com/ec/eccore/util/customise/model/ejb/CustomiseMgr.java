/* Stand-in for the EC framework's customisation manager (an EJB): the system preferences of table CUSTOMISE_PROPERTY. */
package com.ec.eccore.util.customise.model.ejb;

import javax.ejb.FinderException;
import javax.naming.NamingException;

public class CustomiseMgr {
    public static CustomiseView getCustomiseView() throws NamingException, FinderException {
        return new CustomiseView();
    }
}
