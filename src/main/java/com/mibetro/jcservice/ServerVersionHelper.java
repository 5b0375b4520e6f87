/*
 * Decides whether the logged-in server is new enough for a feature by comparing the Session's
 * server version with major version 6 and a given minor version.
 */
package com.mibetro.jcservice;

import com.mibetro.common.jcservice.ServerVersion;

public class ServerVersionHelper {
    private static final int BASE_SERVER_MAJOR_VERSION = 6;

    private static ServerVersion create6xVersion(int minorVersion) {
        return new ServerVersion(BASE_SERVER_MAJOR_VERSION, minorVersion);
    }

    public static boolean isApplicationRatingSupported(Session session) {
        return
            isFeatureSupportedByServer(
                session,
                18
                );
    }

    /**
     * True when the server version is at least 6.featureMinorVersion; application rating needs
     * 6.18 or later. A null session throws IllegalArgumentException.
     */
    private static boolean isFeatureSupportedByServer(Session session, int featureMinorVersion) {
        if (session == null) {
            throw new IllegalArgumentException("session is null");
        }

        return session.getServerVersion()
                   .compareTo(create6xVersion(featureMinorVersion)) >= 0;
    }
}
