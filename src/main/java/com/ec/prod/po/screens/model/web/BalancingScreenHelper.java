package com.ec.prod.po.screens.model.web;

import com.ec.eccore.util.date.DateHelper;

import java.text.ParseException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class BalancingScreenHelper
{

    private static Logger log = Logger.getLogger(BalancingScreenHelper.class);

    private static final String OPENING_INVENTORY = "OPENING_INVENTORY";
    private static final String CLOSING_INVENTORY = "CLOSING_INVENTORY";


    /**
     * Returns from date depending on the strmBalCategory value as follows.
     * Opening inventory: last day of the previous month.
     * Closing inventory: last day of the month.
     * Any other category: first day of the month.
     * @param strmBalCategory String
     * @param date String
     * @return result String
     * @throws NamingException
     * @throws ParseException
     */
    public static String getFromDate(String strmBalCategory, String date)
            throws NamingException, ParseException
    {
        // Matching is exact and case-sensitive; any other value falls to the first day of the
        // month. A null category makes the switch throw NullPointerException.
        switch(strmBalCategory)
        {
            case OPENING_INVENTORY:
             return DateHelper.getLastOfPreviousMonth(date);
            case CLOSING_INVENTORY:
             return DateHelper.getLastOfMonth(date);
            default: return DateHelper.getFirstOfMonth(date);

        }
    }

}
