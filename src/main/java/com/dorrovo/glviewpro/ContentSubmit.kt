/*
 * Uploads renderer reports to an S3 bucket and shows a Compose tab that drives the upload.
 * ContentSubmitTab keeps a four-value UploadState. Pressing its button moves the state to
 * Uploading, builds the reports on an IO coroutine and passes them to uploadToS3Bucket. That
 * function gets a client through GetS3Client and GetCredentials, writes each report to a temporary
 * file and puts it under the "public/" prefix, then reports back through UploadCallback. The
 * callback sets the state to Successful or Error, and a successful run also sets upload flags on
 * the owner, which the tab reads when it first composes.
 */
package com.dorrovo.glviewpro

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.amazonaws.auth.AWSCredentials
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.regions.Regions
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.AmazonS3Exception
import java.io.File
import java.io.PrintWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

const val REQUEST_PICK_FILE = 123 // Choose any integer

/**
 * Builds a Cognito caching provider from the owner's activity and the identity pool id in its app
 * config, then returns the credentials it resolves; a null myAppConfig makes the !! throw.
 */
fun GetCredentials(owner: GLviewInterface): AWSCredentials {
    val credentialsProvider = CognitoCachingCredentialsProvider(
        owner.myActivity,
        owner.myAppConfig!!.auth.poolId,
        Regions.US_EAST_1 //TODO: remove hardcoded stuff
    )

    return credentialsProvider.credentials
}

fun GetS3Client(owner: GLviewInterface): AmazonS3Client {
    val creds = GetCredentials(owner)
    return AmazonS3Client(creds)
}

/**
 * Runs synchronously on the caller's thread, putting one object per map entry: the key names the
 * object and the value is its text. For example {"gl": a, "vk": b} puts public/gl and public/vk.
 * Any exception from building the client or from a put ends the loop, and objects already put
 * remain.
 */
fun uploadToS3Bucket(owner: GLviewInterface, keyAndFiles: Map<String, String>, callback: UploadCallback) {
    try {
        val s3Client = GetS3Client(owner)

        keyAndFiles.forEach { (key, value) ->
            val file = File.createTempFile(key, ".txt")

            // use closes the writer, so the text is flushed to disk before putObject reads the
            // file.
            PrintWriter(file).use { out -> out.print(value) }

            Log.v("GLview",file.absolutePath)

            try {
                s3Client.putObject(owner.myAppConfig?.storage?.bucket ?: "",
                    "public/$key", file)
            } finally {
                // The temp file is removed whether the put succeeds or throws.
                file.delete()
            }
        }

       // These flags are set only after every entry has been put.
       owner.myWasUploaded = true
       owner.myWasUploadedForThisSession = true

       callback.onUploadSucceeded()
    } catch (e: AmazonS3Exception) {
       callback.onUploadError(e.errorMessage)
    } catch (e: Exception) {
        // localizedMessage can be null, so the exception's string form is used instead.
        callback.onUploadError(e.localizedMessage ?: e.toString())
    }
}

fun saveToDisk(owner: GLviewInterface) {
}

@Composable
fun ContentSubmitTab(owner: GLviewInterface)
{
    // The view always starts at NotUploaded, while the session flag is seeded from the owner so
    // that an earlier upload shows the thanks text.
    val viewState = remember { mutableStateOf(UploadState.NotUploaded) }
    val wasUploaded = remember { mutableStateOf(owner.myWasUploaded) }
    val wasUploadedThisSession = remember { mutableStateOf(owner.myWasUploadedForThisSession) }


  Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart
  ) {
        when (viewState.value) {
            UploadState.Uploading -> {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.primary
                )
            }
            UploadState.Successful -> {
                Column(modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    // Display a success message
                    Text(text = "Renderer information was successfully uploaded." +
                            " Thanks!",
                        modifier = Modifier.padding(16.dp))
                    // Back returns to NotUploaded, where the now-true session flag replaces the
                    // upload button with the thanks text.
                    Button(onClick = { viewState.value = UploadState.NotUploaded }) {
                        Text("Back")
                    }

                }
            }
            UploadState.Error -> {
                Column(modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    // Display an error message
                    Text(text = "Failed to upload renderer information. Please try again.",
                        color = Color.Red, modifier = Modifier.padding(16.dp))

                    // Shows the message stored by onUploadError, only when one is present.
                    owner.myUploadError?.let {
                        Text(text = it,
                            textAlign = TextAlign.Center, modifier = Modifier.padding(16.dp)
                            )
                    }
                    Button(onClick = { viewState.value = UploadState.NotUploaded }) {
                        Text("Back")
                    }
                }
            }
            UploadState.NotUploaded -> {
                Column(modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {
                    // Content for not uploaded state
                    Text(text = (if (!wasUploadedThisSession.value) {
                        "Press upload to submit the GL and Vulkan information. This " +
                                "is done anonymously, and the information will be " +
                                "included in the database of renderers."
                    } else {
                        "Renderer information was already successfully uploaded." +
                                " Thanks!"
                    }), modifier = Modifier.padding(bottom = 16.dp))


                    // The button appears only until an upload succeeds in this session.
                    if (!wasUploadedThisSession.value) {
                        Button(onClick = {
                            viewState.value = UploadState.Uploading
                            CoroutineScope(Dispatchers.IO).launch {
                                // The map of report names to text goes straight into
                                // uploadToS3Bucket as its keys and file contents.
                                val reports =
                                    owner.generateReports()
                                uploadToS3Bucket(
                                    owner, reports,
                                    object : UploadCallback {
                                        // Both callbacks run on the IO coroutine's thread that
                                        // called uploadToS3Bucket.
                                        override fun onUploadError(errorMessage: String) {
                                            viewState.value = UploadState.Error
                                            owner.myUploadError = errorMessage
                                        }

                                        override fun onUploadSucceeded() {
                                            // The local flag is set here because the owner's flags
                                            // are not read again while this tab stays composed.
                                            wasUploadedThisSession.value = true
                                            viewState.value = UploadState.Successful
                                        }
                                    })

                                withContext(Dispatchers.Main) {
                                }
                            }
                        }) {
                            Text("Upload GL and Vulkan Information")
                        }

                    }
                }
            }
        }
    }
}

/**
 * The state moves from NotUploaded to Uploading, then to Successful or Error, and Back in either
 * of those returns it to NotUploaded.
 */
enum class UploadState { NotUploaded, Uploading, Successful, Error }

/**
 * uploadToS3Bucket reports its outcome through this interface, passing a readable message on
 * failure.
 */
interface UploadCallback {
    fun onUploadError(errorMessage: String)
    fun onUploadSucceeded()
}
