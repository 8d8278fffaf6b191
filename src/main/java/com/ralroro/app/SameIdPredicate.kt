/*
 * Matches JSON objects whose "id" string equals the given item's id; getString throws when either
 * object lacks it.
 */
package com.ralroro.app

import org.json.JSONObject

class SameIdPredicate(
    private val item: JSONObject
) : (JSONObject) -> Boolean {
    override fun invoke(candidate: JSONObject): Boolean =
        candidate.getString("id") == item.getString("id")
}
