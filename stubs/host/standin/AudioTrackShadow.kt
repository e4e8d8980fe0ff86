// The phone's audio output for AudioTracks, which Robolectric leaves out in part: its AudioTrack
// shadow takes no writes of short[] samples, so a static track never gets its data and pause()
// throws. This takes them, as the little-endian bytes that the shadow takes for any other write.
package standin

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder

@Implements(AudioTrack::class)
class AudioTrackShadow : ShadowAudioTrack() {

    @Implementation
    protected fun native_write_short(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, format: Int, isBlocking: Boolean): Int {
        val bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts)
        return native_write_byte(bytes.array(), 0, bytes.capacity(), format, isBlocking) / 2
    }
}
