// Stand-in for a Hisense VIDAA TV's remote service: its MQTT 3.1.1 broker on 127.0.0.107:36669.
package ar.com.obdefen.smarttv.android.stubs

import java.io.DataInputStream
import java.io.IOException
import java.net.BindException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * A minimal MQTT broker over plain TCP: checks the remote service's credentials on CONNECT and
 * prints each key and app launch published to the TV; answers SUBSCRIBE, PINGREQ and DISCONNECT.
 */
object HisenseStandIn {
    private var server: ServerSocket? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val s = try {
            ServerSocket(36669, 50, InetAddress.getByName("127.0.0.107"))
        } catch (e: BindException) {
            return
        }
        server = s
        thread(isDaemon = true) {
            while (true) s.accept().let { thread(isDaemon = true) { serve(it) } }
        }
    }

    private fun serve(socket: Socket) = try {
        socket.use {
            val input = DataInputStream(it.getInputStream())
            val out = it.getOutputStream()
            var client: String? = null
            while (true) {
                val type = input.readUnsignedByte()
                var length = 0
                var shift = 0
                do {
                    val b = input.readUnsignedByte()
                    length += (b and 127) shl shift
                    shift += 7
                } while (b > 127)
                val body = ByteArray(length).also(input::readFully)
                val data = DataInputStream(body.inputStream())
                if (client == null && type != 0x10) return@use
                when (type shr 4) {
                    1 -> {
                        data.readUTF()
                        data.readByte()
                        val flags = data.readUnsignedByte()
                        data.readShort()
                        val id = data.readUTF()
                        if (flags and 4 != 0) repeat(2) { data.skipBytes(data.readUnsignedShort()) }
                        val user = if (flags and 128 != 0) data.readUTF() else null
                        val password = if (flags and 64 != 0) data.readUTF() else null
                        val ok = user == "hisenseservice" && password == "multimqttservice"
                        out.write(byteArrayOf(0x20, 2, 0, if (ok) 0 else 4))
                        StandInTVs.say("Hisense", if (ok) "connect $id" else "connect refused")
                        if (!ok) return@use
                        client = id
                    }
                    3 -> {
                        val topic = data.readUTF()
                        if (type and 6 != 0) out.write(byteArrayOf(0x40, 2, data.readByte(), data.readByte()))
                        val payload = String(data.readBytes())
                        StandInTVs.say("Hisense", when (topic) {
                            "/remoteapp/tv/remote_service/$client\$normal/actions/sendkey" -> "key $payload"
                            "/remoteapp/tv/ui_service/$client\$normal/actions/launchapp" ->
                                "launch " + JSONObject(payload).getString("appId")
                            else -> "publish $topic $payload"
                        })
                    }
                    8 -> {
                        val id = data.readShort()
                        var n = 0
                        while (data.available() > 0) data.skipBytes(data.readUnsignedShort() + 1).also { n++ }
                        out.write(byteArrayOf(0x90.toByte(), (2 + n).toByte(), (id.toInt() shr 8).toByte(), id.toByte()) + ByteArray(n))
                    }
                    12 -> out.write(byteArrayOf(0xD0.toByte(), 0))
                    14 -> return@use
                }
            }
        }
    } catch (e: IOException) {
    }
}
