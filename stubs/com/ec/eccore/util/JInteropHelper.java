/*
 * Stand-in for the EC framework's j-interop sign-in settings (a sign-in service, not rebuilt): the domain, user,
 * password and log level of an application name from the settings ec.jinterop.<app>.domain, .user, .password and
 * .loglevel. No credentials are kept in the repository.
 */
package com.ec.eccore.util;

public class JInteropHelper {

    public static String getLogLevel(String app) {
        return System.getProperty("ec.jinterop." + app + ".loglevel", "WARNING");
    }

    public static String getDomain(String app) {
        return System.getProperty("ec.jinterop." + app + ".domain", "");
    }

    public static String getUser(String app) {
        return System.getProperty("ec.jinterop." + app + ".user", "");
    }

    public static String getClearTextPassword(String app) {
        return System.getProperty("ec.jinterop." + app + ".password", "");
    }
}
