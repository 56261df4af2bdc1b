/*
 * Stand-in for the descriptor of Google Play services' "barcode" vision module (the part of the Play
 * services app, not of any served library, that decodes barcodes on a device). Its presence makes the
 * real play-services-vision DynamiteModule load the module locally, i.e. ChimeraNativeBarcodeDetectorCreator
 * beside it, which decodes with ZXing. See that class for the whole arrangement.
 */
package com.google.android.gms.dynamite.descriptors.com.google.android.gms.vision.dynamite.barcode;

public class ModuleDescriptor {
    public static final String MODULE_ID = "com.google.android.gms.vision.dynamite.barcode";
    public static final int MODULE_VERSION = 1;
}
