package app.binding;

import android.graphics.Point;

import com.pelnotro.jyandroid.ForegroundService.UI.KeymapRepository;

/** Switches between camera mode and the virtual mouse, which starts at the given point. */
public class CursorBinding extends Binding {
    public final Point start;

    public CursorBinding(Point start) {
        this.start = start;
    }

    @Override
    protected void onKey(boolean pressed) {
        if (!pressed) return;
        KeymapRepository repository = KeymapRepository.getInstance();
        if (repository.isCameraMode()) repository.exitCameraMode(start);
        else repository.enterCameraMode();
    }
}
