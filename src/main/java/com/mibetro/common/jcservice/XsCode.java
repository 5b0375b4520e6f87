/*
 * Maps numeric response result codes to named outcomes. valueOf(int) scans the constants for a
 * matching code and throws IllegalArgumentException when none matches, and toString appends the
 * number, as in SUCCESS (200).
 */
package com.mibetro.common.jcservice;

public enum XsCode
{
    SUCCESS(200),
    SUCCESS_CONTENT_OUT_OF_SYNC(205),
    REDIRECT(302),
    BAD_REQUEST(400),
    MOBILE_ACCESS_DENIED(401),
    LOGIN_FAILED(403),
    RECORD_NOT_FOUND(404),
    AUTO_ASSIGN_IS_FAILED(417),
    CONCURRENCY_CONFLICT(409),
    SERVER_ERROR(500),
    UNKNOWN_REQUEST_TYPE(501),
    ERROR_REQUEST_SEQUENCE(505)
    ;
    
    private final int responseCode;
    
    private XsCode(int responseCode)
    {
        this.responseCode = responseCode;
    }
    @Override
    public String toString()
    {
        return super.toString() + " (" + responseCode + ')';
    }    
    public static XsCode valueOf(int responseCode)
    {
        for(XsCode code: XsCode.values())
        {
            if (responseCode == code.responseCode)
                return code;
        }
        throw new IllegalArgumentException("Incorrect xs value: " + responseCode);
    }

}
