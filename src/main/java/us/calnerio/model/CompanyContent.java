package us.calnerio.model;

/**
 * A company as the server lists it: its id, name, avatar and count of unread mentions.
 */
public class CompanyContent {

    private final int id;
    private String name;
    private String avatarUrl;
    private int countNotif;

    public CompanyContent(final int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(final String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getCountNotif() {
        return countNotif;
    }

    public void setCountNotif(final int countNotif) {
        this.countNotif = countNotif;
    }
}
