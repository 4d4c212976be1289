package com.fensaren.kirolbet.main;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Pantalla de escaneo de boletos (zxing-android-embedded) que sigue la orientación del
 * dispositivo: BetslipScanTask la pide con setOrientationLocked(false), y el manifiesto la
 * declara con screenOrientation="fullSensor".
 */
public class CaptureInAnyOrientation extends CaptureActivity {
}
