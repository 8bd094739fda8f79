/*
 * Renders a desktop Compose activation screen for a LicenseManager, covering the machine code, a
 * pasted key, a key file and the trial. The screen keeps three pieces of remembered state: the
 * typed key, the latest LicenseStatus and whether the copy button was pressed. Each action calls
 * the manager, stores the returned LicenseStatus in that state and hands it to onActivated once it
 * grants access. Key and file activation are gated on status.activated, while the trial path is
 * gated on status.accessAllowed. Every status change recomposes the trial button label and the
 * bottom message line.
 */
package com.evvilor.tuantkb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvilor.tuantkb.AppVersion
import com.evvilor.tuantkb.license.LicenseManager
import com.evvilor.tuantkb.license.LicenseMode
import com.evvilor.tuantkb.license.LicenseStatus
import com.evvilor.tuantkb.ui.theme.TuanTheme
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/**
 * initialStatus only seeds the status state on first composition, because remember has no keys.
 * Later changes to the argument are not picked up while this composable stays in the composition.
 */
@Composable
fun ActivationScreen(
    manager: LicenseManager,
    initialStatus: LicenseStatus,
    onActivated: (LicenseStatus) -> Unit
) {
    TuanTheme {
        // keyText is sent to manager.activate exactly as typed, with no trimming or normalising
        // here.
        var keyText by remember { mutableStateOf("") }
        // Holds whichever LicenseStatus the last action returned, so failures stay on screen
        // through status.message.
        var status by remember { mutableStateOf(initialStatus) }
        // Nothing here sets copied back to false, so after the first click the button keeps its
        // copied label for as long as the state lives.
        var copied by remember { mutableStateOf(false) }

        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Fixed 650 dp width, centred by the enclosing Box, regardless of window size.
                Card(
                    modifier = Modifier.width(650.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    elevation = CardDefaults.cardElevation(4.dp),
                    shape = RoundedCornerShape(18.dp)
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 36.dp, vertical = 30.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            modifier = Modifier
                                .size(62.dp)
                                .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(16.dp)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("▦", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                        }
                        Spacer(Modifier.height(14.dp))
                        Text("Kích hoạt TuanTKB", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                        Text(
                            "Phiên bản ${AppVersion.NAME} • Mỗi key sử dụng trên một máy",
                            color = MaterialTheme.colorScheme.secondary,
                            style = MaterialTheme.typography.bodyMedium
                        )

                        Spacer(Modifier.height(24.dp))

                        // The label shows manager.machineIdentity.source in upper case next to the
                        // heading, so the user can see where the machine code came from.
                        Text("MÃ MÁY (${manager.machineIdentity.source.uppercase()})", Modifier.fillMaxWidth(), style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                        // The card takes weight(1f), so the copy button keeps its natural width
                        // and the code fills the rest of the row.
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Card(
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(9.dp),
                                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.07f))
                            ) {
                                Text(
                                    text = manager.machineCode,
                                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 13.dp),
                                    fontWeight = FontWeight.Bold,
                                    color = MaterialTheme.colorScheme.primary
                                )
                            }
                            // StringSelection is passed with a null owner, so no lost-ownership
                            // callback is registered.
                            OutlinedButton(
                                onClick = {
                                    // Clipboard failures are ignored; the button still reports the copy
                                    runCatching { Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(manager.machineCode), null) }
                                    copied = true
                                }
                            ) { Text(if (copied) "Đã sao chép" else "Sao chép") }
                        }
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "Gửi mã máy này cho ExampleSoft. Sau khi thanh toán, anh/chị sẽ nhận file key qua email.",
                            Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.secondary,
                            style = MaterialTheme.typography.bodySmall
                        )

                        Spacer(Modifier.height(18.dp))
                        val fieldShape = RoundedCornerShape(10.dp)
                        // The field grows from two to four visible lines.
                        OutlinedTextField(
                            value = keyText,
                            onValueChange = { keyText = it },
                            modifier = Modifier.fillMaxWidth(),
                            shape = fieldShape,
                            label = { Text("Activation key") },
                            placeholder = { Text("Dán mã key anh/chị nhận qua email...") },
                            maxLines = 4,
                            minLines = 2
                        )

                        Spacer(Modifier.height(12.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            // When chooseLicenseFile returns null, the let block is skipped and
                            // status stays as it was.
                            OutlinedButton(
                                onClick = {
                                    chooseLicenseFile()?.let {
                                        // The imported result replaces status even when it is not
                                        // activated, so the import's message is shown below.
                                        status = manager.importLicense(it)
                                        if (status.activated) onActivated(status)
                                    }
                                },
                                modifier = Modifier.weight(1f)
                            ) { Text("Chọn file key") }
                            // The button is enabled only while keyText is not blank, so an empty
                            // or whitespace-only key never reaches manager.activate.
                            Button(
                                onClick = {
                                    status = manager.activate(keyText)
                                    if (status.activated) onActivated(status)
                                },
                                modifier = Modifier.weight(1f),
                                enabled = keyText.isNotBlank()
                            ) { Text("Kích hoạt") }
                        }

                        Spacer(Modifier.height(10.dp))
                        // In TRIAL mode the current status is reused and startTrial is not called
                        // again. In every other mode, including an activated one, startTrial runs.
                        // onActivated fires on accessAllowed, not activated, unlike the two key
                        // buttons.
                        OutlinedButton(
                            onClick = {
                                status = if (status.mode == LicenseMode.TRIAL) status else manager.startTrial()
                                if (status.accessAllowed) onActivated(status)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = status.mode != LicenseMode.TRIAL_EXPIRED
                        ) {
                            Text(
                                when (status.mode) {
                                    // A null trialDaysRemaining is shown as 0 days.
                                    LicenseMode.TRIAL -> "Tiếp tục dùng thử • còn ${status.trialDaysRemaining ?: 0} ngày"
                                    // Within TRIAL_EXPIRED, a non-null trialExpiresAt selects the
                                    // "7 days used up" text and a null one selects the "trial
                                    // unavailable" text. For example, a status with mode
                                    // TRIAL_EXPIRED and trialExpiresAt null shows the unavailable
                                    // label.
                                    LicenseMode.TRIAL_EXPIRED -> if (status.trialExpiresAt != null) "Đã hết 7 ngày dùng thử" else "Dùng thử không khả dụng"
                                    else -> "Dùng thử miễn phí 7 ngày"
                                }
                            )
                        }

                        Spacer(Modifier.height(12.dp))
                        // The text is drawn in the primary colour when status.accessAllowed is
                        // true and in the error colour otherwise. It shows initialStatus.message
                        // until the first action replaces status.
                        Text(
                            status.message,
                            color = if (status.accessAllowed) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}
