package app.velnotia.dictation

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

import app.velnotia.core.Recorder

/**
 * Microphone choice for the recorder, including routing to a Bluetooth headset.
 */
object Mic {

    /** Pref value meaning "pick for me", the default. */
    const val AUTO = "auto"

    private fun am(ctx: Context) = ctx.getSystemService(AudioManager::class.java)

    /**
     * Connected inputs worth OFFERING, deduped per device by [key].
     */
    fun inputs(ctx: Context): List<AudioDeviceInfo> =
        am(ctx).getDevices(AudioManager.GET_DEVICES_INPUTS)
            .filter { it.type in CHOOSABLE }
            .distinctBy { key(it) }

    /** Stable identity for a physical device: its type and product name. */
    fun key(d: AudioDeviceInfo): String = "${d.type}:${d.productName}"

    /** True for Bluetooth SCO and BLE headset inputs. */
    fun isBluetooth(d: AudioDeviceInfo): Boolean =
        d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || d.type == TYPE_BLE_HEADSET

    /**
     * The device to record from.
     *
     * A named device resolves by its [key]. When it is gone this falls back to
     * the automatic pick; null means no preferred device.
     */
    fun preferred(ctx: Context): AudioDeviceInfo? {
        val port = inputs(ctx)
        val choice = Prefs.micChoice(ctx)
        // The pref stores a key(); if that device is not connected, fall through to the automatic
        // pick.
        if (choice != AUTO) port.firstOrNull { key(it) == choice }?.let { return it }
        // A Bluetooth headset first, then a wired or USB one, otherwise none.
        return port.firstOrNull(::isBluetooth)
            ?: port.firstOrNull { it.type in HEADSETS }
    }

    /**
     * Apply the choice to a recorder that has not started yet, routing
     * communication audio to Bluetooth when that is the chosen device.
     */
    fun prepare(ctx: Context, r: Recorder) {
        val d = preferred(ctx)
        r.preferredDevice = d
        if (d != null && isBluetooth(d)) route(ctx, d)
    }

    /**
     * Read and written from whichever thread prepares or releases a recorder.
     */
    @Volatile
    private var routed = false

    /**
     * Route communication audio to the Bluetooth headset so its microphone can be used.
     */
    private fun route(ctx: Context, d: AudioDeviceInfo) {
        val m = am(ctx)
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val target = m.availableCommunicationDevices
                    .firstOrNull { it.address == d.address && isBluetooth(it) }
                    // Fall back to any Bluetooth communication device.
                    ?: m.availableCommunicationDevices.firstOrNull(::isBluetooth)
                if (target != null) m.setCommunicationDevice(target)
            } else {
                @Suppress("DEPRECATION")
                m.startBluetoothSco()
                @Suppress("DEPRECATION")
                m.setBluetoothScoOn(true)
            }
            // Reached only if no routing call threw; release() does nothing while this is false.
            routed = true
        }
    }

    fun release(ctx: Context) {
        if (!routed) return
        // Cleared before the calls, so a release that throws is not tried again.
        routed = false
        val m = am(ctx)
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) m.clearCommunicationDevice()
            else {
                @Suppress("DEPRECATION")
                m.setBluetoothScoOn(false)
                @Suppress("DEPRECATION")
                m.stopBluetoothSco()
            }
        }
    }

    /** The name shown for a microphone. */
    fun label(ctx: Context, d: AudioDeviceInfo?): String = when {
        // A null device means no preferred device, which is labelled as the built-in microphone.
        d == null || d.type == AudioDeviceInfo.TYPE_BUILTIN_MIC -> ctx.getString(R.string.mic_builtin)
        isBluetooth(d) -> ctx.getString(R.string.mic_bluetooth, d.productName)
        d.type == AudioDeviceInfo.TYPE_WIRED_HEADSET -> ctx.getString(R.string.mic_wired)
        d.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
        d.type == AudioDeviceInfo.TYPE_USB_DEVICE -> ctx.getString(R.string.mic_usb, d.productName)
        else -> d.productName.toString()
    }

    /** Value of AudioDeviceInfo.TYPE_BLE_HEADSET. */
    private const val TYPE_BLE_HEADSET = 26

    private val HEADSETS = setOf(
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
    )

    /**
     * The built-in mic can be chosen by hand, but the automatic pick in preferred() never returns
     * it.
     */
    private val CHOOSABLE = HEADSETS + setOf(
        AudioDeviceInfo.TYPE_BUILTIN_MIC,
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        TYPE_BLE_HEADSET,
    )
}
