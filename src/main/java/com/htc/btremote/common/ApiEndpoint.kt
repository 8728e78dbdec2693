package com.htc.btremote.common

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * Shared server endpoint resolver.
 *
 * Region → host:
 *   • CN (MCC ∈ {460, 461, 455}) → [HOST_CN], when it is set
 *   • else                       → remote-service.example
 *
 * Each service prefix (proxy./relay.) prepends a dot.
 * Set [HOST_CN] to route China-region devices to a separate host.
 */
object ApiEndpoint {
    /** CN host; null means every region uses the global host. */
    private val HOST_CN: String? = null
    /** Default international host. */
    private val HOST_GLOBAL = "remote-service.example"

    /** MCC (Mobile Country Code) values that indicate China-region SIM. */
    private val CN_MCC = setOf(
        "460", // mainland China
        "461",
        "455"  // Macau
    )

    /**
     * Best-effort region detection using the SIM MCC, then the network MCC,
     * falling back to the device locale country code (Locale.getDefault().country).
     *
     * The telephony lookup runs under `runCatching` so the function never throws.
     */
    fun isChinaRegion(context: Context): Boolean {
        // 1) Try SIM MCC, then network MCC.
        runCatching {
            // A missing telephony service makes tm null, so both MCC reads are null and the locale
            // fallback decides.
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val simMcc = tm?.simOperator?.take(3)
            // take(3) keeps the MCC at the start of the operator string, e.g. "46000" gives "460".
            // Any non-blank SIM MCC settles the answer, even a non-CN one, so the network MCC is
            // read only when the SIM gives none.
            if (!simMcc.isNullOrBlank()) return CN_MCC.contains(simMcc)
            val networkMcc = tm?.networkOperator?.take(3)
            if (!networkMcc.isNullOrBlank()) return CN_MCC.contains(networkMcc)
        }
        // 2) Fallback: device locale country. Catches phones without SIM (e.g., wifi-only).
        val country = Locale.getDefault().country.uppercase()
        // This is also reached when the telephony lookup throws.
        return country == "CN"
    }

    /** Bare host, e.g. `remote-service.example`. */
    fun host(context: Context): String = when {
        // While HOST_CN is null, the region check never runs and every device gets HOST_GLOBAL.
        HOST_CN != null && isChinaRegion(context) -> HOST_CN
        else -> HOST_GLOBAL
    }

    /**
     * Full proxy base URL, e.g. `https://proxy.remote-service.example`. The JVM system property
     * [PROXY_BASE_PROPERTY], when set, replaces it (the local stand-in server).
     */
    fun proxyBase(context: Context): String =
        System.getProperty(PROXY_BASE_PROPERTY) ?: "https://proxy.${host(context)}"

    const val PROXY_BASE_PROPERTY = "btremote.proxyBase"

    /** Full relay WebSocket URL, e.g. `wss://relay.remote-service.example/ws/device`. */
    fun relayWs(context: Context): String = "wss://relay.${host(context)}/ws/device"

    /** Full relay HTTPS base, e.g. `https://relay.remote-service.example`. */
    fun relayBase(context: Context): String = "https://relay.${host(context)}"

    /** FAQ Chat endpoint, e.g. `https://proxy.remote-service.example/api/faq-chat`. */
    fun faqChat(context: Context): String = "${proxyBase(context)}/api/faq-chat"

    /** FAQ feedback endpoint, e.g. `https://proxy.remote-service.example/api/faq-feedback`. */
    fun faqFeedback(context: Context): String = "${proxyBase(context)}/api/faq-feedback"
}
