package com.calravel.feature.main

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.BuildConfig
import com.calravel.R

/** Help lines and a call to the service's number. */
@Composable
fun HelpScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    ModernScaffold(stringResource(R.string.help_title), onBack) {
        listOf(R.string.help_line1, R.string.help_line2, R.string.help_line3, R.string.help_line4, R.string.help_line5)
            .forEach { Text(stringResource(it), fontSize = 17.sp) }
        ModernSection(BuildConfig.SERVICE_NAME) {
            Text(BuildConfig.SERVICE_PHONE, fontSize = 20.sp)
            Button(
                onClick = {
                    try {
                        context.startActivity(
                            Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + BuildConfig.SERVICE_PHONE.replace(" ", ""))),
                        )
                    } catch (_: Exception) {
                        Toast.makeText(context, R.string.err_no_system_screen, Toast.LENGTH_LONG).show()
                    }
                },
                modifier = Modifier.fillMaxWidth().height(56.dp),
            ) { Text(stringResource(R.string.help_call, BuildConfig.SERVICE_PHONE), fontSize = 18.sp) }
        }
    }
}
