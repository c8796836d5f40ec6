package cz.welrario.pos.utils;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Barcode scanner screen for phones; the manifest locks it to portrait.
 */
public class CaptureActivityPortrait extends CaptureActivity {
}
