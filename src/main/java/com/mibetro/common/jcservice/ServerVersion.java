/*
 * Holds a three-part server version, compares versions part by part, and converts them to and from
 * a dotted string. Parsing never throws: anything other than at least three dot-separated integers
 * yields DEFAULT_MIN_VERSION, whose parts are all Integer.MIN_VALUE. The same value marks a
 * missing build part in the two-argument constructor, and toString prints it as Min.
 */
package com.mibetro.common.jcservice;

import com.mibetro.common.Log;
import com.mibetro.common.Tools;

/**
 * Used to presents server version in form of tokens
 */
public class ServerVersion implements Comparable<ServerVersion> {

    private static String TAG = ServerVersion.class.getSimpleName();

    public final static int DEFAULT_VERSION_VALUE = Integer.MIN_VALUE; //-2147483648
    public final static ServerVersion DEFAULT_MIN_VERSION = new ServerVersion();

    private final int _majorVersion;
    private final int _minorVersion;
    private final int _buildVersion;

    private ServerVersion() {
        this(DEFAULT_VERSION_VALUE, DEFAULT_VERSION_VALUE, DEFAULT_VERSION_VALUE);
    }

    /**
     * The build part defaults to DEFAULT_VERSION_VALUE, so, for example, (3, 2) serializes as
     * 3.2.-2147483648 and parses back to the same three parts.
     */
    public ServerVersion(int majorVersion, int minorVersion) {
        this(majorVersion, minorVersion, DEFAULT_VERSION_VALUE);
    }

    @Override
    public String toString() {
        return "ServerVersion{" +
                "_majorVersion=" + formatVersionComponent(_majorVersion) +
                ", _minorVersion=" + formatVersionComponent(_minorVersion) +
                ", _buildVersion=" + formatVersionComponent(_buildVersion) +
                '}';
    }

    private static String formatVersionComponent(int component) {
            return component == DEFAULT_VERSION_VALUE ? "Min" : Integer.toString(component);
        }

    public ServerVersion(int majorVersion, int minorVersion, int buildVersion) {
        _majorVersion = majorVersion;
        _minorVersion = minorVersion;
        _buildVersion = buildVersion;
    }

    /**
     * Delegates to parseServerVersionSafe; any output of getSerializedString parses back to the
     * same components, negative ones included.
     */
    public static ServerVersion fromSerializedString(String serializedString) {
        return parseServerVersionSafe(serializedString);
    }

    public int getBuildVersion() {
        return _buildVersion;
    }

    public int getMajorVersion() {
        return _majorVersion;
    }

    public int getMinorVersion() {
        return _minorVersion;
    }

    /**
     * Serializes to an exactly deserializable string
     *
     * @see #fromSerializedString(String)
     */
    public String getSerializedString() {
        return _majorVersion + "." + _minorVersion + "." + _buildVersion;
    }

    public static ServerVersion parseServerVersionSafe(String serverVersion) {
        try {
            String[] split = serverVersion.split("\\.");
            if (split.length >= 3) {
                int majorVersion = Integer.parseInt(split[0]);
                int minorVersion = Integer.parseInt(split[1]);
                int buildVersion = Integer.parseInt(split[2]);
                return new ServerVersion(majorVersion, minorVersion, buildVersion);
            } else {
                Log.e(TAG, "Unexpected server version detected!");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse server version: "+e);
        }
        return DEFAULT_MIN_VERSION;
    }

    @Override
    public int compareTo(ServerVersion serverVersion) {
        // Compares major, then minor, then build; the first component for which Tools.compare
        // returns nonzero decides the result, and later components are not consulted.
        int[] token1 = new int[]{_majorVersion, _minorVersion, _buildVersion};
        int[] token2 = new int[]{serverVersion._majorVersion, serverVersion._minorVersion, serverVersion._buildVersion};
        for (int i = 0; i < 3; i++) {
            int difference = Tools.compare(token1[i], token2[i]);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }
}
