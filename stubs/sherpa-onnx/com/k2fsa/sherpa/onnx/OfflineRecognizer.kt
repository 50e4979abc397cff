/*
 * Stand-in for sherpa-onnx's Kotlin API (com.k2fsa.sherpa.onnx), with only the classes and
 * members that Transcriber calls. No registry serves sherpa-onnx, and no model could run here
 * without its weights, so this is a plain stand-in for the recognizer, not speech recognition:
 * it fails as the engine does when a model file named in its config is missing, and its decode
 * names each stretch of sound between pauses by its length ("0.6s 1.2s").
 */
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.sqrt

data class FeatureConfig(var sampleRate: Int = 16000, var featureDim: Int = 80)

data class OfflineTransducerModelConfig(var encoder: String = "", var decoder: String = "", var joiner: String = "")

data class OfflineModelConfig(
    var transducer: OfflineTransducerModelConfig = OfflineTransducerModelConfig(),
    var tokens: String = "",
    var modelType: String = "",
    var numThreads: Int = 1,
)

data class OfflineRecognizerConfig(
    var featConfig: FeatureConfig = FeatureConfig(),
    var modelConfig: OfflineModelConfig = OfflineModelConfig(),
    var decodingMethod: String = "greedy_search",
)

class OfflineRecognizerResult(val text: String)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var text = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() {}
}

class OfflineRecognizer(val config: OfflineRecognizerConfig) {
    init {
        val t = config.modelConfig.transducer
        for (path in listOf(t.encoder, t.decoder, t.joiner, config.modelConfig.tokens)) {
            require(File(path).isFile) { "$path does not exist" }
        }
    }

    fun createStream(): OfflineStream = OfflineStream()

    /** One word per stretch of sound (10 ms frames above the floor) that a pause of 0.3 s or more ends. */
    fun decode(stream: OfflineStream) {
        val frame = stream.sampleRate / 100
        val words = ArrayList<String>()
        var sound = 0
        var quiet = 0
        fun end() {
            if (sound >= 10) words += "%.1fs".format(java.util.Locale.ROOT, sound / 100f)
            sound = 0
        }
        for (i in 0 until stream.samples.size / frame) {
            var sum = 0.0
            for (j in i * frame until (i + 1) * frame) sum += stream.samples[j].toDouble() * stream.samples[j]
            if (sqrt(sum / frame) > 0.02) {
                sound += quiet + 1 // a short gap belongs to the stretch
                quiet = 0
            } else if (sound > 0 && ++quiet >= 30) { end(); quiet = 0 }
        }
        end()
        stream.text = words.joinToString(" ")
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(stream.text)

    fun release() {}
}
