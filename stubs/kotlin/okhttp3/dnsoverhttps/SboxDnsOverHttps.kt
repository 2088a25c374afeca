// Stand-in for the maker's DNS-over-HTTPS module (okhttp3.dnsoverhttps.SboxDnsOverHttps), which can't be had here.
// It resolves through the given OkHttp client with the DoH JSON API (GET ?name=HOST&type=A, and AAAA with IPv6),
// caches answers in DnsRecordCodec.dohCacheMap and answers the hosts named in urlInfos ("host", "ip") without a query.
package okhttp3.dnsoverhttps

import com.synedor.common.cache.SboxObject
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

object DnsRecordCodec {
    val dohCacheMap = ConcurrentHashMap<String, List<InetAddress>>()
}

class SboxDnsOverHttps private constructor(
    private val client: OkHttpClient,
    private val url: HttpUrl,
    private val urlInfos: List<*>,
    private val includeIPv6: Boolean,
) : Dns {

    override fun lookup(hostname: String): List<InetAddress> {
        DnsRecordCodec.dohCacheMap[hostname]?.let { return it }
        val pinned = urlInfos.filterIsInstance<SboxObject>()
            .filter { it["host"].asString("") == hostname }
            .map { InetAddress.getByName(it["ip"].asString()) }
        val addresses = pinned.ifEmpty {
            query(hostname, 1) + if (includeIPv6) query(hostname, 28) else emptyList()
        }
        if (addresses.isEmpty()) throw UnknownHostException(hostname)
        DnsRecordCodec.dohCacheMap[hostname] = addresses
        return addresses
    }

    fun getIpAddress(host: String): String = lookup(host).first().hostAddress

    private fun query(hostname: String, type: Int): List<InetAddress> {
        val request = Request.Builder()
            .url(url.newBuilder().addQueryParameter("name", hostname).addQueryParameter("type", "$type").build())
            .header("Accept", "application/dns-json")
            .build()
        val body = client.newCall(request).execute().use { it.body?.string() ?: "" }
        val answers = Json.parseToJsonElement(body).jsonObject["Answer"]?.jsonArray ?: return emptyList()
        return answers.map { it.jsonObject }
            .filter { it["type"]?.jsonPrimitive?.int == type }
            .map { InetAddress.getByName(it["data"]!!.jsonPrimitive.content) }
    }

    class Builder {
        private var client: OkHttpClient? = null
        private var url: HttpUrl? = null
        private var urlInfos: List<*> = emptyList<Any>()
        private var includeIPv6 = true

        fun client(client: OkHttpClient) = apply { this.client = client }
        fun url(url: HttpUrl) = apply { this.url = url }
        fun urlInfos(urlInfos: List<*>) = apply { this.urlInfos = urlInfos }
        fun includeIPv6(includeIPv6: Boolean) = apply { this.includeIPv6 = includeIPv6 }

        fun build() = SboxDnsOverHttps(
            checkNotNull(client) { "client not set" },
            checkNotNull(url) { "url not set" },
            urlInfos,
            includeIPv6,
        )
    }
}
