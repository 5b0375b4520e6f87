/*
 * Lists three scope selector modes with ids 0 to 2; fromInt searches the constants linearly and
 * throws RuntimeException for any other id.
 */
package com.mibetro.data;

public enum ScopeMode
{
    NO_SCOPE_SELECTOR(0),
    ONE_SCOPE_SELECTOR(1),
    FULL_SCOPE_SELECTOR(2);

    private final int _modeId;

    private ScopeMode(int modeId)
    {
        _modeId = modeId;
    }

    public static ScopeMode fromInt(int modeId)
    {
        for (ScopeMode m : ScopeMode.values())
        {
            if (m.getModeId() == modeId)
            {
                return m;
            }
        }

        throw new RuntimeException("Unknown scope mode");
    }

    public int getModeId()
    {
        return _modeId;
    }
}
