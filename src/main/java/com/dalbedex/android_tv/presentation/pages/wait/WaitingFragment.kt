/*
 * Shows the screen displayed while a playlist is being prepared, driven entirely by
 * WaitingViewModel's uiState. While the view is at least STARTED, it collects the state and
 * renders one of three modes: idle, loading with counts and progress, or completed. A
 * StartDemonstration state makes it swap itself for DemonstrationFragment. Between onStart and
 * onStop it listens on the default EventBus, where a token event is forwarded to the view model
 * and a snapshot event captures the current view as a bitmap. The view binding exists only between
 * onCreateView and onDestroyView.
 */
package com.dalbedex.android_tv.presentation.pages.wait

import android.graphics.Canvas
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.createBitmap
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.dalbedex.android_tv.R
import com.dalbedex.android_tv.client.services.singletones.sharedPreferencesManager.SharedPreferencesManager
import com.dalbedex.android_tv.databinding.ActivityWaitBinding
import com.dalbedex.android_tv.observers.BaseEvent
import com.dalbedex.android_tv.observers.SnapshotEvent
import com.dalbedex.android_tv.observers.UpdateTokenEvent
import com.dalbedex.android_tv.presentation.MawiOriginApp
import com.dalbedex.android_tv.presentation.origin.OriginActivity
import com.dalbedex.android_tv.presentation.pages.Orientable
import com.dalbedex.android_tv.presentation.pages.demonstration.DemonstrationFragment
import com.dalbedex.android_tv.utils.dispatchSnapshotToActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class WaitingFragment : Fragment(), Orientable {

    private var _binding: ActivityWaitBinding? = null
    /**
     * requireNotNull throws IllegalArgumentException, so touching binding before onCreateView or
     * after onDestroyView crashes rather than silently doing nothing.
     */
    private val binding get() = requireNotNull(_binding)

    private val viewModel: WaitingViewModel by viewModel()

    companion object {
        private const val TAG = "WaitingFragment2"
        private const val EXTRA_PROCESS_PLAYLIST = "extra_process_playlist"

        // The title may be null and is stored in the arguments bundle under
        // EXTRA_PROCESS_PLAYLIST.
        fun newInstance(playlistTitle: String? = null): WaitingFragment {
            return WaitingFragment().apply {
                arguments = bundleOf(
                    EXTRA_PROCESS_PLAYLIST to playlistTitle
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.tag(TAG).d("onCreate() called")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Timber.tag(TAG).d("onCreateView() called")
        _binding = ActivityWaitBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * setupVersionInfo runs after setupViews, so the version view ends up with the
     * R.string.version_template text, not the "v..." text set earlier.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Timber.tag(TAG).d("onViewCreated() called")
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        observeViewModel()
        setupOrientation()
        setupVersionInfo()
    }

    /**
     * The orientation is applied only when the host is an OriginActivity. Because it runs in the
     * view lifecycle scope, it is cancelled if the view is destroyed before the coroutine starts.
     */
    private fun setupOrientation() {
        viewLifecycleOwner.lifecycleScope.launch {
            if (requireActivity() is OriginActivity) {
                (requireActivity() as OriginActivity).setViewOrientation(SharedPreferencesManager.getRotationMode())
            }
        }
    }

    override fun onStart() {
        super.onStart()
        Timber.tag(TAG).d("onStart() called")
        // Registration is paired with the unregister in onStop, so events reach this fragment only
        // while it is started. Registering the same subscriber twice makes EventBus throw.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        Timber.tag(TAG).d("onStop() called")
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroyView() {
        Timber.tag(TAG).d("onDestroyView() called")
        super.onDestroyView()
        // The binding is cleared so the fragment does not hold views after they are destroyed.
        _binding = null
    }

    override fun onDestroy() {
        Timber.tag(TAG).d("onDestroy called")
        super.onDestroy()
    }

    private fun setupViews() {
        Timber.tag(TAG).d("setupViews() called")
        // A max of 100 treats the Loading state's progress as a percentage, so a progress of 45
        // fills 45% of the bar.
        binding.apply {
            // Set progress bar values
            progressBarHorizontal.max = 100

            // Set version text
            version.text = "v${MawiOriginApp.versionName}"
        }
    }

    private fun observeViewModel() {
        Timber.tag(TAG).d("observeViewModel() called")
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection starts each time the view reaches STARTED and is cancelled when it drops
            // below, so no UI updates run while the screen is stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { observeUiState() }
            }
        }
    }

    private suspend fun observeUiState() {
        Timber.tag(TAG).d("observeUiState() called")
        viewModel.uiState.collect { state ->
            when (state) {
                is WaitingUiState.IDLE -> showIdleState()
                is WaitingUiState.Loading -> {
                    showLoadingState(
                        state.totalFiles,
                        state.downloadedFiles,
                        state.totalSizeMb,
                        state.downloadedSizeMb,
                        state.playlistTitle,
                        state.progress
                    )
                }

                is WaitingUiState.Completed -> showCompletedState(state.title)

                is WaitingUiState.StartDemonstration -> navigateToDemonstration()
            }
        }
    }

    private fun showIdleState() {
        Timber.tag(TAG).d("showReadyState() called")
        binding.title.text = getString(R.string.please_assign_playlist)
        toggleLoadingViews(false)
    }

    private fun showLoadingState(
        totalFiles: Int, downloadedFiles: Int,
        totalSizeMb: Double, downloadedSizeMb: Double, playlistTitle: String,
        progress: Int
    ) {
        Timber.tag(TAG).d("showLoadingState() called")
        // "%.1f" rounds to one decimal using the default locale. For example, 12.345 MB is shown
        // as "12.3", or "12,3" in comma-decimal locales.
        binding.title.text = "Assigning playlist '${playlistTitle}'"
        binding.tvItemsAmount.text = totalFiles.toString()
        binding.tvItemsSizeMbValue.text = String.format("%.1f", totalSizeMb)
        binding.filesUploaded.text = downloadedFiles.toString()
        binding.loadedFileSize.text = String.format("%.1f", downloadedSizeMb)
        binding.progressBarHorizontal.progress = progress
        toggleLoadingViews(true)
    }

    private fun showCompletedState(title: String) {
        Timber.tag(TAG).d("showCompletedState() called with title = $title")
        binding.title.text = "Ready to play '${title}'"
        toggleLoadingViews(false)
    }

    /**
     * Every loading-related view is shown or hidden together. On hide, the values are reset so a
     * later Loading state never flashes stale numbers; filesUploaded resets to "0", while the
     * other counters become empty.
     */
    private fun toggleLoadingViews(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else View.GONE
        binding.apply {

            progressBar.visibility = visibility
            progressBarHorizontal.visibility = visibility

            tvItemsAmount.visibility = visibility
            filesUploaded.visibility = visibility
            tvOutOf.visibility = visibility

            tvItemsSizeMbValue.visibility = visibility
            loadedFileSize.visibility = visibility

            tvTotalMb.visibility = visibility
            tvItemsSizeInstalledMb.visibility = visibility
            if (visible) {
                tvTotalMb.text = getString(R.string.mb)
                tvItemsSizeInstalledMb.text = getString(R.string.mb)
            }
            else {
                tvItemsAmount.text = ""
                filesUploaded.text = "0"
                tvItemsSizeMbValue.text = ""
                loadedFileSize.text = ""
                progressBarHorizontal.progress = 0
            }
        }
    }

    /**
     * Replacing the contents of fragment_container removes this fragment. Its onStop then
     * unregisters it from EventBus and its view is destroyed.
     */
    private fun navigateToDemonstration() {
        Timber.tag("SchedulePlayback").i("event=open_player")
        requireActivity()
            .supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_container, DemonstrationFragment())
            .commit()
    }

    private fun setupVersionInfo() {
        Timber.tag(TAG).d("setupVersionInfo()")
        binding.version.text =
            getString(R.string.version_template, MawiOriginApp.versionName)
    }

    /**
     * The parameter type is BaseEvent, so any posted BaseEvent subtype arrives here. Only
     * UpdateTokenEvent and SnapshotEvent are acted on; other events are logged and ignored. MAIN
     * mode keeps view access on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateTokenEvent(event: BaseEvent) {
        Timber.tag(TAG).d("Called handleEvent() called with: event = $event")
        if (event is UpdateTokenEvent) {
            viewModel.updateToken()
        } else if (event is SnapshotEvent) {
            // view is null once the view has been destroyed, and handleSnapShot returns early in
            // that case.
            handleSnapShot(view)
        }
    }

    /**
     * The view is drawn into the bitmap synchronously on the main thread, and only the finished
     * bitmap is passed on.
     */
    private fun handleSnapShot(view: View?) {
        if (view == null) return

        val width = view.width
        val height = view.height
        // A view that has not been laid out yet reports 0×0, and createBitmap rejects non-positive
        // sizes, so such a snapshot is skipped with an error log.
        if (width <= 0 || height <= 0) {
            Timber.tag(TAG).e("Invalid dimensions for Bitmap: width=$width, height=$height")
            return
        }
        val bitmap = createBitmap(width, height)
        val canvas = Canvas(bitmap)

        view.draw(canvas)

        // This uses the fragment's lifecycleScope, not the view's, so the dispatch can still
        // complete after the view is destroyed. It stops only when the fragment itself is
        // destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            this@WaitingFragment.dispatchSnapshotToActivity(bitmap)
        }
    }

    /**
     * Returns null when no view currently exists, instead of throwing as binding would.
     */
    override fun getOrientationTargetView(): View? {
        return _binding?.root
    }
}
