package app.settings;

import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import org.velneno.hwgps.model.Version;

/**
 * Runs one of two coroutine jobs on the fragment's lifecycle scope, chosen by mode when invoked.
 */
public final class VersionTask implements Function0 {
    public final int mode;

    public final SettingsFragment viewModel;

    public final Version version;

    public VersionTask(SettingsFragment viewModel, Version version, int mode) {
        this.mode = mode;

        this.viewModel = viewModel;
        this.version = version;
    }

    @Override
    public final Object invoke() {
        Unit result;

        // Mode 0 loads the version; every other mode value takes the default branch and sends
        // the version's file to the module.
        switch (mode) {
            case 0:
                // The load inherits the scope's own dispatcher, since an empty context adds
                // nothing.
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(viewModel), EmptyCoroutineContext.INSTANCE,
                        CoroutineStart.DEFAULT, new LoadVersionBlock(viewModel, version, null));
                result = Unit.INSTANCE;
                break;
            default:
                String filename = version.getFilename();
                // The file work runs on the IO dispatcher
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(viewModel), Dispatchers.getIO(),
                        CoroutineStart.DEFAULT, new FlashFileBlock(viewModel, filename, null));
                result = Unit.INSTANCE;
                break;
        }

        return result;
    }
}
