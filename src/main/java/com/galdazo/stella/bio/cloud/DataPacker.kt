/*
 * Collects little-endian float or int samples in one byte buffer and cuts it into numbered
 * DataPack chunks. Callers add samples, then call flush, which returns a pack once at least 20000
 * bytes are buffered, or when forced.
 */
package com.galdazo.stella.bio.cloud

import java.nio.ByteBuffer
import java.nio.ByteOrder

class DataPacker(val name: String, val channel: Int, val format: String, val samplingRate: Int) {
    private val capacity = 20000
    /**
     * The 100 spare bytes let writes pass capacity before flush runs; writing past the buffer's
     * end throws BufferOverflowException.
     */
    private var buffer = ByteBuffer.allocate(capacity + 100).order(ByteOrder.LITTLE_ENDIAN)
    var id: String? = null
    var seq = 0

    fun addData(value: Float) {
        synchronized(buffer) {
            buffer.putFloat(value)
        }
    }

    fun addData(value: Int) {
        synchronized(buffer) {
            buffer.putInt(value)
        }
    }

    fun flush(force: Boolean): DataPack? {
        synchronized(buffer) {
            var pack: DataPack? = null
            // A forced flush of an empty buffer still returns a pack with zero-length data and
            // advances seq.
            if (buffer.position() >= capacity || force) {
                val data = ByteArray(buffer.position())
                // rewind keeps the limit, so get copies exactly the written bytes.
                buffer.rewind()
                buffer.get(data)
                buffer.clear()
                pack = DataPack(name = name, channel = channel, format = format, seq = seq, samplingRate = samplingRate, data = data)
                seq++
            }
            return pack
        }
    }
}
