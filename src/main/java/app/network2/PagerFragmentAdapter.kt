package app.network2

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.connection.ConnectionType
import app.settings.CalibrationDialogFragment
import app.settings.SummaryFragment
import app.settings.DataCollectFragment
import app.settings.InflatingFragment
import app.settings.WifiInfoFragment
import app.settings.LogFragment
import app.settings.ProfileFragment
import app.settings.SettingsFragment
import app.settings.SettingsFragment2
import app.settings.SvgPreviewFragment
import app.settings.GpsStatsFragment
import org.velneno.hwgps.MainActivity
import app.gnss.GnssViewModel

/**
 * Адаптер ViewPager2: держит по одному фрагменту на каждую страницу из itemTypes;
 * добавляет, показывает и удаляет их FragmentStateAdapter.
 */
class PagerFragmentAdapter(activity: MainActivity, val viewModel: GnssViewModel) :
	FragmentStateAdapter(activity) {

	/**
	 * Position and item id are the same number. FAVORITES is not in this list, so
	 * SvgPreviewFragment is used only if itemTypes includes it.
	 */
	var itemTypes: List<NetworkState> = listOf(
		NetworkState.MAIN,
		NetworkState.GNSS,
		NetworkState.DETAILS,
		NetworkState.SETTINGS,
		NetworkState.STATUS,
		NetworkState.DEBUG,
		NetworkState.LOG
	)

	override fun getItemCount(): Int = itemTypes.size

	/**
	 * Each call builds a new fragment, as FragmentStateAdapter requires. USB and EXTERNAL_GNSS
	 * both get a CalibrationDialogFragment.
	 */
	override fun createFragment(position: Int): Fragment {
			return when (itemTypes[position]) {
				NetworkState.MAIN -> SummaryFragment()
				NetworkState.GNSS -> GpsStatsFragment()
				NetworkState.DETAILS -> SettingsFragment()
				NetworkState.SETTINGS -> SettingsFragment2()
				// The connection type is read only while this position has no cached fragment. A
				// later change takes effect only after that fragment is removed.
				NetworkState.STATUS -> when (viewModel.locationLiveView.value) {
					ConnectionType.USB -> CalibrationDialogFragment()
					ConnectionType.LOCATOR -> ProfileFragment()
					ConnectionType.HTTP -> WifiInfoFragment()
					ConnectionType.EXTERNAL_GNSS -> CalibrationDialogFragment()
					ConnectionType.NOT_SET,
					ConnectionType.BLUETOOTH,
					ConnectionType.WIFI,
					null ->
						InflatingFragment()
				}
				NetworkState.DEBUG -> DataCollectFragment()
				NetworkState.LOG -> LogFragment()
				NetworkState.FAVORITES -> SvgPreviewFragment()
			}
	}
}
