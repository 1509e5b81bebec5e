/*
 * Command-line harness that starts MainActivity under Robolectric and gives it this machine's disk
 * figures. It replays channel calls passed in through a system property and prints one line per
 * answer. main joins its arguments with NUL characters into that property and runs the class
 * through JUnit, so run reads them back in the same order.
 */
package com.meltanor.yhtqzs

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

/**
 * Example runner, not a test (the default test run skips it): launches MainActivity under
 * Robolectric, sends the channel calls given on the command line as the Dart side would, and prints
 * each answer. Arguments: channel method [json-arguments], repeated.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelRunner {
    @Test
    fun run() {
        val activity = launch().get()
        // The phone's storage is this machine's disk.
        val disk = activity.filesDir
        ShadowStatFs.registerStats(disk, blocks(disk.totalSpace), blocks(disk.freeSpace), blocks(disk.usableSpace))
        // Splitting on NUL undoes the join in main, and empty words are dropped.
        val words = System.getProperty(CALLS).orEmpty().split('\u0000').filter { it.isNotEmpty() }
        var index = 0
        while (index + 1 < words.size) {
            val (channel, method) = words[index] to words[index + 1]
            index += 2
            // A JSON argument is taken only when the next word starts with "{". For example, the
            // words ch m ch2 m2 {"a":1} become two calls, and only the second has arguments.
            val json = words.getOrNull(index)?.takeIf { it.startsWith("{") }?.let(::JSONObject)
            if (json != null) index++
            val arguments = json?.let { o -> o.keys().asSequence().associateWith { o.opt(it).takeIf { v -> v != JSONObject.NULL } } }
            val answer = activity.call(channel, method, arguments)
            idleMainLooper()
            val printed = when {
                // A call that nobody answered prints "no answer", even after the looper has been
                // idled.
                answer.count == 0 -> "no answer"
                answer.notImplemented -> "notImplemented"
                answer.errorCode != null -> "error ${answer.errorCode}: ${answer.errorMessage}"
                else -> JSONObject.wrap(answer.value).toString()
            }
            println("$channel $method -> $printed")
        }
    }

    /**
     * Converts bytes to whole StatFs blocks, rounding down. With 4096-byte blocks, 409600 bytes
     * give 100 blocks.
     */
    private fun blocks(bytes: Long) = (bytes / ShadowStatFs.BLOCK_SIZE).toInt()

    companion object {
        private const val CALLS = "channel.runner.calls"

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty(CALLS, args.joinToString("\u0000"))
            val failures = JUnitCore.runClasses(ChannelRunner::class.java).failures
            failures.forEach { println(it.trace) }
            // Robolectric's main-looper thread would keep the JVM alive.
            System.exit(if (failures.isEmpty()) 0 else 1)
        }
    }
}
