/*
 * Builds the desktop application's root content: one centered, floating, resizable window that
 * shows either the main app or an activation screen. A license manager and an app controller are
 * remembered once for the composition. The license status and an activation flag are Compose
 * state, so callbacks from either screen recompose the window and swap what it shows.
 */
package com.evvilor.tuantkb

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.evvilor.tuantkb.license.LicenseManager
import com.evvilor.tuantkb.ui.ActivationScreen
import com.evvilor.tuantkb.ui.TuanTkbApp

internal object ComposableSingletonsMainKt {
  /**
   * The ApplicationScope receiver provides exitApplication, which closes the program when the
   * window is closed. The activation flag starts true whenever the initial status denies access.
   */
  val appContent: @Composable ApplicationScope.() -> Unit = {
    val manager = remember { LicenseManager() }
    val controller = remember { AppController() }
    var licenseStatus by remember { mutableStateOf(manager.currentStatus()) }
    var activationVisible by remember { mutableStateOf(!licenseStatus.accessAllowed) }
    val initialSize = remember { calculateInitialWindowSize() }
    val windowState = rememberWindowState(
        size = DpSize(initialSize.width, initialSize.height),
        position = WindowPosition.Aligned(Alignment.Center),
        placement = WindowPlacement.Floating,
    )

    Window(
        onCloseRequest = ::exitApplication,
        state = windowState,
        title = "TuanTKB ${AppVersion.NAME} – Xếp thời khóa biểu",
        resizable = true,
    ) {
        // The main app is shown only with a valid license and while the activation screen is not requested.
        if (licenseStatus.accessAllowed && !activationVisible) {
            // The main app can reopen activation through onOpenActivation, even while the license
            // remains valid.
            TuanTkbApp(
                controller = controller,
                licenseStatus = licenseStatus,
                onOpenActivation = { activationVisible = true },
            )
        } else {
            ActivationScreen(
                manager = manager,
                initialStatus = licenseStatus,
                onActivated = { status ->
                    licenseStatus = status
                    if (status.accessAllowed) {
                        // The flag clears only when the returned status allows access. Otherwise
                        // the activation screen stays, showing the updated status.
                        activationVisible = false
                    }
                },
            )
        }
    }
  }
}
