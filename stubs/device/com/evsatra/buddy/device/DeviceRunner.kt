package com.evsatra.buddy.device

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app on the [Device] and runs the steps file given by -Dsteps, one step a line (the
 * README lists them: what the user does in the app, such as `tap`, `type`, `pick`, `dialog`, and
 * what happens on the phone around it, such as `accessibility`, `notify`, `show`, `keyboard`,
 * `screen off`, `boot`, `later`, `hear`, `return`; blank lines and lines starting with # are
 * skipped), printing the screen after the launch and after each step, then writes a PNG of the
 * window to -Dshot (default target/screen.png). A program, not a test:
 *   mvn -q test -Dtest=DeviceRunner -Dsurefire.failIfNoSpecifiedTests=false -Dsteps=steps.txt
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = [Screen.Pixels::class])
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
