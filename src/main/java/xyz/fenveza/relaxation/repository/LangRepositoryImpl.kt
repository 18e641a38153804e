/*
 * Builds a table of the app's English UI strings and overlays server-supplied translations for the
 * current app language. The constructor fills the English defaults synchronously from string
 * resources and starts a background fetch of the language map. getLocalization then downloads
 * translations and merges them into allStrings, and asks the server to translate any entries it
 * lacks. Until getLocalization finishes, getStringLang falls back to the English default or to its
 * own argument. Every lookup key is an MD5 hash of a module prefix plus the English text.
 */
package xyz.fenveza.relaxation.repository

import android.content.Context
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent
import xyz.fenveza.relaxation.BuildConfig
import xyz.fenveza.relaxation.R
import xyz.fenveza.relaxation.Utils.DeviceData
import xyz.fenveza.relaxation.Utils.LocaleManager
import xyz.fenveza.relaxation.api.Api
import xyz.fenveza.relaxation.api.AppRest
import xyz.fenveza.relaxation.api.model.toJson
import xyz.fenveza.relaxation.api.model.request.Lang
import xyz.fenveza.relaxation.api.model.request.PersonalDataReq
import xyz.fenveza.relaxation.api.model.request.TransWord
import xyz.fenveza.relaxation.util.PrefService
import java.lang.reflect.Field
import java.util.Locale

class LangRepositoryImpl(val context: Context) : LangRepository {
    private val apiRest: Api = AppRest().api()
    private val prefService: PrefService by KoinJavaComponent.inject(PrefService::class.java)
    /**
     * Hash key to display text; filled only by getLocalization.
     */
    private val allStrings = HashMap<String, String>()
    /**
     * Written both by the init coroutine and by getLocalization; stays empty until one of them
     * succeeds.
     */
    private var mapLang: Map<String, String> = HashMap()
    /**
     * Hash key to English text, filled once by fetchLocaleSting.
     */
    private val defaultStrings = HashMap<String, String>()
    /**
     * Holds the English texts of local_ resources, which translateStr and getTranslated check when
     * choosing a prefix.
     */
    private val localStrings = ArrayList<String>() //локальные строки переводятся с префиксом модуля вместо global
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        Log.e(
            TAG, "CoroutineExceptionHandler exception: ${exception.localizedMessage}"
        )
    }

    init {
        // Runs before the network launch, so the defaults exist as soon as the constructor
        // returns.
        fetchLocaleSting()
        CoroutineScope(Dispatchers.IO + exceptionHandler).launch {
            mapLang = apiRest.appSettings().languages
        }
    }

    private fun fetchLocaleSting() {
        // create a configuration object for English locale
        val resources: Resources = context.resources
        val assetManager: AssetManager = resources.assets
        // A copied configuration forced to English makes getString return English text whatever
        // the device locale is.
        val conf: Configuration = Configuration(resources.configuration)
        conf.locale = Locale.ENGLISH

        val localizedResources = Resources(assetManager, resources.displayMetrics, conf)
        //разобрать все строковые ресурсы
        val fields: Array<Field> = R.string::class.java.fields
        for (field: Field in fields) {
            val namespace: String = context.getPackageName()
            try {
                if(field.name.startsWith("vcw_") || field.name.startsWith("local_")){
                    val defaultIdentifier: Int = context.getResources().getIdentifier(field.name, "string", namespace)
                    // This add must come before the translateStr call below, so that a local_
                    // string is keyed with the module prefix rather than global.
                    if(field.name.startsWith("local_")) localStrings.add(localizedResources.getString(defaultIdentifier))
                    defaultStrings.put(
                    translateStr(localizedResources.getString(defaultIdentifier)),
                    localizedResources.getString(defaultIdentifier))
                }
            }
            catch (e: Exception){
                Log.e(TAG, e.message!!)
            }
        }

    }

    /**
     * Ignores lang and always emits true.
     */
    override fun getLang(lang: String): LiveData<Boolean> {
        return liveData {
            emit(true)
        }
    }

    override fun changeLang(): LiveData<Boolean> {
        return liveData {
            try {
                val lang = LocaleManager.getAppLang(context)
                Log.e(TAG, "changeLang ${lang}")
                // Sends the current app language to the server under this device's id; emits false
                // on any failure.
                val req = PersonalDataReq(prefService.deviceId.toString(), PersonalDataReq.Fields(lang)).toJson()
                apiRest.editPersonalData(req)
                emit(true)
            } catch (e: Exception) {
                emit(false)
            }
        }


    }


    override fun getLocalization(): LiveData<Boolean> {
        return liveData {
            try {
                mapLang = apiRest.appSettings().languages
                LocaleManager.setDefaultLocale(context, mapLang.keys)
                Log.e(TAG, "LangRepo = ${mapLang.size}")
                val appLang = LocaleManager.getAppLang(context)
                Log.e(TAG, "getLocalization $appLang")
                val req = Lang(appLang).toJson()
                val langMap = apiRest.getLocalization(req)
                val currLang = langMap[appLang]
                // Each entry first gets its English text. Non-empty server text then replaces it;
                // otherwise a translation request is sent, and its reply is not stored in this
                // pass.
                defaultStrings.forEach {
                    allStrings[it.key] = it.value
                    if (!currLang?.get(it.key).isNullOrEmpty()) {
                        allStrings[it.key] = currLang!![it.key]!!
                    } else {
                        getTranslated(it.key, it.value)
                    }
                }
                emit(true)
            } catch (e: Exception) {
                Log.e(TAG, "Exception ${e.message}")
                emit(false)
            }
        }
    }

    override fun getTranslated(key: String, value: String) {
        val module = if(localStrings.contains(value)){
            val path = BuildConfig.APPLICATION_ID
            // Takes the segment after the last dot of the application id. For example, "a.b.c"
            // yields "c", and an id with no dot yields the whole id because lastIndexOf gives -1.
            val subPath = path.substring(path.lastIndexOf(".") + 1)
            subPath
        }else{
            "global"
        }
        // Runs in the background and discards the response; failures are only logged by
        // exceptionHandler.
        CoroutineScope(Dispatchers.IO + exceptionHandler).launch {
            val appLang = LocaleManager.getAppLang(context)
            val req = TransWord(appLang, key, value,module ).toJson()
            apiRest.getTranslated(req)

        }
    }

    override fun getStringLang(string: String): String {
        // Lookup order is translation, then English default, then the input itself. "{n}" becomes
        // a newline, so "a{n}b" returns two lines.
        return (allStrings[translateStr(string)] ?: defaultStrings[translateStr(string)] ?: string).replace("{n}", "\n")
    }

    override fun getMapLang(): Map<String, String> {
        return mapLang
    }



    private fun translateStr(string: String): String{
        val module = if(localStrings.contains(string)){
            val path = BuildConfig.APPLICATION_ID
            val subPath = path.substring(path.lastIndexOf(".") + 1)
            subPath
        }else{
            "global"
        }
        // For example, a global string "OK" is keyed by md5("global.OK").
        return DeviceData.md5("$module.${string}")
    }

    companion object {
        const val TAG = "LangRepo"
    }

}
