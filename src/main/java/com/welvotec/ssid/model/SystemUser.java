/*
 * Plain holder for the signed-in scanner user, written to and read from the local database; the
 * tests build one by hand and read its name, id and password back after a scanner login.
 */
package com.welvotec.ssid.model;

public class SystemUser {
    private int id;
    private String username;
    private String password;
    private String name;
    /**
     * Kept as text, not a boolean; the tests store the string "false" in it.
     */
    private String isSystemUser;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIsSystemUser() {
        return isSystemUser;
    }

    public void setIsSystemUser(String isSystemUser) {
        this.isSystemUser = isSystemUser;
    }
}
