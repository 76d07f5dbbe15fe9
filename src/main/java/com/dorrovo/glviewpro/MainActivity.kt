/*
 * Runs a device analysis in the background, shows a loading screen until it finishes, then hosts a
 * Compose navigation graph whose start screen switches between six tabs with a bottom bar.
 * onCreate creates a GLviewInterface, runs preQuery() on a background dispatcher and then query()
 * on the main thread, and then clears the isLoading flag. The finished interface is stored in
 * GLViewModel, so a recreated activity skips the analysis and reuses it. The selected tab and the
 * selected GL context are kept both in local Compose state and on the interface, so a new
 * composition starts from the last choice.
 */
package com.dorrovo.glviewpro

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.dorrovo.glviewpro.ui.theme.GLviewPROTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Every route except "default" dereferences this with !!, so AppNavigation must only be
     * composed after it is assigned; the setContent block ensures that by composing it only once
     * isLoading is false.
     */
    private var myInterface: GLviewInterface? = null
    /**
     * Held as Compose state so the setContent block recomposes when the boot finishes; it starts
     * true, so the first frame always shows BootingView.
     */
    private val isLoading = mutableStateOf(true)
    /**
     * Obtained through viewModels(), so it survives configuration changes and carries the boot
     * flag and the interface across activity recreation.
     */
    private val viewModel : GLViewModel by viewModels()

    @Composable
    fun AppNavigation() {
        val navController = rememberNavController()

        // Each route receives the same navController, so any screen can navigate to the others by
        // these route names.
        NavHost(navController = navController, startDestination = "default") {
            composable("default") { AppContent(myInterface, navController) }
            composable("rendererList") { RendererListView(myInterface!!, navController) }
            composable("extensionList") { ExtensionListView(myInterface!!, navController) }
            composable("purchase") { ContentPurchaseView(myInterface!!, navController) }
            composable("extensionURL") { ExtensionWeb(myInterface!!, navController) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the first creation runs the analysis; on a later recreation isPreQueryExecuted is
        // true and the stored interface is reused.
        if (!viewModel.isPreQueryExecuted) {
            myInterface = GLviewInterface(this)

            // run preQuery in background thread
            GlobalScope.launch(Dispatchers.Default) {
                myInterface?.preQuery()
                // when finished preQuery() run query() in main thread
                withContext(Dispatchers.Main) {
                    myInterface?.query()
                    isLoading.value = false
                    viewModel.isPreQueryExecuted = true
                    viewModel.myInterface = myInterface
                }
            }
        } else { //once GLviewInterface bootup is successful then use the bootup's information else preQuery() runs again
            isLoading.value = false
            myInterface = viewModel.myInterface
        }

        setContent {
            GLviewPROTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Reading isLoading.value here subscribes this block, so setting it to false
                    // swaps BootingView for AppNavigation.
                    if(isLoading.value){
                        BootingView()
                    }else{
                        AppNavigation()
                    }
                }
            }
        }
    }
}

@Composable
fun AppContent(gli: GLviewInterface?,
               navController: NavHostController) {

    // Starts from the page stored on the interface, so returning from another route reopens the
    // last tab; the !! means gli must be non-null here even though the parameter allows null.
    var selectedOption by remember { mutableStateOf(gli!!.mySelectedPage) }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            NavigationBar(
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = MaterialTheme.colorScheme.onSurface,
            ) {
                // Items are indexed 0 to 5 in bar order; each click writes the index both to local
                // state, which recomposes the content below, and to gli.mySelectedPage, which
                // keeps it for the next composition.
                NavigationBarItem(
                    icon = {
                        Icon(painter = painterResource(R.drawable.gl_zvusntpj2c5n),
                            contentDescription = "Summary",
                            modifier = Modifier.width(128.dp),
                        )
                    },
                    selected = selectedOption == 0,
                    onClick = { selectedOption = 0; gli!!.mySelectedPage = 0; },
                    label = { Text("Summary") },
                )

                NavigationBarItem(
                    icon = { Icon(painterResource(R.drawable.categories_icon),
                        contentDescription = "Real-Time Database",
                        modifier = Modifier.width(128.dp),
                        )
                           },
                    selected = selectedOption == 1,
                    onClick = { selectedOption = 1; gli!!.mySelectedPage = 1; },
                    label = { Text("OpenGL") },
                )
                NavigationBarItem(
                    icon = { Icon(painterResource(R.drawable.vulkan_logo),
                            contentDescription = "Real-Time Database",
                            modifier = Modifier.width(128.dp),
                        ) },
                    selected = selectedOption == 2,
                    onClick = { selectedOption = 2; gli!!.mySelectedPage = 2; },
                    label = { Text("Vulkan") },
                )

                NavigationBarItem(
                    icon = { Icon(painterResource(R.drawable.database_export_icon_180392),
                        contentDescription = "Real-Time Database",
                        modifier = Modifier.width(128.dp),
                        ) },
                    selected = selectedOption == 3,
                    onClick = { selectedOption = 3; gli!!.mySelectedPage = 3; },
                    label = { Text("Real-Time Database") },
                )

                NavigationBarItem(
                    icon = { Icon(painterResource(R.drawable.about_icon_77740),
                        contentDescription = "About",
                        modifier = Modifier.width(128.dp),
                        ) },
                    selected = selectedOption == 4,
                    onClick = { selectedOption = 4; gli!!.mySelectedPage = 4; },
                    label = { Text("About") },
                )

                NavigationBarItem(
                    icon = { Icon(painterResource(R.drawable.upload_icon_from_whiteboard),
                        contentDescription = "Submit",
                        modifier = Modifier.width(128.dp),
                        ) },
                    selected = selectedOption == 5,
                    onClick = { selectedOption = 5; gli!!.mySelectedPage = 5;},
                    label = { Text("Submit") },
                )
            }
        }

    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // Picks the tab body by the index set in the bar; an index outside 0 to 5 shows an
            // empty column.
            when (selectedOption) {
                0 -> if (gli != null) SummaryContent(gli)
                1 -> {
                    if (gli != null) GLContent(gli)
                }
                2 -> {
                    if (gli != null) {
                        // Copied into a local so the null check covers the value passed on; when
                        // no Vulkan node exists the tab stays empty.
                        val myVkNode = gli.myVkNode
                        if (myVkNode != null) {
                            TreeNodeView(myVkNode, gli)
                        }
                    }
                }
                3 -> if (gli != null) ContentDatabaseView(gli, navController)
                4 -> if (gli != null) AboutView(gli)
                5 -> if (gli != null) ContentSubmitTab(gli)
            }
        }
    }
}

@Composable
fun GLContent(
    owner: GLviewInterface
) {
    // Initialised from owner.myGLContextIndex, so the last chosen context is restored when this
    // tab is shown again.
    var selectedGLContext by remember { mutableStateOf(owner.myGLContextIndex) }

    Row {
        // Both callbacks write the same index to the interface and to local state; for example
        // tapping the second button sets both to 1, and the recomposition then reads myGLNodes[1].
        GLContextButton(0, selectedGLContext) { gl ->
            owner.myGLContextIndex = gl
            selectedGLContext = gl
        }
        GLContextButton(1, selectedGLContext) { gl ->
            owner.myGLContextIndex = gl
            selectedGLContext = gl
        }
    }
    // A null array or a null entry for the chosen context draws nothing below the buttons.
    if (owner.myGLNodes != null) {
        val node = owner.myGLNodes[selectedGLContext]
        if (node != null) {
            TreeNodeView(node, owner)
        }
    }
}

@Composable
fun GLContextButton(glContext : Int,
                    selectedGLContext: Int,
                    onSelectedGLContext: (gl: Int) -> Unit
) {
    // Selection is derived, not stored: the button is highlighted exactly when its index equals
    // the one passed in.
    val selected = glContext == selectedGLContext
    val borderColor = if (selected) MaterialTheme.colorScheme.primary else Color.LightGray
    val textColor = if (selected) Color.White else Color.Black
    val defaultPadding = 8.dp
    val defaultPaddingVertical = 4.dp

    // 0 is the GLES 1.1 context, 1 the GLES 2.0+ context
    val s = when (glContext) {
        0 -> "GLES 1.1"
        1 -> "GLES 2.0+"
        else -> ""
    }

    // toggleable comes first, so the touch area includes the outer padding; that padding comes
    // before clip and background, so it acts as a margin outside the rounded fill, while the last
    // padding spaces the label inside it.
    Row(
        modifier = Modifier
            .toggleable(
                value = selected,
                onValueChange = { onSelectedGLContext(glContext) }
            )
            .padding(defaultPadding)
            .clip(RoundedCornerShape(defaultPadding))
            .background(borderColor)
            .padding(horizontal = defaultPadding, vertical = defaultPaddingVertical)

    ) {
        Text(text = s,
            style = MaterialTheme.typography.labelSmall,
            color = textColor,
            modifier = Modifier.padding(vertical=defaultPaddingVertical)
        )
    }
}

/**
 * Shown only while isLoading is true; it has no inputs and no exit of its own, since MainActivity
 * replaces it once the analysis finishes.
 */
@Composable
fun BootingView() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // No progress value is given, so the indicator spins indefinitely until the view is
            // removed.
            CircularProgressIndicator(
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(text = "Device analysis, this may take a few seconds...",
                textAlign = TextAlign.Center)
        }
    }
}
