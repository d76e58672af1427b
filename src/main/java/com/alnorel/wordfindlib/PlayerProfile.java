package com.alnorel.wordfindlib;

/**
 * User id, email, unique id and nick start as empty strings, so their getters return null only
 * after a setter stores null. Name and Google user id start as null.
 */
public class PlayerProfile {

    private String name, googleUserId;
    private boolean loggedIn = false;
    boolean active = false;
    private String userId = "", email = "", uniqueId = "", nick = "";

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGoogleUserId(String googleUserId) {
        this.googleUserId = googleUserId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * The adapters compare this value with each row's name, and WordGameResult uppercases it. Both
     * rely on it not being null.
     */
    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }


    public String getName() {
        return name;
    }

    public String getGoogleUserId() {
        return googleUserId;
    }
}
