/*
 * Holds one titled group of podcast search results and fills it once from the network in the
 * background. startSearch hands the stored search value to SearchTask on the shared AsyncTask
 * thread pool. doInBackground turns that value into a request URL, reads the whole response and
 * parses it with PodcastSearchResult.getPodcastsFromJson. onPostExecute then runs on the main
 * thread, stores a non-null result list and calls the listener whether the fetch succeeded or not.
 */
package com.lantetor.navcastslibrary.model

import android.content.Context
import android.net.ConnectivityManager
import android.os.AsyncTask
import com.lantetor.navcastslibrary.App
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.RejectedExecutionException
import net.vrallev.android.cat.Cat

class DiscoverGroup(val id: String, val title: String, searchUrl: String) {
    private val searchUrl: String
    var searchResults: ArrayList<PodcastSearchResult?> = ArrayList<PodcastSearchResult?>()

    init {
        this.searchUrl = searchUrl
    }

    /**
     * Does nothing once results exist, so repeated calls reuse the loaded list. If the executor
     * rejects the task, the search is dropped and the listener is never called.
     */
    fun startSearch(onResultsLoaded: OnResultsLoaded) {
        if (searchResults.size <= 0) {
            try {
                SearchTask(this, onResultsLoaded).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    searchUrl
                )
            } catch (e: RejectedExecutionException) {
                // The executor rejected the task, scrap this search
            }
        }
    }

    /**
     * Because onLoaded has an empty default body, an implementation may leave it out and be
     * notified of nothing.
     */
    interface OnResultsLoaded {
        fun onLoaded(discoverGroup: DiscoverGroup) {}
    }

    private class SearchTask : AsyncTask<String?, Void?, ArrayList<PodcastSearchResult?>?> {
        val discoverGroup : DiscoverGroup
        val onResultsLoaded : OnResultsLoaded

        constructor(discoverGroup: DiscoverGroup, onResultsLoaded: OnResultsLoaded) {
            this.discoverGroup = discoverGroup
            this.onResultsLoaded = onResultsLoaded
        }

        /**
         * Returns null when there is no active network, or when an IO, out-of-memory or
         * array-index error is caught. The finally block disconnects and closes the reader on
         * every path after the request starts.
         */
        override fun doInBackground(vararg strings: String?): ArrayList<PodcastSearchResult?>? {
            var urlConnection: HttpURLConnection? = null
            var reader: BufferedReader? = null
            val cm =
                App.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // A null activeNetworkInfo skips the request entirely, so the result is null and
            // onPostExecute leaves the list untouched.
            val activeNetwork = cm.activeNetworkInfo
            if (activeNetwork != null) {
                try {
                    val buffer: StringBuilder
                    val locale = Locale.getDefault()
                    Cat.d("Locale " + locale.getLanguage())
                    val feedJson: Boolean
                    val query: String
                    // A value containing "https" is used as a full chart URL, with each "!" replaced
                    // by the device's country code (for example "US"), and its response is read as
                    // a chart feed. Any other value becomes the term of an iTunes podcast search
                    // for that country.
                    if (strings[0]!!.contains("https")) {
                        feedJson = true
                        query = strings[0]!!.replace("!", Locale.getDefault().country)
                    } else {
                        feedJson = false
                        query = "https://itunes.apple.com/search?term=" + strings[0] + "&media=podcast&country=" + Locale.getDefault().country
                    }
                    Cat.d("Running search with string $query")
                    val url = URL(query)

                    // Open the connection
                    urlConnection = url.openConnection() as HttpURLConnection
                    urlConnection.connect()

                    // Read the input stream into a String
                    val inputStream = urlConnection.inputStream
                    buffer = StringBuilder()
                    reader = BufferedReader(InputStreamReader(inputStream))
                    var line: String?
                    line = reader.readLine()
                    // readLine strips line endings, so each line gets a "\n" appended to keep the
                    // JSON text line-separated as received.
                    while (line != null) {
                        buffer.append(line)
                        buffer.append("\n")
                        line = reader.readLine()
                    }
                    val jsonStr = buffer.toString()
                    // feedJson tells the parser which response shape to expect: a chart feed when
                    // true, search results when false.
                    return PodcastSearchResult.getPodcastsFromJson(jsonStr, feedJson)
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (outOfMemoryError: OutOfMemoryError) {
                    outOfMemoryError.printStackTrace()
                } catch (arrayIndexError: ArrayIndexOutOfBoundsException) {
                    arrayIndexError.printStackTrace()
                } finally {
                    urlConnection?.disconnect()
                    if (reader != null) {
                        try {
                            reader.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            return null
        }

        override fun onPostExecute(podcastSearchResults: ArrayList<PodcastSearchResult?>?) {
            super.onPostExecute(podcastSearchResults)

            // A failed fetch keeps the previous list. Because startSearch only runs while the list
            // is empty, the next call tries again.
            if (podcastSearchResults != null) {
                discoverGroup.searchResults = podcastSearchResults
            }

            onResultsLoaded.onLoaded(discoverGroup)
        }
    }
}
