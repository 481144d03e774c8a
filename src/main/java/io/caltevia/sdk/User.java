/*
 * Holds one user's profile fields, built either from a server response map or from just a guest id
 * plus a CalteVia reference. The three update methods share one pattern. Each builds a
 * "users.update" request holding a single changed field and the guest id, attaches the caller's
 * listener, and passes it to the instance's transportManager. They leave the local fields
 * unchanged. The protected setters change the local copies separately.
 */
package io.caltevia.sdk;

import java.util.HashMap;
import java.util.Map;

public class User {
    private String guestId;
    private String displayName;
    private String firstName;
    private String lastName;
    private String profileUrl;
    private String avatarUrl;
    private String email;
    private String phoneNumber;
    /**
     * Boxed flags start as false, so a constructor that never assigns them still leaves them
     * non-null.
     */
    private Boolean isSuspended = false;
    private Boolean isActive = false;
    private String lastSeen;
    private CalteVia calteViaInstance;

    protected User(Map map){
        // Only a true value sets the flag; a false value or a missing key leaves it false.
        Boolean isSuspended = Boolean.TRUE.equals(map.get("is_suspended"));
        // Active status depends only on whether "check_access_token" holds a non-null value,
        // whatever that value is. A response carrying that key with any value gives true, and a
        // missing key gives false.
        Boolean isActive = map.get("check_access_token") != null;
        // Each cast throws ClassCastException if the map holds a non-String under that key. A
        // missing key just leaves the field null.
        this.guestId = (String)map.get("id");
        this.displayName = (String)map.get("display_name");
        this.firstName = (String)map.get("first_name");
        this.lastName = (String)map.get("last_name");
        this.email = (String)map.get("email");
        this.phoneNumber = (String)map.get("phone_number");
        this.profileUrl = (String)map.get("profile_url");
        this.avatarUrl = (String)map.get("avatar_url");
        this.lastSeen = (String)map.get("last_seen");
        if(isSuspended){
            this.isSuspended = isSuspended;
        }
        if(isActive){
            this.isActive = isActive;
        }
        System.out.println("Hello"+this.isSuspended);
        // Binds to the shared CalteVia.instance, which must already be set or later update calls
        // fail on a null instance.
        this.calteViaInstance = CalteVia.instance;
    }
    /**
     * Only the id and the transport owner are filled here, so every profile field stays null and
     * both flags keep their false defaults.
     */
    protected User(String guestId, CalteVia calteViaInstance){
        this.guestId = guestId;
        this.calteViaInstance = calteViaInstance;
        System.out.println(this.guestId);
    }
    public String getDisplayName() {
        return displayName;
    }

    protected void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    protected void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    protected void setProfileUrl(String profileUrl) {
        this.profileUrl = profileUrl;
    }

    // request keys: "t" = type, "d" = data, "l" = result listener
    protected void updateDisplayNameOnServer(String newDisplayName, CalteVia.UserUpdateListener listener){
        Map request = new HashMap();
        request.put("t", "users.update");
        Map userUpdate = new HashMap();
        userUpdate.put("display_name", newDisplayName);
        userUpdate.put("id", this.guestId);
        request.put("d", userUpdate);
        request.put("l", listener);
        // The listener travels inside the request under "l". This method returns right after
        // sending and does not change displayName, so callers must use setDisplayName to update
        // the local copy.
        this.calteViaInstance.transportManager.send(request);
    }
    protected void updateAvatarUrlOnServer(String newAvatarUrl, CalteVia.UserUpdateListener listener){
        Map request = new HashMap();
        request.put("t", "users.update");
        Map userUpdate = new HashMap();
        userUpdate.put("avatar_url", newAvatarUrl);
        userUpdate.put("id", this.guestId);
        request.put("d", userUpdate);
        request.put("l", listener);
        this.calteViaInstance.transportManager.send(request);
    }
    protected void updateProfileUrlOnServer(String newProfileUrl, CalteVia.UserUpdateListener listener){
        Map request = new HashMap();
        request.put("t", "users.update");
        Map userUpdate = new HashMap();
        userUpdate.put("profile_url", newProfileUrl);
        userUpdate.put("id", this.guestId);
        request.put("d", userUpdate);
        request.put("l", listener);
        this.calteViaInstance.transportManager.send(request);
    }
    protected void set(){

    }
}
