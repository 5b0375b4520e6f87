package com.mibetro.common.jcservice;

/**
 * Интерфейс для опвещения о состоянии логина клиента http очереди
 */
public interface ClientStateObserver {
    /** Клиент http очереди - вошел в систему */
    void onClientLoggedIn();

    /** Клиент http очереди - вышел из системы */
    void onClientLoggedOut();
}
