/*
 * Fetches the privacy policy and terms of use as LiveData: each method builds an article request
 * from a fixed sub-category and the app language, serializes it to JSON, and emits the API's
 * single response once observed.
 */
package xyz.fenveza.relaxation.repository

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import xyz.fenveza.relaxation.Utils.LocaleManager
import xyz.fenveza.relaxation.api.Api
import xyz.fenveza.relaxation.api.AppRest
import xyz.fenveza.relaxation.api.model.PrivacyResponse
import xyz.fenveza.relaxation.api.model.request.ArticleReq
import xyz.fenveza.relaxation.api.model.toJson

class PrivacyRepositoryImpl(val context: Context):PrivacyRepository {
    /**
     * Both methods share this one client, created per repository instance.
     */
    private val apiRest: Api = AppRest().api()

    override fun getPrivacyPolicy(): LiveData<PrivacyResponse> = liveData {
        val request = ArticleReq(sub_cat = "Privacy Policy", lang = LocaleManager.getAppLang(context))
        emit(apiRest.getArticle(request.toJson()))
    }

    override fun getTermOfService(): LiveData<PrivacyResponse> = liveData {
        val request = ArticleReq(sub_cat ="Terms of Use", lang = LocaleManager.getAppLang(context))
        emit(apiRest.getArticle(request.toJson()))
    }
}
