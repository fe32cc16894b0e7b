/*
 * Plain holder for a directory account, with no checks on any field; the tests fill only the
 * username, store the object through the local database and read the username back after sign-in.
 */
package com.welvotec.ssid.model;

/**
 * Every field starts null, so an object built with only the username set is stored with null id,
 * authority, token and tenant.
 */
public class ActiveDirectoryUser {
    private String id;
    private String username;
    private String authority;
    private String idToken;
    private String tenantId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public String getIdToken() {
        return idToken;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
