/*
 * Sends a request to the MBI server with the saved login token attached and reports the outcome to
 * an ActionCallback on the main thread. execute launches a coroutine in a scope built from the
 * main dispatcher and job. Inside it, doInBackground runs on the IO dispatcher: it creates and
 * stores a new MbiAgent, builds the TOKEN_ID header from stored preferences, and returns the raw
 * response, or busyMessage if the call fails. handleResponse then turns the stored agent's result
 * code and the text into onConfirm or onDismiss. The response text is passed on as a string,
 * without being parsed.
 */
package com.jalnefen.mobile.pguidea.network

import android.content.Context
import com.orhanobut.logger.Logger
import com.jalnefen.mobile.mbi.login.mbiclientlibrary.CustomDialog
import com.jalnefen.mobile.pguidea.login.LoginHelper
import mbi.agent.client.request.MbiAgent
import json.convert.ResultCodes
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MbiHttpCoroutine(serviceTag: String?, callback: ActionCallback, context: Context) :  CoroutineScope {
    private var agent: MbiAgent? = null
    /**
     * Kept because doInBackground reads the token and login type from preferences through this
     * context.
     */
    val context = context
    private var serviceTag: String? = null
    private  var callback: ActionCallback? = null
    val session : CustomDialog? = null

    private val url = System.getProperty("mbi.server.url", "https://server.example:19797/mbi/index.do")
    private val systemId = "YOUR_SYSTEM_ID"
    private var job: Job
    private var busyMessage = "서버 점검중입니다.\n잠시만 기다려주세요."
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job


    init {
        this.serviceTag = serviceTag
        this.callback = callback
        job = Job()
    }
    fun setEnabled(enabled: Boolean) {
    }

    /**
     * busyMessage goes to onDismiss, and a missing agent produces no callback. A code other than
     * 1000 goes to onDismiss with its description and the code in parentheses. A null text goes to
     * onDismiss with a fixed message. Anything else reaches onConfirm unchanged.
     */
    private fun handleResponse(response: String?) {
        if (busyMessage == response)
            callback!!.onDismiss(serviceTag, response)
        else {
            val current = agent
            if (current != null) {
                // 1000 is the agent's success code; anything else is reported as an error
                if (current.resultCode() != 1000) {
                    val message = ResultCodes.describe(current.resultCode())
                    callback!!.onDismiss(serviceTag, message + "\n(" + current.resultCode() + ")")
                } else {

                    if (response == null)
                        callback!!.onDismiss(serviceTag, "데이터가 없습니다.")
                    else {
                        callback!!.onConfirm(serviceTag, response)
                    }
                }
            }
        }
    }

    /**
     * This runs on the IO dispatcher and stores the agent whose result code handleResponse reads
     * afterwards. Each call therefore replaces the previous agent.
     */
    internal suspend fun doInBackground(params: HashMap<String, Any>): String? {
        return withContext(Dispatchers.IO) {
            agent = MbiAgent()

            if (agent != null) {
                agent!!.setUrl(url)


                val headers = HashMap<String, Any>()
                // Both preferences are read on every call, so a token saved after a login is
                // picked up by the next request.
                val token = LoginHelper.getPref(context, "TOKEN_ID")
                val loginType = LoginHelper.getCommonPref(context,"LOGIN_TYPE")
                // the token is sent blank for "S" login types
                headers["TOKEN_ID"] = when {loginType.contains("S") -> "" else -> token}
                agent!!.setHeaders(headers)

                try {
                    // A "serviceId" entry overrides serviceTag as the requested service, but
                    // callbacks still receive serviceTag.
                    if(params.containsKey("serviceId"))
                    // The override is converted with a string template, so a non-string value is
                    // sent as its toString() text.
                    agent!!.MBIAgentForString(systemId, "${params["serviceId"]}", params)
                    else
                    agent!!.MBIAgentForString(systemId, serviceTag, params)
                }catch (ex : Exception){
                    busyMessage
                }
            } else {
                ""
            }

        }
    }

    fun execute(params : Map<String,Any>) {
        launch(coroutineContext) {
            try {
                // The cast requires a HashMap. Any other Map type throws ClassCastException, which
                // is only logged, and no callback is made.
                val result = doInBackground(params as HashMap<String, Any> )
                withContext(Dispatchers.Main) {
                    // result is passed even when null. With a success code of 1000, a null result
                    // leads to onDismiss with the fixed message.
                    handleResponse(result)
                    if(session != null) CustomDialog.dismissCurrent()
                }
            } catch (e: Exception) {
                // Handle exceptions on the main thread
                Logger.d(e.toString())
            }
        }
    }
}
