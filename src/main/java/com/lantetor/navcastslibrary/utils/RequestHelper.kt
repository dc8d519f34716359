/*
 * Fetches a URL over HTTP and parses the whole response body as one JSON object. It returns null
 * when the connection, the read or the JSON parsing throws an IOException or JSONException.
 */
package com.lantetor.navcastslibrary.utils

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

class RequestHelper {
    companion object {
        fun getJsonFromURL(urlString: String): JSONObject? {
            try {
                val url = URL(urlString)
                val con = url.openConnection() as HttpURLConnection
                con.connect()
                val stream = con.inputStream

                // read the output from the server.
                val reader = BufferedReader(InputStreamReader(stream))
                val builder = StringBuilder()

                // Each line is joined back with a newline, so the body is rebuilt in full before
                // it is parsed. An empty body reaches the JSONObject constructor as an empty
                // string.
                var line = reader.readLine()
                while (line != null) {
                    builder.append(line).append("\n")
                    line = reader.readLine()
                }
                reader.close()
                con.disconnect()
                return JSONObject(builder.toString())
            } catch (e: IOException) {
                return null
            } catch (e: JSONException) {
                return null
            }
        }
    }
}
