package com.pridavo.lormerex.core.boardcast

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * In-process broadcast to running engines: each registered receiver gets the event name, the
 * arguments and a serializer that turns them into JSON texts.
 */
object Broadcast {

    interface BroadcastReceiver {
        /** Returns whether the event was taken. */
        fun onBroadcast(eventName: String, args: Array<Any?>, serializer: BroadcastSerializer): Boolean
    }

    fun interface BroadcastSerializer {
        fun serialize(args: Array<Any?>): Array<String>
    }

    /** Each argument as JSON: maps, collections, arrays, numbers, booleans, strings, null. */
    @JvmField
    val JSON_SERIALIZER = BroadcastSerializer { args ->
        Array(args.size) { i ->
            when (val json = JSONObject.wrap(args[i])) {
                null, JSONObject.NULL -> "null"
                is JSONObject, is JSONArray, is Boolean -> json.toString()
                is Number -> JSONObject.numberToString(json)
                else -> JSONObject.quote(json.toString())
            }
        }
    }

    private val receivers = CopyOnWriteArrayList<BroadcastReceiver>()

    @JvmStatic
    fun registerListener(receiver: BroadcastReceiver) {
        receivers.addIfAbsent(receiver)
    }

    @JvmStatic
    fun unregisterListener(receiver: BroadcastReceiver) {
        receivers.remove(receiver)
    }

    /** Sends the event to every receiver; returns how many took it. */
    @JvmStatic
    fun send(eventName: String, vararg args: Any?): Int = broadcast(eventName, arrayOf(*args), JSON_SERIALIZER)

    @JvmStatic
    fun broadcast(eventName: String, args: Array<Any?>, serializer: BroadcastSerializer): Int =
        receivers.count { it.onBroadcast(eventName, args, serializer) }
}
