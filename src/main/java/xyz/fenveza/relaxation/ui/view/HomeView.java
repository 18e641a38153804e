/*
 * Callbacks the home screen receives: the loaded playlist data, or an error message.
 */
package xyz.fenveza.relaxation.ui.view;

import xyz.fenveza.relaxation.entity.relax_app_model.VideoPlayListResponse;

public interface HomeView {

    void getAllPlayListData(VideoPlayListResponse videoPlayListResponse);

    void showErrorView(String message);
}
