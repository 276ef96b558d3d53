/*
 * Callback through which CameraView hands over each decoded QR text.
 */
package net.jalnevan.qrcode;

public interface QRResult {
	void onQRResult(String text);
}
