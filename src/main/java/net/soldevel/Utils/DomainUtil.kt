/*
 * Chooses the set of server URLs the app uses and publishes them through shared mutable lists that
 * other code reads. init asks the current flag server for a Domain and moves through the three
 * built-in flag server addresses when a request fails; either way, the default Way is the last
 * candidate. checkDomainIndex then probes each Way's key server, starting from the index saved in
 * SharedPreferences and dropping Ways that fail, until one passes and setDomain fills the lists.
 * resetDomain must run before setDomain, because setDomain appends rather than replaces.
 */
package net.soldevel.Utils

import android.app.Activity

import net.soldevel.R
import net.soldevel.Type.APItype
import net.soldevel.Utils.manager.LogServerManager
import net.soldevel.presenter.Callback.ApiCallback
import net.soldevel.presenter.Callback.IpAddressCallback
import net.soldevel.presenter.entities.Domain
import net.soldevel.presenter.entities.Url
import net.soldevel.presenter.entities.Way
import net.soldevel.presenter.interfaces.CryptoUtil

object DomainUtil {

    /**
     * Each list holds the URLs for one service; setDomain adds one entry to each list per call.
     */
    var urlLicenseServer: MutableList<String> = ArrayList()
    var urlKeyServer: MutableList<String> = ArrayList()
    var urlProxy: MutableList<String> = ArrayList()
    var urlCustomerService: MutableList<String> = ArrayList()
    var urlVersion: MutableList<String> = ArrayList()
    var urlAvatar: MutableList<String> = ArrayList()
    var urlLog: MutableList<String> = ArrayList()
    var urlDownload: MutableList<String> = ArrayList()
    var urlAppServer: MutableList<String> = ArrayList()
    var urlGoogleAnalytics: MutableList<String> = ArrayList()
    /**
     * Single slot that setFlagServerDomain overwrites before each domain request; resetDomain
     * leaves it untouched.
     */
    var urlFlagServer : MutableList<String> = mutableListOf(ResourceUtil.getString(R.string.domain_flag_server))
    var urlOfficial : MutableList<String> = ArrayList()

    /**
     * Index into defaultFlagServer for the next request, equal to the number of failed domain
     * requests since the last reset.
     */
    private var flagServerFailCount = 0
    private var defaultFlagServer : MutableList<String> = mutableListOf(
        ResourceUtil.getString(R.string.domain_flag_server),
        ResourceUtil.getString(R.string.domain_flag_server_first_spare),
        ResourceUtil.getString(R.string.domain_flag_server_second_spare))

    // Falls back to the spare flag servers, then to the built-in default domain.
    fun init(activity: Activity, ipAddressCallback: IpAddressCallback){

        // Example: after two failed requests the count is 2, so this third attempt uses the second
        // spare.
        setFlagServerDomain(defaultFlagServer[flagServerFailCount])

        PostAPI.getInstance().domain(object : ApiCallback(activity, APItype.domain){

            override fun onValidResponse(response: Any) {
                val domain = response as Domain
                // Appended last so the built-in default is tried only after every fetched Way has
                // failed its key server check.
                domain.ways.add(getDefaultWay())
                // The lists are cleared here because the setDomain call in checkDomainIndex
                // appends to them.
                resetDomain()
                resetFlagServerFailCount()
                checkDomainIndex(domain, ipAddressCallback)

            }

            override fun isToUiThread(): Boolean {
                return false
            }

            override fun showConnectionFailedReLogin() {

                addFlagServerFailCount()

                // Once all three flag servers have failed, the count reaches 3 and this is false,
                // so the check runs on a domain holding only the default Way.
                if(isValidFlagServerSize()){
                    init(activity, ipAddressCallback)
                } else{
                    resetDomain()
                    resetFlagServerFailCount()
                    checkDomainIndex(createDefaultDomain(), ipAddressCallback)
                }
            }

            override fun showInvalidResponseDialog(
                errorCode: String?,
                errorMessage: String?,
                response: Any?
            ) {

                // Handled the same way as a connection failure: the next flag server is tried, or
                // the default domain once none are left.
                addFlagServerFailCount()

                if(isValidFlagServerSize()){
                    init(activity, ipAddressCallback)
                } else{
                    resetDomain()
                    resetFlagServerFailCount()
                    checkDomainIndex(createDefaultDomain(), ipAddressCallback)
                }
            }
        })



    }

    fun forDebug(ipAddressCallback: IpAddressCallback){

        // Skips the flag-server request and the list reset, and checks only the default Way on a
        // new thread.
        Thread{ checkDomainIndex(createDefaultDomain(), ipAddressCallback) }.start()

    }

    /**
     * Shared across the recursive passes of checkDomainIndex; holds the position in domain.ways
     * being probed.
     */
    private var domainIndex = -1
    /**
     * Last status code from a failed key server probe, passed to onFail once no Way is left; it
     * stays at its initial value if no probe has failed.
     */
    private var mStatusCode = ""

    // Starts at the saved way index and drops ways whose key server fails the check.
    internal fun checkDomainIndex(domain: Domain, ipAddressCallback: IpAddressCallback){

        domainIndex = loadDomainIndex()

        if(isValidDomainIndex()){

            if(isValidWay(domain.ways)){

                val way = domain.ways[domainIndex]

                // The key server is probed with a callback, and the result decides whether this
                // Way is adopted or discarded.
                ApiUtil.isValidHttpStatusCode(way.urls.domainKeyServer, object : IpAddressCallback(){
                    override fun onSuccess() {
                        setDomain(way.urls)
                        ipAddressCallback.onSuccess()
                    }

                    override fun onFail(statusCode: String) {
                        mStatusCode = statusCode
                        LogServerManager.saveFailLog("domainFail    " + GsonUtil.toJson(way))
                        // Clearing the saved index and removing the Way means the next pass cannot
                        // probe it again; with ways [A, B, default] and index 1, B is dropped and
                        // the list becomes [A, default].
                        removeDomainIndex()
                        domain.ways.removeAt(domainIndex)
                        checkDomainIndex(domain, ipAddressCallback)
                    }
                }
                )

            }else{
                // The saved index points past the end of the list, so it is discarded and the
                // search starts over.
                removeDomainIndex()
                checkDomainIndex(domain, ipAddressCallback)
            }


        }else{

            // A negative loaded index restarts the search at the first Way, and saving 0 sends the
            // next pass into the probing branch.
            domainIndex = 0

            if(isValidWay(domain.ways)){

                saveDomainIndex(domainIndex)
                checkDomainIndex(domain, ipAddressCallback)

            }else{
                // No Ways remain, so the caller is told of the failure with the last recorded
                // status code.
                ipAddressCallback.onFail(mStatusCode)
            }
        }

    }

    private fun isValidDomainIndex() = domainIndex >= 0

    /**
     * True only when the list is non-empty and domainIndex is less than its size.
     */
    private fun isValidWay(way: List<Way>): Boolean = way.isNotEmpty() && way.size > domainIndex

    private fun loadDomainIndex() : Int = SharedPreferencesManager.getInstance().getInt(SharedPreferencesManager.getInstance().KEY_DOMAIN_INDEX)

    private fun saveDomainIndex(index: Int) : Unit = SharedPreferencesManager.getInstance().putInt(SharedPreferencesManager.getInstance().KEY_DOMAIN_INDEX, index)

    internal fun removeDomainIndex() : Unit = SharedPreferencesManager.getInstance().remove(SharedPreferencesManager.getInstance().KEY_DOMAIN_INDEX)

    internal fun resetDomain(){
        urlLicenseServer.clear()
        urlKeyServer.clear()
        urlProxy.clear()
        urlCustomerService.clear()
        urlVersion.clear()
        urlAvatar.clear()
        urlLog.clear()
        urlDownload.clear()
        urlAppServer.clear()
        urlGoogleAnalytics.clear()
        urlOfficial.clear()
    }

    /**
     * Appends rather than replaces, so callers clear the lists with resetDomain first; the app
     * server and analytics URLs come from string resources, not from the Url.
     */
    internal fun setDomain(url : Url){
        urlLicenseServer.add(url.domainLicenseServer)
        urlKeyServer.add(url.domainKeyServer)
        urlProxy.add(CryptoUtil.getInstance().getProxyUrl(url))
        urlCustomerService.add(url.domainCustomerService)
        urlVersion.add(url.domainVersion)
        urlAvatar.add(url.domainAvatar)
        urlLog.add(url.domainLog)
        urlDownload.add(url.domainDownload)
        urlAppServer.add(ResourceUtil.getString(R.string.domain_api))
        urlGoogleAnalytics.add(ResourceUtil.getString(R.string.domain_google_analytics))
        urlOfficial.add(url.domainOfficial)
    }

    /**
     * Builds a Way named "default" entirely from string resources, so it exists without any
     * network response.
     */
    internal fun getDefaultWay(): Way {

        val licenseServer = ResourceUtil.getString(R.string.domain_license_server)
        val kayServer = ResourceUtil.getString(R.string.domain_key_server)
        val proxy = ResourceUtil.getString(R.string.domain_key_secure_proxy)
        val customerService = ResourceUtil.getString(R.string.domain_customer_service)
        val version = ResourceUtil.getString(R.string.domain_version)
        val avatar = ResourceUtil.getString(R.string.domain_avatar)
        val customProxy = ResourceUtil.getString(R.string.domain_custom_proxy)
        val log = ResourceUtil.getString(R.string.domain_log)
        val download = ResourceUtil.getString(R.string.domain_download)
        val official = ResourceUtil.getString(R.string.domain_official)

        val url  = Url(licenseServer, kayServer, proxy, customerService, version, avatar, customProxy, log, download, official)

        return Way("default", url)
    }

    internal fun createDefaultDomain():Domain{
        val domain = Domain(ArrayList())
        domain.ways.add(getDefaultWay())
        return domain
    }

    /**
     * With three built-in flag servers, this is true for counts 0 to 2, which keeps
     * defaultFlagServer[flagServerFailCount] within bounds in init.
     */
    internal fun isValidFlagServerSize() = defaultFlagServer.size > flagServerFailCount

    internal fun addFlagServerFailCount(){
        flagServerFailCount++
    }

    internal fun resetFlagServerFailCount(){
        flagServerFailCount = 0
    }

    private fun setFlagServerDomain(domain : String){
        urlFlagServer[0] = domain
    }


}
