/*
 * Reports which of a fixed list of sensor kinds the device has and streams their readings to Dart
 * over an event channel. attach installs a stream handler. When Dart starts listening, the handler
 * keeps the sink and registers the one shared listener object for every sensor present. The
 * listener maps each event's sensor type back to its name before sending it. pause unregisters
 * that listener from all sensors at once, and detach also drops the sink and the handler.
 */
package app.diagnostics

import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

/**
 * Sensor capabilities, and live readings on the sensor event channel while the Dart side listens.
 * The SensorManager is looked up on use: this is built before the activity has a context.
 */
class SensorInfoProvider(private val activity: Activity) {
    private var channel: EventChannel? = null
    private var events: EventChannel.EventSink? = null

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Searches the map's values for the event's type; an event from a type outside the
            // list is dropped.
            val name = sensorTypes.entries.firstOrNull { it.value == event.sensor.type }?.key ?: return
            // Float readings are widened to doubles, so 9.5f reaches Dart as 9.5. Nothing is sent
            // while the sink is null.
            events?.success(mapOf("sensor" to name, "values" to event.values.map { it.toDouble() }))
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
    }

    private fun sensorManager(): SensorManager? = activity.getSystemService(SensorManager::class.java)

    /** Whether the device has each sensor kind that the diagnostics screen tests. */
    fun getSensorCapabilities(): Map<String, Boolean> {
        val manager = sensorManager()
        // Without a SensorManager every kind reports false; the keys keep the declaration order of
        // sensorTypes.
        return sensorTypes.mapValues { (_, type) -> manager?.getDefaultSensor(type) != null }
    }

    fun attach(messenger: BinaryMessenger) {
        channel = EventChannel(messenger, "com.meltanor.yhtqzs/sensor_diagnostics").also {
            it.setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    // The sink is kept even when no SensorManager is found; no readings follow in
                    // that case.
                    this@SensorInfoProvider.events = events
                    val manager = sensorManager() ?: return
                    sensorTypes.values.mapNotNull(manager::getDefaultSensor).forEach { sensor ->
                        manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_UI)
                    }
                }

                override fun onCancel(arguments: Any?) {
                    pause()
                    events = null
                }
            })
        }
    }

    /** Stops the readings while the activity is off screen; the channel stays attached. */
    fun pause() {
        sensorManager()?.unregisterListener(listener)
    }

    fun detach() {
        pause()
        events = null
        // With the handler removed, a later listen on this channel finds nothing to handle it.
        channel?.setStreamHandler(null)
        channel = null
    }

    private companion object {
        /**
         * The names are the keys Dart sees in both the capabilities map and the readings; a linked
         * map keeps their order fixed.
         */
        val sensorTypes = linkedMapOf(
            "accelerometer" to Sensor.TYPE_ACCELEROMETER,
            "gyroscope" to Sensor.TYPE_GYROSCOPE,
            "magnetometer" to Sensor.TYPE_MAGNETIC_FIELD,
            "light" to Sensor.TYPE_LIGHT,
            "proximity" to Sensor.TYPE_PROXIMITY,
            "pressure" to Sensor.TYPE_PRESSURE,
            "gravity" to Sensor.TYPE_GRAVITY,
            "rotationVector" to Sensor.TYPE_ROTATION_VECTOR,
            "stepCounter" to Sensor.TYPE_STEP_COUNTER,
        )
    }
}
