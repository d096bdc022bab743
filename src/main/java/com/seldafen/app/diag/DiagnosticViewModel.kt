package com.seldafen.app.diag

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seldafen.core.log.HealthCodeCount
import com.seldafen.core.log.ReportBody
import com.seldafen.core.log.ReportFacts
import com.seldafen.core.log.TimelineEvent
import com.seldafen.core.log.VerdictLine
import com.seldafen.tunnel.identity.TunnelSupport
import com.seldafen.tunnel.log.RingRecord
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * Backs the report-a-problem screen: assembles the diagnostic report, renders
 * its timeline and upload body, counts down the extra-detail window and sends
 * the report through [ReportSender].
 */
class DiagnosticViewModel internal constructor(
  private val context: Context,
  private val minter: SupportTicketMinter = TunnelSupportTicketMinter(context.applicationContext),
  private val diagStore: DiagStore = DiagStore.forApp(context.applicationContext),
  private val clock: ()
  -> Long = { System.currentTimeMillis() / 1000 },
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
  private val reportAssembler: suspend (Context) -> ReportAssembler.Assembled = ReportAssembler::assemble,
  private val reportBody: (ReportFacts, List<HealthCodeCount>, List<VerdictLine>, List<TimelineEvent>, String?) -> ReportBody =
      realReportBody,
  private val uploader: suspend (supportId: String, secret: String, body: ByteArray) -> Int =
      { supportId, secret, body ->
        TunnelSupport.uploadReport(supportId, secret, body, context.applicationContext)
      }
) : ViewModel() {

  private val _uiState = MutableStateFlow(DiagnosticUiState())
  val uiState: StateFlow<DiagnosticUiState> = _uiState.asStateFlow()

  /** Ring records from the last assembly, before level filtering and the display cap. */
  private var ringRecords: List<RingRecord> = emptyList()

  init {
    viewModelScope.launch {
      // Drop any ticket left from a previous open before the first report.
      diagStore.clearLastTicket()
      // This runs after the clear in the same coroutine, so the first report never sees an old
      // ticket.
      refreshReport()
    }
    // One-second countdown of the extra-detail window.
    viewModelScope.launch {
      if (!isActive) return@launch
      var deadline = diagStore.extraDetailDeadlineEpochSeconds.first()
      while (true) {
        _uiState.update {
          it.copy(detailWindowRemainingSeconds = DetailWindow.remainingSeconds(deadline, clock()))
        }
        delay(1_000)
        if (!isActive) return@launch
        // The deadline is re-read every tick, so a window armed or changed elsewhere shows within
        // about a second.
        deadline = diagStore.extraDetailDeadlineEpochSeconds.first()
      }
    }
  }

  /**
   * Assembles the report on [ioDispatcher] and redraws the display, keeping
   * the note typed so far and the current extra-detail setting.
   */
  suspend fun refreshReport() {
    val assembled = withContext(ioDispatcher) { reportAssembler(context.applicationContext) }
    // State is read after assembly returns, so a note typed or a toggle flipped while the report
    // was being built is kept.
    val state = _uiState.value
    ringRecords = assembled.ringRecords
    applyDisplay(assembled.report, state.note, state.showExtraDetail)
  }

  fun onNoteChanged(text: String) {
    // The note is cut to 500 characters before it is stored, so the display and the upload never
    // carry more.
    _uiState.update { it.copy(note = text.take(USER_NOTE_MAX_CHARS)) }
    // Before the first report arrives, only the note is stored; refreshReport picks it up from
    // state later.
    val report = _uiState.value.report ?: return
    applyDisplay(report, _uiState.value.note, _uiState.value.showExtraDetail)
  }

  /**
   * Toggles whether lines below [MIN_DISPLAY_LEVEL] are shown, rebuilding the
   * display from the same ring records.
   */
  fun onToggleShowExtraDetail() {
    val enabled = !_uiState.value.showExtraDetail
    _uiState.update { it.copy(showExtraDetail = enabled) }
    val report = _uiState.value.report ?: return
    // The new value is passed directly rather than read back from state.
    applyDisplay(report, _uiState.value.note, enabled)
  }

  /** Arms the extra-detail window and stores its deadline. */
  fun onArmDetailWindow() {
    viewModelScope.launch {
      val deadline = DetailWindow.deadline(clock())
      diagStore.armExtraDetail(deadline)
      // Show the remaining time now rather than at the next ticker second.
      _uiState.update {
        it.copy(detailWindowRemainingSeconds = DetailWindow.remainingSeconds(deadline, clock()))
      }
    }
  }

  fun onSend() {
    val state = _uiState.value
    if (!state.canSend) return
    val report = state.report ?: return
    // Sending is set before the coroutine starts, so the screen changes at once.
    _uiState.update { it.copy(sendState = ReportSendState.Sending) }
    viewModelScope.launch {
      // The report and note are the ones captured at the tap; later edits do not reach this send.
      val next = ReportSender.send(report, state.note, minter, uploader, reportBody)
      _uiState.update { it.copy(sendState = next) }
    }
  }

  /**
   * Filters the ring records by level unless extra detail is on, caps them at
   * the [DISPLAY_EVENT_CAP] most recent lines, and builds the upload body
   * shown on screen. The body is built but not sent here.
   */
  private fun applyDisplay(report: ReportDraft, note: String, showExtraDetail: Boolean) {
    // Unless extra detail is on, only records at level 2 or above pass.
    val filtered = ringRecords.filter { showExtraDetail || it.level >= MIN_DISPLAY_LEVEL }
    // The counts below are taken from the filtered and the displayed lines.
    val displayed = filtered.takeLast(DISPLAY_EVENT_CAP)

    val facts = report.facts
    val body = reportBody(
        facts,
        report.health,
        report.verdicts,
        displayed.map { TimelineEvent(it.millis, it.line) },
        note.ifBlank { null })

    // Any body other than Built leaves the shown JSON empty while the counts still update.
    val json = (body as? ReportBody.Built)?.json ?: ""
    _uiState.update {
      it.copy(
          report = report,
          displayJson = json,
          displayedEventCount = displayed.size,
          totalEventCount = filtered.size,
          showExtraDetail = showExtraDetail)
    }
  }

  private companion object {
    const val USER_NOTE_MAX_CHARS = 500

    /** Lowest record level shown when extra detail is off. */
    const val MIN_DISPLAY_LEVEL = 2

    /** How many displayed (post-filter) lines the timeline and upload show. */
    const val DISPLAY_EVENT_CAP = 300
  }
}
