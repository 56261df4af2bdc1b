/*
 * Stand-in for the barcode decoder that Google Play services ships to a device as its "barcode" vision
 * module; no registry serves it and this machine has no Play services. The served play-services-vision
 * 19.0.0 library (BarcodeDetector, CameraSource, Detector, Frame, Barcode) runs unchanged: its
 * DynamiteModule finds the local ModuleDescriptor and instantiates this class, then talks to it over the
 * module's binder calls (INativeBarcodeDetectorCreator 1 = new detector; INativeBarcodeDetector
 * 1 = find barcodes in a grayscale frame, 2 = in a bitmap, 3 = release). Decoding is handed to ZXing core.
 * The camera device is the host's: under Robolectric, android.hardware.Camera is its ShadowCamera, which
 * CameraSource opens; images are fed to it as NV21 preview frames (ShadowCamera.invokePreviewCallback).
 */
package com.google.android.gms.vision.barcode;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ChimeraNativeBarcodeDetectorCreator extends Binder {
    private static final String CREATOR = "com.google.android.gms.vision.barcode.internal.client.INativeBarcodeDetectorCreator";
    private static final String DETECTOR = "com.google.android.gms.vision.barcode.internal.client.INativeBarcodeDetector";
    // Barcode.CODE_128 (1) ... Barcode.AZTEC (4096), bit by bit.
    private static final BarcodeFormat[] FORMATS = {BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
            BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13,
            BarcodeFormat.EAN_8, BarcodeFormat.ITF, BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC};

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
        if (code != 1) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(CREATOR);
        data.readStrongBinder(); // the caller's context
        int formats = data.readInt() == 0 ? 0 : readInts(data, 2)[0]; // options: field 2 = formats
        reply.writeNoException();
        reply.writeStrongBinder(new NativeDetector(formats));
        return true;
    }

    /** Reads the given SafeParcelable int fields, in the order asked. */
    private static int[] readInts(Parcel data, int... fieldIds) {
        int[] values = new int[fieldIds.length];
        int end = SafeParcelReader.validateObjectHeader(data);
        while (data.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(data);
            int i = 0;
            while (i < fieldIds.length && fieldIds[i] != SafeParcelReader.getFieldId(header)) i++;
            if (i < fieldIds.length) values[i] = SafeParcelReader.readInt(data, header);
            else SafeParcelReader.skipUnknownField(data, header);
        }
        return values;
    }

    private static final class NativeDetector extends Binder {
        private final MultiFormatReader reader = new MultiFormatReader();
        private final Map<BarcodeFormat, Integer> codes = new EnumMap<>(BarcodeFormat.class);

        NativeDetector(int formats) {
            for (int bit = 0; bit < FORMATS.length; bit++) {
                if (formats == 0 || (formats & (1 << bit)) != 0) codes.put(FORMATS[bit], 1 << bit);
            }
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, new ArrayList<>(codes.keySet()));
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            reader.setHints(hints);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
            if (code < 1 || code > 3) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DETECTOR);
            if (code == 3) {
                reply.writeNoException();
                return true;
            }
            Object image = ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(data.readStrongBinder()));
            int[] size = data.readInt() == 0 ? new int[2] : readInts(data, 2, 3); // metadata: width, height
            LuminanceSource source;
            if (code == 1) {
                ByteBuffer buffer = ((ByteBuffer) image).duplicate();
                buffer.rewind();
                byte[] luminance = new byte[buffer.remaining()];
                buffer.get(luminance);
                source = new PlanarYUVLuminanceSource(luminance, size[0], size[1], 0, 0, size[0], size[1], false);
            } else {
                Bitmap bitmap = (Bitmap) image;
                int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
            }
            List<Barcode> found = new ArrayList<>();
            try {
                Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
                Barcode barcode = new Barcode();
                barcode.format = codes.get(result.getBarcodeFormat());
                barcode.rawValue = result.getText();
                barcode.displayValue = result.getText();
                found.add(barcode);
            } catch (com.google.zxing.NotFoundException e) {
                // no barcode in this frame
            } finally {
                reader.reset();
            }
            reply.writeNoException();
            reply.writeTypedArray(found.toArray(new Barcode[0]), 0);
            return true;
        }
    }
}
