package com.calravel

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.calravel.feature.main.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part of the start command: launches MainActivity under Robolectric as a fresh install,
 * prints what the screen shows (its semantics tree) and saves a PNG of it to target/screen.png.
 * As a test it checks that a fresh install opens on the role choice.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
class StartAppTest {
    /**
     * NATIVE graphics and the fixed w360dp-h720dp size give the drawn PNG real pixels and a known
     * size.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun freshInstallShowsRoleChoice() {
        // Lets composition settle before the tree is printed and drawn.
        rule.waitForIdle()
        println(rule.onRoot(useUnmergedTree = true).printToString())
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // PNG is lossless, so the quality 100 is ignored. The path is relative to the working
        // directory.
        File("target/screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Checked after the PNG is written, so the picture exists even when these fail.
        rule.onNodeWithText(rule.activity.getString(R.string.role_child)).assertExists()
        rule.onNodeWithText(rule.activity.getString(R.string.role_parent)).assertExists()
    }
}
