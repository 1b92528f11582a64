/*
 * Runs one request to the MBI server off the main thread and hands the outcome to a ValueListener
 * on the main thread. execute launches a coroutine in a scope built from the main dispatcher and
 * this instance's Job. Inside it, doInBackground creates a fresh MbiAgent on the IO dispatcher,
 * stores it in the agent field, and returns the response text, or busyMessage if the call fails.
 * handleResponse then reads that stored agent's result code and token to choose between onValue
 * and onError. The agent field is the state the two steps share, so handleResponse must follow
 * doInBackground.
 */
package com.jalnefen.mobile.mbi.login.mbiclientlibrary

import android.content.Context
import com.orhanobut.logger.Logger
import mbi.agent.client.request.MbiAgent
import json.convert.ResultCodes
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class NewMbiLoginCoroutine(serviceId: String?, listener : ValueListener, context : Context) :  CoroutineScope {
    private var agent: MbiAgent? = null
    private var serviceId: String? = null
    private  var callback: ValueListener? = null
    val progressDialog : CustomDialog? = null
    /**
     * The server address comes from the mbi.server.url system property when it is set, and
     * otherwise from the built-in default.
     */
    private val url = System.getProperty("mbi.server.url", "https://server.example:19797/mbi/index.do")
    private val systemId = "YOUR_SYSTEM_ID"
    private var job: Job
    private var busyMessage = "서버 점검중입니다.\n잠시만 기다려주세요."
    /**
     * Main plus job means coroutines launched here resume on the main thread and are children of
     * job, so listener calls happen on the UI thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job


    init {
        this.serviceId = serviceId
        callback = listener
        job = Job()
    }
    fun setEnabled(enabled: Boolean) {
    }

    /**
     * Cases are checked in order: busyMessage goes to onError unchanged, and a missing agent
     * produces no call at all. A code other than 1000 goes to onError with its description and the
     * code, so code 42 gives "<description>\n(42)". A null response also goes to onError. Anything
     * else is parsed as JSON and passed to onValue.
     */
    private fun handleResponse(response: String?) {
        if (busyMessage == response)
            callback!!.onError(serviceId, response)
        else {

                try {
                    val current = agent
                    if (current != null) {
                        // 1000 is the agent's success code; anything else is reported as an error
                        if (current.resultCode() != 1000) {
                            val message = ResultCodes.describe(current.resultCode())
                            callback!!.onError(serviceId, message + "\n(" + current.resultCode() + ")")
                        } else {

                            if (response == null)
                                callback!!.onError(serviceId, "데이터가 없습니다.")
                            else {

                                val result = JSONObject(response)
                                val token = current.tokenId()
                                // The token is added only when it is longer than one character, so
                                // an empty or single-character token leaves the result unchanged.
                                if(token != null && token.length > 1){
                                    result.put("TOKEN_ID", token)
                                }
                                callback!!.onValue(serviceId, result)

                            }

                        }
                    }
                } catch (e: JSONException) {
                    // A successful call whose body is not valid JSON is reported here through
                    // onError.
                    callback!!.onError(serviceId, "JSON ERROR")
                }

        }

    }

    /**
     * This must finish before handleResponse runs, because it replaces the agent whose result code
     * and token handleResponse reads.
     */
    internal suspend fun doInBackground(inputHeaders: HashMap<String, Any>, params: HashMap<String, Any>): String {
        return withContext(Dispatchers.IO) {
            agent = MbiAgent()

            if (agent != null) {
                agent!!.setUrl(url)
                agent!!.setHeaders(inputHeaders)
                try {
                    agent!!.MBIAgentForString(systemId, serviceId, params)
                }catch (ex : Exception){
                    // Any agent failure becomes busyMessage, which handleResponse then reports
                    // through onError.
                    busyMessage
                }
            } else ""
        }
    }

    fun execute(inputHeaders : Map<String, Any>, inputParams : Map<String,Any>) {
        launch(coroutineContext) {
            try {
                // Both maps are cast to HashMap. Any other Map type throws ClassCastException
                // here, which the catch below only logs, and no listener call is made.
                val result = doInBackground(inputHeaders as HashMap<String, Any>, inputParams as HashMap<String, Any>)
                withContext(Dispatchers.Main) {
                    result?.let { handleResponse(it) }
                    if(progressDialog != null) CustomDialog.dismissCurrent()
                }
            } catch (e: Exception) {
                // Handle exceptions on the main thread
                Logger.d(e.toString())
            }
        }
    }
}
