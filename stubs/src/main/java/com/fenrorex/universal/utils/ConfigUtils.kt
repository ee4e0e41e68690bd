// Replacement for the maker's universal library: the service keys that the host app configures.
// A host app fills a slot by storing JSON such as {"ocr":{"appid":"...","key":"..."}} in its
// SharedPreferences file "fenrorex_config" under the name "key_<slot>".
package com.fenrorex.universal.utils

import android.content.Context
import com.alibaba.fastjson.JSON

class ServiceKey {
    var ocr: OCRKey? = null
}

class OCRKey {
    var appid: String? = null
    var key: String? = null
}

object ConfigUtils {
    /** The key configured for this slot, or null when none is. */
    fun getKey(context: Context, slot: Int): ServiceKey? {
        val json = context.getSharedPreferences("fenrorex_config", Context.MODE_PRIVATE).getString("key_$slot", null)
        return if (json == null) null else JSON.parseObject(json, ServiceKey::class.java)
    }
}
