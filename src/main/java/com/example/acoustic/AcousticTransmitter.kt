package com.example.acoustic

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * AcousticTransmitter — Handles generating, formatting, saving, and playing out
 * Sound Codes (PCM audio samples) over speakers/headphones.
 */
class AcousticTransmitter(private val context: Context) {
    private val sampleRate = 16000
    private var audioTrack: AudioTrack? = null
    private var playbackJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // Flow of transmission state
    private val _isTransmitting = MutableStateFlow(false)
    val isTransmitting: StateFlow<Boolean> = _isTransmitting.asStateFlow()

    private val _transmissionProgress = MutableStateFlow(0f)
    val transmissionProgress: StateFlow<Float> = _transmissionProgress.asStateFlow()

    /**
     * Transmit text as a Sound Code over the audio channel.
     */
    fun transmitSoundCode(
        text: String, 
        mode: AcousticModulationMode = AcousticModulationMode.TACTICAL_FSK,
        onComplete: () -> Unit = {}
    ) {
        // Cancels any earlier job and frees its track first, so only one playback runs on the
        // shared audioTrack field at a time.
        stopTransmission()
        
        // 1. Generate PCM samples
        val samples = AcousticCodec.encodeTextToPcm(text, mode, sampleRate)
        // Empty output starts no job, and the state that stopTransmission just reset stays idle.
        if (samples.isEmpty()) return

        _isTransmitting.value = true
        _transmissionProgress.value = 0f

        // 2. Play through speakers. ATOMIC: a job stopped before it starts still runs its finally.
        playbackJob = scope.launch(start = CoroutineStart.ATOMIC) {
            try {
                val minBufferSize = AudioTrack.getMinBufferSize(
                    sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )
                
                // Buffer is the larger of the reported minimum bytes and 4000, doubled. A minimum
                // of 1280 gives 8000 bytes, which is 4000 16-bit samples or 250 ms at 16 kHz. A
                // negative error code from getMinBufferSize also falls back to 4000.
                val streamAudioTrack = AudioTrack.Builder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
                    )
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(minBufferSize.coerceAtLeast(sampleRate / 4) * 2)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()

                // Kept in the field so stopTransmission can stop this track from outside the
                // coroutine.
                audioTrack = streamAudioTrack
                streamAudioTrack.play()

                // Stream in chunks for progress tracking
                var writtenSamples = 0
                val chunkSize = 1024
                // 1024 samples is 64 ms at 16 kHz. Cancellation is checked between chunks, not
                // during a write.
                while (writtenSamples < samples.size && isActive) {
                    val count = minOf(chunkSize, samples.size - writtenSamples)
                    streamAudioTrack.write(samples, writtenSamples, count)
                    writtenSamples += count
                    // With 3000 samples, progress reads about 0.34, then 0.68, then 1.0.
                    _transmissionProgress.value = writtenSamples.toFloat() / samples.size
                    yield() // allow cancellation checks
                }

                // Wait for the final block to finish playing
                delay(150) // brief guard delay to ensure audio buffer has drained
                
            } catch (e: Exception) {
                // Playback errors are ignored
            } finally {
                // Runs after normal completion, after errors and after cancellation.
                // A stopped job was cleaned up by stopTransmission; the field may hold the next track.
                if (isActive) {
                    stopAudioTrack()
                    _isTransmitting.value = false
                    _transmissionProgress.value = 0f
                }
                withContext(NonCancellable + Dispatchers.Main) {
                    onComplete()
                }
            }
        }
    }

    /**
     * Cancels current transmission.
     */
    fun stopTransmission() {
        _isTransmitting.value = false
        _transmissionProgress.value = 0f
        playbackJob?.cancel()
        playbackJob = null
        stopAudioTrack()
    }

    /**
     * stop() is called only while playing. release() still runs on a stopped track, and the field
     * is cleared even if release throws.
     */
    private fun stopAudioTrack() {
        try {
            audioTrack?.apply {
                if (playState == AudioTrack.PLAYSTATE_PLAYING) {
                    stop()
                }
                release()
            }
        } catch (e: Exception) {
            // Ignore
        } finally {
            audioTrack = null
        }
    }

    /**
     * Generates an actual .wav file from text and returns it in the app's cache directory.
     */
    fun generateWavFile(
        text: String, 
        mode: AcousticModulationMode = AcousticModulationMode.TACTICAL_FSK
    ): File? {
        val samples = AcousticCodec.encodeTextToPcm(text, mode, sampleRate)
        if (samples.isEmpty()) return null

        // A millisecond timestamp keeps file names distinct. Files are not deleted here.
        val fileName = "sound_code_${System.currentTimeMillis()}.wav"
        val outFile = File(context.cacheDir, fileName)
        AcousticCodec.writePcmToWav(samples, outFile, sampleRate)
        return outFile
    }

    /**
     * Creates a ShareIntent to send the generated WAV file.
     */
    fun createShareIntent(text: String, mode: AcousticModulationMode = AcousticModulationMode.TACTICAL_FSK): Intent? {
        val wavFile = generateWavFile(text, mode) ?: return null
        
        // The authority must match a FileProvider declared for this package, and its paths must
        // cover the cache directory, or getUriForFile throws.
        val contentUri: Uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            wavFile
        )

        return Intent().apply {
            action = Intent.ACTION_SEND
            type = "audio/wav"
            putExtra(Intent.EXTRA_STREAM, contentUri)
            putExtra(Intent.EXTRA_SUBJECT, "Sound Code Message: ${text.take(30)}")
            putExtra(
                Intent.EXTRA_TEXT, 
                "Acoustic Sound Code Transmission (${mode.title}):\n\"$text\"\n\n" +
                "Play this audio file to decode via Ultimate Survival Tools!"
            )
            // Lets the receiving app read the content URI without storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /**
     * The scope cannot be restarted, so this instance must not be used for playback afterwards.
     */
    fun release() {
        stopTransmission()
        scope.cancel()
    }
}
