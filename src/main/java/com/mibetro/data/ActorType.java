/*
 * Maps three actor kinds to numeric ids and back; fromInt searches the constants linearly, e.g. 8
 * gives SITE, and throws RuntimeException for an id none of them has.
 */
package com.mibetro.data;

public enum ActorType
{
    WORK_ORDER(15),
    SITE(8),
    INVOICE(29);
    
    int _typeId;
    
    private ActorType(int typeId)
    {
        _typeId = typeId;
    }
    
    public int toInt()
    {
        return _typeId;
    }
    
    public static ActorType fromInt(int typeId)
    {
        for (ActorType actorType : ActorType.values())
        {
            if (actorType.toInt() == typeId)
            {
                return actorType;
            }
        }
        throw new RuntimeException("Actor type not found!");
    }
}
