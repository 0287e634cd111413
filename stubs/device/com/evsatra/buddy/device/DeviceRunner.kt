package com.evsatra.buddy.device

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app on the [Device] and runs the steps file given by -Dsteps (one step a line:
 * `tap <text>` (`tap <text> #n` for the n-th), `type <hint or label> = <text>`, `pick <value>`,
 * `dialog <button>`, `wait <ms>`, `screen`, `shot <file.png>`, `app <package> <label>`, `grant overlay` or `grant <permission>`; blank lines and lines starting with # are skipped), printing the
 * screen after the launch and after each step, then writes a PNG of the window to -Dshot
 * (default target/screen.png). A program, not a test:
 *   mvn -q test -Dtest=DeviceRunner -Dsurefire.failIfNoSpecifiedTests=false -Dsteps=steps.txt
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class DeviceRunner {
    @Test
    fun run() {
        val device = Device().launch()
        device.printScreen()
        val steps = System.getProperty("steps").orEmpty()
        if (steps.isNotBlank()) File(steps).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach {
            println("\n> $it")
            device.run(it)
            device.printScreen()
        }
        device.shot(File(System.getProperty("shot").orEmpty().ifBlank { "target/screen.png" }))
    }
}
