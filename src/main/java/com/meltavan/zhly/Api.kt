/*
 * Endpoint addresses derived from BASE_URL, and helpers that build a parameter map and turn it
 * into JSON text.
 */
package com.meltavan.zhly

import org.json.JSONObject

/** The backend's base address, a setting: here it points at the stand-in server (stubs/standin) on this machine. */
var BASE_URL = "http://localhost:8085/"

/**
 * These are getters, not stored values, so a new BASE_URL, as the tests set, reaches every later
 * request.
 */
val LOGIN get() = BASE_URL + "login"
val ALL_PHOTO get() = BASE_URL + "allPhoto"
val UP_APP get() = BASE_URL + "upApp"
val LOCALE_LIST get() = BASE_URL + "localeList"
val LOCALE_ROOM_INFO get() = BASE_URL + "localeRoomInfo"
val MINE_INFO get() = BASE_URL + "mineInfo"
val CHECK_PEOPLE get() = BASE_URL + "checkPeople"
val ROOM_LIST get() = BASE_URL + "roomList"

object Param {
    val API_ROOMSHROFF_LOGIN_OUT get() = BASE_URL + "loginOut"
}

// face SDK activation
const val APP_ID = "YOUR_APP_ID"
const val SDK_KEY = "YOUR_SDK_KEY"

fun buildParam(): MutableMap<String, Any?> = LinkedHashMap()

/**
 * Returns the same map, so calls chain, as in buildParam().addData(key, value).
 */
fun addData(map: MutableMap<String, Any?>, key: String, value: Any?) = map.apply { put(key, value) }

/**
 * Renamed on the JVM, where it would otherwise share the signature of addData(map, key, value).
 */
@JvmName("addDataTo")
fun MutableMap<String, Any?>.addData(key: String, value: Any?) = addData(this, key, value)

fun toParamString(map: Map<String, Any?>): String = JSONObject(map).toString()

@JvmName("paramString")
fun Map<String, Any?>.toParamString() = toParamString(this)
