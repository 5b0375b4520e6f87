/*
 * Supplies the current time through a replaceable static instance that defaults to
 * System.currentTimeMillis.
 */
package com.mibetro.common;

public class CurrentTimeProvider {
    private static CurrentTimeProvider _provider = new CurrentTimeProvider();

    public static long currentLocalTime() {
        return _provider.currentLocalTimeImpl();
    }

    public static void resetCurrentProvider() {
        setProvider(new CurrentTimeProvider());
    }

    /**
     * A subclass overriding currentLocalTimeImpl changes every currentLocalTime result until
     * resetCurrentProvider runs.
     */
    public static void setProvider(CurrentTimeProvider provider) {
        _provider = provider;
    }

    public long currentLocalTimeImpl() {
        return System.currentTimeMillis();
    }
}
