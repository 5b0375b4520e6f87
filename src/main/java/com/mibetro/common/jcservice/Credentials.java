/*
 * Mutable holder for a username, company, password and device id, all filled through setters.
 * isFilled requires only the first three. toString prints every field except the password.
 */
package com.mibetro.common.jcservice;

import com.mibetro.common.Tools;

public class Credentials {
    private String _username;
    private String _company;
    private String _password;
    private String _deviceId;

    public String getCompany() {
        return _company;
    }

    public String getDeviceId() {
        return _deviceId;
    }

    public String getPassword() {
        return _password;
    }

    public String getUsername() {
        return _username;
    }

    public boolean isFilled() {
        // All three fields are tested with Tools.isEmpty; the device id may be empty without
        // affecting the result.
        return !Tools.isEmpty(_username) && !Tools.isEmpty(_password) && !Tools.isEmpty(_company);
    }

    /**
     * Compares only username and company, so a different password or device still counts as the
     * same user. This object's _username and _company must be non-null or equals throws
     * NullPointerException; a null on the other side simply gives false.
     */
    public boolean isTheSameUser(Credentials other) {
        return _username.equals(other._username) && _company.equals(other._company);
    }

    public void setCompany(String company) {
        _company = company;
    }

    public void setDeviceId(String deviceId) {
        _deviceId = deviceId;
    }

    public void setPassword(String password) {
        _password = password;
    }

    public void setUsername(String username) {
        _username = username;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("Credentials{")
                .append("_username='").append(_username).append("'")
                .append(", _company='").append(_company).append("'")
                .append(", _deviceId='").append(_deviceId).append("'}")
                .toString();
    }
}
