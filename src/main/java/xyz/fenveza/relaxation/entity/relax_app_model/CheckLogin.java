package xyz.fenveza.relaxation.entity.relax_app_model;

import com.google.gson.annotations.SerializedName;

/**
 * logged is 1 once the login link mailed to the user has been opened.
 */
public class CheckLogin {

    @SerializedName("logged")
    private int logged;

    public int getLogged() {
        return logged;
    }
}
