package shared.app.core.features.downloads

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DownloadApi {

    /** An absolute url is fetched as given; the body is streamed, not held in memory. */
    @Streaming
    @GET
    fun get(@Url url: String): Call<ResponseBody>
}
