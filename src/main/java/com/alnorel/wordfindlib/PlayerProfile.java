package com.alnorel.wordfindlib;

/**
 * Nickname, email, language and timezone start as empty strings, so their getters return null only
 * after a setter stores null. Name and country start as null.
 */
public class PlayerProfile {

    private String name, country;
    private boolean enabled = false;
    boolean active = false;
    private String nickname = "", email = "", language = "", timezone = "";

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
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

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * The adapters compare this value with each row's name, and WordGameResult uppercases it. Both
     * rely on it not being null.
     */
    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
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

    public String getCountry() {
        return country;
    }
}
