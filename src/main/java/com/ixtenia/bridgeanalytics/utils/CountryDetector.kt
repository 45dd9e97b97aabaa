package com.ixtenia.bridgeanalytics.utils

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

// страна пользователя: по SIM-карте, затем по сети, затем по локали устройства;
// fallback, если ни один источник её не знает
fun getDetectedCountry(context: Context, fallback: String): String {
    val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
    // Empty strings count as unknown. The case is as each source gives it: lowercase from
    // telephony, uppercase from Locale.
    return listOf(
        telephony?.simCountryIso,
        telephony?.networkCountryIso,
        Locale.getDefault().country
    ).firstOrNull { !it.isNullOrEmpty() } ?: fallback
}
