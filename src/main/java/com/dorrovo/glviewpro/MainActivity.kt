package com.dorrovo.glviewpro

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.dorrovo.glviewpro.ui.theme.GLviewPROTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private var myInterface: GLviewInterface? = null
    /**
     * Starts true so BootingView shows until query() has finished.
     */
    private val isLoading = mutableStateOf(true)
    private val viewModel : GLViewModel by viewModels()

    @Composable
    fun AppNavigation() {
        val navController = rememberNavController()

        NavHost(navController = navController, startDestination = "default") {
            composable("default") { AppContent(myInterface, navController) }
            // These routes appear only once isLoading is false, and both branches assign
            // myInterface before clearing it.
            composable("rendererList") { RendererListView(myInterface!!, navController) }
            composable("extensionList") { ExtensionListView(myInterface!!, navController) }
            composable("purchase") { ContentPurchaseView(myInterface!!, navController) }
            composable("extensionURL") { ExtensionWeb(myInterface!!, navController) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model outlives configuration changes, so a recreated activity skips the boot
        // and reuses the interface stored after the first successful run.
        if (!viewModel.isPreQueryExecuted) {
            myInterface = GLviewInterface(this)

            // run preQuery in background thread
            GlobalScope.launch(Dispatchers.Default) {
                myInterface?.preQuery()
                // when finished preQuery() run query() in main thread
                withContext(Dispatchers.Main) {
                    myInterface?.query()
                    // Because isLoading is Compose state, clearing it recomposes the content and
                    // swaps BootingView for AppNavigation.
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
