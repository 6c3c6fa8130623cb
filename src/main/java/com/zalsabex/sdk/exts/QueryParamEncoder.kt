/*
 * Acts as a function that turns one map entry into key=value, URL-encoding both sides in the given
 * charset; for example, "a b" and "x&y" give "a+b=x%26y".
 */
package com.zalsabex.sdk.exts

import java.net.URLEncoder

internal class QueryParamEncoder(private val charset: String) : (Map.Entry<String, String>) -> CharSequence {

    override fun invoke(entry: Map.Entry<String, String>): CharSequence {
        return String.format(
            "%s=%s",
            URLEncoder.encode(entry.key, charset),
            URLEncoder.encode(entry.value, charset)
        )
    }


}
