// Stand-in for ZXing's ByteMatrix (com.google.zxing.qrcode.encoder.ByteMatrix), fields only: the
// cells by row, the width and the height.
package com.google.zxing.qrcode.encoder;

final class ByteMatrix {
	byte[][] bytes;
	int width;
	int height;
}
