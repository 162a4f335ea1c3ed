// Stand-in for the annexflow Compose ConstraintLayout (its shaded package, which the registry does
// not serve): hands on to androidx.constraintlayout:constraintlayout-compose, the same layout.
package tech.annexflow.constraintlayout.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.constraintlayout.compose.ConstraintLayoutScope

@Composable
fun ConstraintLayout(modifier: Modifier = Modifier, content: @Composable ConstraintLayoutScope.() -> Unit) {
    androidx.constraintlayout.compose.ConstraintLayout(modifier = modifier) { content() }
}
