package com.calravel.feature.setup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calravel.R

/** First start: the user says whether this device is the parent's or the child's. */
@Composable
fun RoleSelectionScreen(onParent: () -> Unit, onChild: () -> Unit) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Scrolls so both cards stay reachable on short screens. The padding comes after
        // verticalScroll, so it scrolls with the content.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // No content description: the icon is decorative, so screen readers skip it.
            Icon(
                painterResource(R.drawable.ic_shield), null, Modifier.size(84.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(stringResource(R.string.role_title), fontSize = 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text(stringResource(R.string.role_body), fontSize = 18.sp, textAlign = TextAlign.Center)
            // Tests find the role cards by these strings, so the text must stay on the cards.
            RoleCard(stringResource(R.string.role_parent), stringResource(R.string.role_parent_desc), onParent)
            RoleCard(stringResource(R.string.role_child), stringResource(R.string.role_child_desc), onChild)
        }
    }
}

@Composable
private fun RoleCard(title: String, desc: String, onClick: () -> Unit) {
    // The whole card is clickable, so a tap on the title or the description both pick the role.
    Card(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(desc, fontSize = 16.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
