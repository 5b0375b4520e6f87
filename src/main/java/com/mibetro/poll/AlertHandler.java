/*
 * Receives each alert from a poll response, then one end-of-batch call.
 */
package com.mibetro.poll;

public interface AlertHandler {
    void handle(int wo, String site, int priority, int att, String text);

    void onAlertsReceived();
}
