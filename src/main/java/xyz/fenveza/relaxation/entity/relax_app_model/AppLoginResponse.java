/*
 * Gson target for the login answer, which carries the signed-in user under the "user" key.
 */
package xyz.fenveza.relaxation.entity.relax_app_model;

import com.google.gson.annotations.SerializedName;

public class AppLoginResponse {

    @SerializedName("user")
    private User user;

    public User getUser() {
        return user;
    }
}
