/*
 * Describes a room participant by name, email, avatar URL and registration flag. The wider
 * constructors add an optional invitation id, membership status and admin flag. Identity rests on
 * email alone: two participants with the same email are equal and hash alike, whatever their other
 * fields. The local avatar file is attached later through the package-private setAvatar.
 */
package us.calnerio.model;

import java.io.File;

public class Participant {

    public final String userName;
    public final String userEmail;
    public final String userAvatarUrl;
    public final boolean isRegistered;
    /**
     * Public and mutable; left at 0, null and false when the constructor used does not set them.
     */
    public int invitationId;
    public Status status;
    public boolean isAdmin;

    /**
     * Null until setAvatar is called from within the model package.
     */
    private File userAvatar;

    public Participant(String userName, String userEmail, String userAvatarUrl, boolean isRegistered) {
        this.userName = userName;
        this.userEmail = userEmail;
        this.userAvatarUrl = userAvatarUrl;
        this.isRegistered = isRegistered;
    }
    public Participant(String userName, String userEmail, String userAvatarUrl, boolean isRegistered, int invitationId) {
        this.userName = userName;
        this.userEmail = userEmail;
        this.userAvatarUrl = userAvatarUrl;
        this.isRegistered = isRegistered;
        this.invitationId = invitationId;
    }
    public Participant(String userName, String userEmail, String userAvatarUrl, boolean isRegistered, Status status) {
        this.userName = userName;
        this.userEmail = userEmail;
        this.userAvatarUrl = userAvatarUrl;
        this.isRegistered = isRegistered;
        this.status = status;
    }
    public Participant(String userName, String userEmail, String userAvatarUrl, boolean isRegistered, Status status, boolean isAdmin) {
        this.userName = userName;
        this.userEmail = userEmail;
        this.userAvatarUrl = userAvatarUrl;
        this.isRegistered = isRegistered;
        this.status = status;
        this.isAdmin = isAdmin;
    }

    void setAvatar(final File avatar) {userAvatar = avatar;}

    public File getAvatar() {return userAvatar;}
    public boolean isAdmin() {
        return isAdmin;
    }
    @Override public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Email alone feeds the hash. A null email hashes as 0, matching equals, which treats two
        // null emails as equal.
        result = prime * result + ((userEmail == null) ? 0 : userEmail.hashCode());
        return result;
    }

    @Override public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Participant other = (Participant) obj;
        if (userEmail == null) {
            if (other.userEmail != null)
                return false;
        } else if (!userEmail.equals(other.userEmail))
            return false;
        return true;
    }

    public enum  Status {
        MEMBER, PENDING_APPROVAL
    }
}
