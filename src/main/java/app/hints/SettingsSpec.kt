package app.hints

/**
 * Text sizes, dimensions and labels for settings screens and dialogs.
 */
data class SettingsSpec(
  val cardTitleSp: Float,
  val itemTitleSp: Float,
  val itemCommentSp: Float,
  val itemValueSp: Float,
  val tabTextSp: Float,
  val cardRightPaddingDp: Int,
  val switchScale: Float,
  val progressTitleSp: Float,
  val progressTextSp: Float,
  val overlayCardMaxWidthDp: Int,
  val overlayCardMinWidthDp: Int,
  val diagnosticsCardMaxWidthDp: Int,
  val diagnosticsCardMinWidthDp: Int,
  val leftMenuWidthFraction: Float,
  val topBarItemHeightDp: Int,
  val topBarItemSpacingDp: Int,
  val kpiLabelSp: Float,
  val kpiValueSp: Float,
  val kpiChipPaddingHdp: Int,
  val kpiIconsToChipsSpacingDp: Int,
  val kpiSpdLabel: String,
  val kpiSatLabel: String,
  val kpiAccuLabel: String,
  val chartBottomOffsetPortraitDp: Int,
  val chartBottomOffsetLandscapeDp: Int,
  val pageSideMarginDp: Int = 6,
)
