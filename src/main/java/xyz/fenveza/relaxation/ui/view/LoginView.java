/*
 * Receives a login's outcome: the server's answer, or an error message.
 */
package xyz.fenveza.relaxation.ui.view;

import xyz.fenveza.relaxation.entity.relax_app_model.AppLoginResponse;

public interface LoginView {

    void loginSuccess(AppLoginResponse response);

    void loginError(String msg);
}
